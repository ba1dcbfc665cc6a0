/*
 * Shows the albums of one library artist, passed in through the fragment arguments, as a
 * horizontal list that loads page by page. init sets the title and artwork, builds the adapter and
 * requests the first page; pagingMore requests later pages at the offset read from the previous
 * response's next URL. Responses arrive on the main thread in onDataComplete, which either shows
 * the empty view or hands the page to the adapter. The request subscription and the broadcast
 * receiver registered in onCreate are both released in onDestroy.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.activity.AppleMusicDetailActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicLibraryItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AppleMusicLibraryArtistInfoFragment : GroupFragment() {
    private var mAdapter: AppleMusicLibraryItemAdapter? = null
    /**
     * Next-page URL from the last response; while it is null, pagingMore requests nothing.
     */
    private var mNextUrl: String? = null

    private var mItem: AppleMusicData? = null
    /**
     * Handle to the current request, so that a newer request or onDestroy can cancel it.
     */
    private var getDataObservable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            mItem = args.getParcelable(AppleMusicDetailActivity.DATA)
        }
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        mContext.unregisterReceiver(mIntentReceiver)
        getDataObservable?.dispose()
    }

    private fun registerIntent() {
        val intentFilter = IntentFilter().apply {
            addAction(Define.ACTION_ROSE_KEY_OPTION)
        }
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    if(mIsResume) {
                    }
                }
            }
        }
    }

    override fun init() {
        super.init()
        initUiUpdate()
        mAdapter = AppleMusicLibraryItemAdapter(mContext, mRv)
        mRv.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        mRv.adapter = mAdapter
        mIvThumbnail.visibleFavorite(View.GONE)
        // true starts over: the adapter is emptied and the request uses offset 0.
        getArtistAlbumInfo(true)
    }

    override fun pagingMore() {
        getArtistAlbumInfo(false)
    }

    private fun initUiUpdate() {
        mTitle.text = mItem?.attributes?.name
        mIvThumbnail.loadImage(Utils.getAppleMusicArt(mItem, 640))
    }

    private fun getArtistAlbumInfo(isClear: Boolean) {
        // Skips the request while one is already running, or when paging further after a response
        // that gave no next URL.
        if (mNetworkRequesting || (!isClear && mNextUrl == null)) {
            return
        }

        val api = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        val map = Utils.getAppleMusicHeaderMap(true)

        if (isClear) {
            // Clearing the adapter's item makes onPostUIComplete treat the coming result as a
            // first page and replace instead of append.
            mAdapter?.mItem = null
            mAdapter?.notifyDataSetChanged()
        }
        val offset = if(isClear) 0 else getOffset()

        setRequestListView()

        // Cancels any earlier subscription so its result cannot arrive after this one.
        getDataObservable?.dispose()
        val observable = api.requestLibraryArtistAlbumInfo(map, mItem?.id.toString(), offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        getDataObservable = Utils.httpCodeSubscribe(observable, mContext, { onDataComplete(it) }, { onError(it) })
    }

    fun onDataComplete(response: AppleMusicDataResponse) {
        val appleMusicModeItem: AppleMusicModeItem?

        mNextUrl = response.next

        // A null or empty data list becomes null, which onPostUIComplete shows as the empty view;
        // mNextUrl has already been updated either way.
        if(response.data?.isNotEmpty() == true) {
            appleMusicModeItem = AppleMusicModeItem().apply {
                this.modeType = AppleMusicModeItem.TYPE.LIBRARY
                this.librarys = response
            }
        } else
            appleMusicModeItem = null

        onPostUIComplete(appleMusicModeItem)
    }

    private fun onPostUIComplete(result: AppleMusicModeItem?) {
        mPbLoading.visibility = View.GONE

        if(result == null) {
            setEmptyView()
        } else {
            setCompleteListView()
            //adapter add
            if(mAdapter?.mItem == null)
                mAdapter?.mItem = result
            else
                mAdapter?.mItem?.librarys?.data?.addAll(result.librarys!!.data!!)
        }
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * mNextUrl is left unchanged, so a later pagingMore asks for the same page again.
     */
    private fun onError(throwable: Throwable) {
        mPbLoading.visibility = View.GONE
        mTvEmpty.visibility = View.VISIBLE
        mNetworkRequesting = false
    }

    // Reads the "offset" query parameter from the next-page URL
    private fun getOffset(): Int {
        var value = "0"
        if(mNextUrl != null) {
            // For "a?offset=25&limit=25" the text after "?" splits into "offset=25" and
            // "limit=25", giving 25; the last parameter containing "offset" wins. A URL without
            // "?" makes substring throw, and a non-numeric value makes toInt throw.
            val path = mNextUrl!!.substring(0, mNextUrl!!.indexOf("?"))
            val params = mNextUrl!!.substring(path.length + 1)
                .split("&")
            for(item in params) {
                if(item.contains("offset"))
                    value = item.substring(item.indexOf("=") + 1)
            }
        }
        return value.toInt()
    }
}
