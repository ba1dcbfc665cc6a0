/*
 * Base list fragment that takes its list, progress bar and empty label from the fragment_user_base
 * layout. init looks these views up and gives the list a vertical layout. The three set… methods
 * switch between the loading, empty and loaded states. setRequestListView and setCompleteListView
 * also set and clear mNetworkRequesting. Subclasses check that flag to avoid starting overlapping
 * requests.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseFragment

open class AppleMusicUserBaseFragment : BaseFragment() {
    protected var mRv: RecyclerView? = null

    protected var mPbLoading: ProgressBar? = null
    protected var mEmpty: TextView? = null
    /**
     * True from setRequestListView until setCompleteListView runs.
     */
    protected var mNetworkRequesting = false
    override fun init() {
        mRv = mView.findViewById(R.id.rv_list) as RecyclerView
        mRv?.apply {
            layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        }
        mPbLoading = mView.findViewById(R.id.pb_loading) as ProgressBar
        mEmpty = mView.findViewById(R.id.tv_empty) as TextView
    }

    /**
     * Must run after init, because mPbLoading is dereferenced with !!.
     */
    protected open fun setRequestListView() {
        mNetworkRequesting = true
        if (mEmpty != null) {
            mEmpty?.visibility = View.GONE
        }
        mPbLoading!!.visibility = View.VISIBLE
    }

    /**
     * Unlike setCompleteListView, this leaves mNetworkRequesting as it was.
     */
    protected open fun setEmptyView() {
        if (mEmpty != null) {
            mEmpty?.setText(R.string.list_empty)
        }
        if (mEmpty != null) {
            mEmpty?.visibility = View.VISIBLE
        }
        mPbLoading!!.visibility = View.GONE
    }

    protected open fun setCompleteListView() {
        mNetworkRequesting = false
        if (mEmpty != null) {
            mEmpty?.visibility = View.GONE
        }
        mPbLoading!!.visibility = View.GONE
    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_user_base
    }

    override fun onChangeFragment() {

    }

}
