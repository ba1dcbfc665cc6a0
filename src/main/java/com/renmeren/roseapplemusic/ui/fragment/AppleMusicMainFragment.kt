/*
 * Loads the recommendation groups as tabs, skipping any group that includes stations, and shows
 * the selected tab's contents in a horizontal list that grows page by page. requestTabMode
 * rebuilds mModeArr and then calls onModeResponse for the tab at mCurrentPosition. That call
 * clears the adapter, resets paging and asks getData for the first page, and onRequestMore later
 * asks for further pages. Both requests go through getDataObservable, so starting either request
 * disposes whichever one is still pending.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.AppleMusicRecommandResponse
import com.renmeren.roseapplemusic.data.ModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicGroupItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppleMusicMainFragment : TabBaseFragment() {

    /**
     * Holds at most one AppleMusicModeItem in mItem; while mItem is null, the next page that
     * arrives creates it instead of being appended.
     */
    private var mAdapter: AppleMusicGroupItemAdapter? = null

    override fun init() {
        super.init()
        mTvTitle?.text = getString(R.string.home_title)
        mIvIcon?.setBackgroundResource(R.drawable.apple_ico_home_gold)

        mAdapter = AppleMusicGroupItemAdapter(mContext, mRv)
        mRv?.adapter = mAdapter
    }

    override fun requestTabMode() {
        val rx = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        val map = Utils.getAppleMusicHeaderMap(true)
        // Clearing first means a failed request leaves no tabs from the previous load.
        mModeArr.clear()
        mPbLoading?.visibility = View.VISIBLE
        // Without this, an older response could still arrive and change the views or tabs after
        // the new request starts.
        getDataObservable?.dispose()
        val observableTask = rx.requestRecommendations(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        getDataObservable = Utils.httpCodeSubscribe<AppleMusicRecommandResponse>(observableTask,
                mContext, { response ->
            mPbLoading?.visibility = View.GONE
            val recommendation = response.data
            recommendation?.let {
                if (recommendation.size > 0) {
                    for (item in recommendation) {
                        // Recommendation groups made of stations are not shown as tabs
                        val isTypeStation: Boolean = item.attributes?.resourceTypes?.find {
                            it == "stations"
                        } != null
                        if (!isTypeStation) {
                            val modeItem = ModeItem()
                            modeItem.name = item.attributes?.title?.stringForDisplay
                            modeItem.dataId = item.id
                            mModeArr.add(modeItem)
                        }
                    }
                }
                // Once the list is rebuilt, the tab at mCurrentPosition is opened and its contents
                // are loaded, when the list still has that tab.
                if (mCurrentPosition < mModeArr.size) onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
            }
            // The empty view also shows when every group was a station group, or when the response
            // had no data.
            mTvEmpty?.visibility = if (mModeArr.size == 0) View.VISIBLE else View.GONE
        }, {
            mTvEmpty?.visibility = View.VISIBLE
            mPbLoading?.visibility = View.GONE
        })
    }

    override fun onModeResponse(item: ModeItem?, position: Int) {
        onRequestStart(item, position)
        // The layout manager is replaced each time a tab is opened, so the list always starts out
        // horizontal.
        mRv?.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        mRv?.scrollToPosition(0)
        // A null mItem makes getData build new contents for this tab rather than appending to the
        // previous tab's contents.
        mAdapter?.mItem = null
        mAdapter?.notifyDataSetChanged()
        // A reloaded mode starts again from its first page.
        item?.next = null
        getData(item, true)
    }

    override fun onRequestMore(item: ModeItem?) {
        getData(item)
    }

    override fun onAllPlay(item: ModeItem?, shuffle: Int) { }

    /**
     * A null item does nothing. Without isRefresh, a request is made only while item.next is set,
     * so asking for more after the last page has no effect.
     */
    private fun getData(item: ModeItem?,isRefresh: Boolean = false) {
        if (item != null) {
            if(isRefresh || item.next != null) {
                // This also cancels a pending tab-list request from requestTabMode, since both
                // share the same disposable.
                getDataObservable?.dispose()
                val apiInterface = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
                val map = Utils.getAppleMusicHeaderMap(true)
                mPbLoading?.visibility = View.VISIBLE
                // dataId!! throws if the tab was built from a group with no id.
                val observable = apiInterface.requestRecommendationsInfo(map, item.dataId!!, getOffset(item))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                getDataObservable = Utils.httpCodeSubscribe<AppleMusicRecommandResponse>(observable, mContext, { response ->
                    val recommendations = response.data
                    recommendations?.let {
                        if (recommendations.size > 0) {
                            // Only the first recommendation in the response is read.
                            val data = recommendations[0]
                            data.relationships?.let {
                                it.contents?.let {
                                    // When the last page leaves next null, later onRequestMore
                                    // calls stop making requests.
                                    item.next = it.next
                                    val adapterItem = mAdapter?.mItem
                                    if (adapterItem == null) {
                                        it.let {
                                            val modeItem = AppleMusicModeItem()
                                            modeItem.modeType = AppleMusicModeItem.TYPE.CONTENTS
                                            modeItem.contents = it
                                            mAdapter?.mItem = modeItem
                                        }
                                    } else {
                                        // Append the next page to the contents already shown
                                        adapterItem.contents?.data?.addAll(it.data!!)
                                    }
                                    mAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                    // The check runs after merging, so contents that are already shown keep the
                    // empty view hidden.
                    mTvEmpty?.visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE
                    mPbLoading?.visibility = View.GONE
                }, {
                    // On failure the adapter keeps whatever pages it already had, but the empty
                    // view is still shown.
                    mTvEmpty?.visibility = View.VISIBLE
                    mPbLoading?.visibility = View.GONE
                })
            }
        }
    }
}
