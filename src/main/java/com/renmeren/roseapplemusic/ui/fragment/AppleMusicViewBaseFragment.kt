/*
 * Base fragment for a horizontally scrolling, paged list screen with a title, a loading spinner
 * and an empty-state message. Subclasses supply requestMore and responseData. getPaging runs an
 * Observable on the io scheduler, delivers its result on the main thread, and switches between the
 * loading, complete and empty views. The scroll listener calls requestMore once the last item is
 * visible and mNetworkRequesting is false. The title must be set before init, which copies it into
 * the title view.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.activity.AppleMusicViewAllActivity
import com.renmeren.roseapplemusic.ui.view.TopMenuView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class AppleMusicViewBaseFragment : BaseFragment() {
    /**
     * Stops the scroll listener from starting another request; setRequestListView sets it to true,
     * and the complete and empty handlers clear it.
     */
    protected var mNetworkRequesting: Boolean = false
    private var mTvTitle: TextView? = null
    protected var mTvEmpty: TextView? = null
    protected var mPbLoading: ProgressBar? = null
    protected var mTopMenuView: TopMenuView? = null
    protected var mType: AppleMusicModeItem.TYPE? = null
    var title: String = ""
    protected var mRv: RecyclerView? = null
    /**
     * The current paging subscription. getPaging disposes it before starting a new one, so at most
     * one request is live.
     */
    protected var getDataObservable: Disposable? = null
    protected var modeItem: AppleMusicModeItem? = null
    /******************************************
     * Listening scroll
     ******************************************/
    private val onScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only idle and dragging states are checked, so the check does not run while a
                // fling is still settling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (recyclerView.adapter != null) {
                        val lm = recyclerView.layoutManager as LinearLayoutManager?
                        val size: Int = recyclerView.adapter!!.itemCount - 1

                        // Needs at least two items, so an empty or single-item list never asks for
                        // more.
                        if (size > 0) {
                            // The cast assumes the LinearLayoutManager installed in init; with a
                            // horizontal layout, the last visible item is the rightmost one.
                            if (size == lm!!.findLastVisibleItemPosition()) {
                                if (!mNetworkRequesting) {   // 데이터 호출
                                    requestMore()
                                }
                            }
                        }
                    }
                }
            }
        }

    override fun init() {
        mPbLoading = mView.findViewById(R.id.pb_loading) as ProgressBar
        mTopMenuView = mView.findViewById(R.id.cus_top_menu) as TopMenuView
        mTopMenuView?.setListener(null)
        mTvTitle = mView.findViewById(R.id.tv_title) as TextView
        mTvEmpty = mView.findViewById(R.id.tv_empty) as TextView
        mRv = mView.findViewById(R.id.rv_list) as RecyclerView
        mRv?.setLayoutManager(LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false))
        mRv?.addOnScrollListener(onScrollListener)
        mTvTitle?.text = title
        (mView.findViewById(R.id.ll_back) as LinearLayout)
            .setOnClickListener { view: View? -> activity?.finish() }
        mTopMenuView?.onInVisible()
        mView.findViewById<TextView>(R.id.tv_confirm).visibility =
            View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if there are no arguments or if they hold no TITLE string.
        title = arguments?.getString(AppleMusicViewAllActivity.TITLE)!!
    }

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_filter_sub_menu
    }

    protected open fun setRequestListView() {
        mNetworkRequesting = true
        // The !! calls mean this must run only after init has bound the views.
        mTvEmpty!!.setVisibility(View.GONE)
        mPbLoading!!.setVisibility(View.VISIBLE)
    }

    /**
     * Every error shows the same list-empty text; the throwable is not inspected.
     */
    protected open fun setEmptyView(throwable: Throwable) {
        mNetworkRequesting = false
        mTvEmpty?.setText(R.string.list_empty)
        mTvEmpty!!.setVisibility(View.VISIBLE)
        mPbLoading!!.setVisibility(View.GONE)
    }

    protected open fun setCompleteListView() {
        mNetworkRequesting = false
        mTvEmpty!!.setVisibility(View.GONE)
        mPbLoading!!.setVisibility(View.GONE)
    }

    protected fun <T> getPaging(callback: Observable<T>) {
        // Disposing the earlier subscription stops a stale response from arriving after the new
        // request starts.
        getDataObservable?.dispose()

        setRequestListView()

        getDataObservable = callback
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The flag is cleared before the subclass handles the data, so a requestMore
                // triggered while handling it is not blocked.
                setCompleteListView()
                responseData(it)
            }, { setEmptyView(it) })
    }

    abstract fun responseData(data: Any?)
    abstract fun requestMore()
}
