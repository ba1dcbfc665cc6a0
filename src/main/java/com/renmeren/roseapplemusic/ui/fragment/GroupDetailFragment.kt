/*
 * Base class for detail screens that load one list of grouped Apple Music items through an Rx
 * subscription built by the subclass in getBaseObserble. getDataTask first resets the list through
 * onPreUiData, then disposes any earlier subscription and stores the new one, so only the latest
 * load stays live until onDestroy disposes it. onPostUIComplete and onError are open hooks that
 * hide the loader and switch between the list and the empty view. Clicks on the play, shuffle and
 * more buttons are passed to the abstract onAllPlay and showOption.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.Intent
import android.view.View

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicModeAdapter

import io.reactivex.disposables.Disposable

import java.util.ArrayList

abstract class GroupDetailFragment : GroupFragment() {

    protected var favoriteType = "album"
    /**
     * Subscription of the current load; getDataTask replaces it and onDestroy disposes it.
     */
    protected var getDataObservable: Disposable? = null
    protected var item_id:String? = null
    protected var mAdapter: AppleMusicModeAdapter? = null


    abstract fun getBaseObserble(): Disposable
    abstract fun updateView()
    abstract fun getMoreIntent(intent: Intent)
    abstract fun onAllPlay(shuffle: Int)
    abstract fun showOption()

    override fun init() {
        super.init()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (getDataObservable != null) {
            getDataObservable!!.dispose()
        }
    }

    override fun pagingMore() {

    }

    /**
     * The previous subscription is disposed before the new one is stored, so a slower older
     * response cannot overwrite the list of the new load.
     */
    fun getDataTask() {
        onPreUiData()

        if (getDataObservable != null) {
            getDataObservable!!.dispose()
        }

        getDataObservable = getBaseObserble()
    }

    /**
     * A non-empty result replaces the adapter's array; an empty one keeps the array cleared by
     * onPreUiData and shows the empty view. updateView runs in both cases, before the adapter is
     * refreshed.
     */
    open fun onPostUIComplete(result: ArrayList<AppleMusicModeItem>) {
        mPbLoading.setVisibility(View.GONE)
        if (result.size > 0) {
            setCompleteListView()
            if (mAdapter != null)
                mAdapter!!.mArr = result
        } else {
            setEmptyView()
        }
        updateView()
        if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
    }

    open fun onPreUiData() {
        if (mAdapter != null && mAdapter!!.mArr != null) {
            mAdapter!!.mArr!!.clear()
        }
        setRequestListView()
        if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
    }

    open fun onError(exception: Throwable) {
        mPbLoading.setVisibility(View.GONE)
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        // Ignore the buttons while the loaded list is empty
        if (mAdapter != null && mAdapter!!.mArr != null && mAdapter!!.mArr!!.size == 0) {
            return
        }

        val viewId = v?.id
        if (viewId != null) {
            when (viewId) {
                // The shuffle argument is 0 for the plain play button and 1 for the shuffle
                // button.
                R.id.iv_play -> onAllPlay(0)

                R.id.iv_play_shuffle -> onAllPlay(1)

                R.id.rl_more -> showOption()
                else ->{

                }
            }
        }
    }

}
