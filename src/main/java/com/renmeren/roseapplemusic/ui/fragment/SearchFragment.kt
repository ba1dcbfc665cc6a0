/*
 * Shows Apple Music search results for a query that comes from a search screen in another package.
 * onCreate opens that screen and registers a receiver for its result broadcasts and for the option
 * key. init reads the first query from the arguments and binds the list, and the top menu's
 * onReset runs getSearch. Each getSearch disposes the previous request, clears the list, queries
 * the API off the main thread and builds one group item for each of songs, albums, artists and
 * playlists that comes back. A result broadcast with a new query runs the search again, and
 * onDestroy unregisters the receiver and disposes the request.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.BaseFragment
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicModeAdapter
import com.renmeren.roseapplemusic.ui.view.TopMenuView
import com.renmeren.roseapplemusic.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class SearchFragment : BaseFragment() {

    /**
     * Subscription of the running search; it is disposed before each new search and in onDestroy,
     * so only one response reaches the list.
     */
    private var getDataObservable: Disposable? = null
    private var mRv: RecyclerView? = null
    private var mAdapter: AppleMusicModeAdapter? = null
    private var mTvTitle: TextView? = null
    private var mPbLoading: ProgressBar? = null
    private var mEmpty: TextView? = null
    /**
     * Current search text, first set from the arguments in init and then replaced by each result
     * broadcast before getSearch reads it.
     */
    private var mQuery = ""
    private var mTopMenuView: TopMenuView? = null

    override fun getInflateResourceId(): Int {
        return R.layout.fragment_search
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment takes no text input itself: it opens the other package's search screen,
        // tagged with type APPLE_MUSIC, and then waits for that screen's broadcasts.
        startRoseSearchActivity()
        registerIntent()
    }

    private fun startRoseSearchActivity() {
        val componentName = ComponentName("com.renmeren.multiscreen.mybox", "com.renmeren.view.RoseSearchActivity")
        val intent = Intent(Intent.ACTION_MAIN)
        // With SINGLE_TOP and CLEAR_TOP, an existing search activity is reused and any activities
        // above it are removed, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("type", "APPLE_MUSIC")
        intent.component = componentName
        if (mContext != null) {
            mContext.startActivity(intent)
        }
    }

    /**
     * This registration in onCreate is paired with unregisterReceiver in onDestroy. Unregistering
     * a receiver that was never registered throws IllegalArgumentException.
     */
    private fun registerIntent() {
        val filter = IntentFilter()
        filter.addAction(Define.ROSE_SEARCH_RESULT)
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext.registerReceiver(mIntentReceiver, filter)
    }

    override fun init() {
        // If the query argument is missing, the host activity is finished and init returns before
        // any view is bound. The view fields then stay null, and the null-safe calls below skip
        // them.
        mQuery = requireArguments().getString("Search_Query_Result") ?: run {
            activity?.finish()
            return
        }

        mEmpty = mView.findViewById(R.id.tv_empty) as TextView
        mPbLoading = mView.findViewById(R.id.pb_loading) as ProgressBar
        mTvTitle = mView.findViewById(R.id.tv_title) as TextView
        mTopMenuView = mView.findViewById(R.id.cus_top_menu) as TopMenuView
        mTopMenuView?.setListener(topMenuListener)

        mRv = mView.findViewById(R.id.rv_list) as RecyclerView
        if (mRv != null) {
            mAdapter = AppleMusicModeAdapter(mContext, groupListener)
            mRv!!.layoutManager = LinearLayoutManager(mContext)
            mRv!!.adapter = mAdapter
        }

        mView.findViewById<View>(R.id.ll_back).setOnClickListener { activity?.finish() }

        val menu = mView.findViewById(R.id.cus_top_menu) as TopMenuView
        menu.onInVisibleReset()
    }

    private val topMenuListener = object : TopMenuView.onTopMenuListener {
        // Each reset of the top menu runs the search again with the current mQuery.
        override fun onReset() {
            getSearch()
        }

        override fun onShow(isShow: Boolean, length: Int) = Unit
        override fun onKeyboardFocus(isFocus: Boolean) = Unit
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
        if (getDataObservable != null) getDataObservable!!.dispose()
    }

    override fun onChangeFragment() {
    }

    private fun getSearch() {
        val api = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        val map = Utils.getAppleMusicHeaderMap()
        val storefront = SharedPrefManager.getStorefront()

        // Disposing first drops the callbacks of an older request, so its results cannot replace
        // those of this query.
        if (getDataObservable != null) getDataObservable!!.dispose()

        mAdapter?.mArr?.clear()
        mAdapter?.notifyDataSetChanged()

        mPbLoading?.visibility = View.VISIBLE

        // The request runs on the io scheduler and the callbacks run on the main thread because
        // they update views. Music videos are requested, but no group is built for them below.
        val observable = api.requestSearch(map, storefront, mQuery, types = "artists,albums,songs,playlists,music-videos")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        getDataObservable = Utils.httpCodeSubscribe(observable, mContext,
            {
                // Groups are added in the fixed order songs, albums, artists, playlists, and any
                // category left null in the response is skipped. For example, a response with only
                // albums and artists gives a two-entry list.
                val list = ArrayList<AppleMusicModeItem>()
                val data = it.results

                data?.run {
                    songs?.run {
                        list.add(AppleMusicModeItem(true).also {
                            it.modeType = AppleMusicModeItem.TYPE.TRACK
                            // oriention is 1 for the track group and 0 for every other group.
                            it.oriention = 1
                            it.songs = this
                            it.title = "Songs"
                        })
                    }
                    albums?.run {
                        list.add(AppleMusicModeItem(true).also {
                            it.modeType = AppleMusicModeItem.TYPE.ALBUM
                            it.oriention = 0
                            it.albums = this
                            it.title = "Albums"
                        })
                    }
                    artists?.run {
                        list.add(AppleMusicModeItem(true).also {
                            it.modeType = AppleMusicModeItem.TYPE.ARTIST
                            it.oriention = 0
                            it.artists = this
                            it.title = "Artists"
                        })
                    }
                    playlists?.run {
                        list.add(AppleMusicModeItem(true).also {
                            it.modeType = AppleMusicModeItem.TYPE.PLAYLIST
                            it.oriention = 0
                            it.playlists = this
                            it.title = "Playlists"
                        })
                    }
                }

                mPbLoading?.visibility = View.GONE
                // On an empty list the adapter keeps the array that was cleared above, so the
                // empty text is shown over an empty list.
                if (list.size > 0) {
                    mEmpty?.visibility = View.GONE
                    mAdapter?.mArr = list
                } else {
                    mEmpty?.visibility = View.VISIBLE
                }
                mAdapter?.notifyDataSetChanged()
            },
            {
                // On failure the loader is hidden and the empty text is shown, while the list
                // stays cleared.
                mPbLoading?.visibility = View.GONE
                mEmpty?.visibility = View.VISIBLE
            })
    }

    private val groupListener = object : AppleMusicModeAdapter.onItemGroupClickListener {
        override fun onItemClick(position: Int) {
            if (mAdapter == null || mAdapter!!.mArr == null) return
            // The clicked position indexes the adapter's group array directly.
            Utils.sendAppleMusicViewAll(mContext, mAdapter!!.mArr!![position])
        }
    }

    private val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ROSE_SEARCH_RESULT -> {
                    // Result broadcasts tagged with any other type are ignored.
                    if (intent.getStringExtra("type") == "APPLE_MUSIC") {
                        val isBack = intent.getBooleanExtra("isBack", false)
                        if (isBack) {
                            activity?.finish()
                        } else {
                            // A missing query ends the handling. An empty query is stored and
                            // shown as the title but starts no request, so the previous list stays
                            // on screen.
                            val query = intent.getStringExtra("query") ?: return
                            mQuery = query
                            mTvTitle?.text = query
                            if (query.isNotEmpty()) {
                                getSearch()
                            }
                        }
                    }
                }

                Define.ACTION_ROSE_KEY_OPTION -> {
                    // The option key is handled only while this fragment is resumed, so an
                    // instance in the background does not react to it.
                    if (!mIsResume) return
                    if (mAdapter == null || mAdapter!!.itemCount < 0) return

                    // Open the option screen for the first track group that has a focused item
                    for (oTrackItem in mAdapter!!.mArr!!) {
                        if (oTrackItem.modeType == AppleMusicModeItem.TYPE.TRACK && oTrackItem.focusPosition != -1) {
                            // The current time in milliseconds is the path string given to
                            // makeFileCheck, to writeMusicDataFile and to the option activity. If
                            // the write fails, no screen opens, but the loop still stops at this
                            // first matching group.
                            val path = System.currentTimeMillis().toString()
                            Utils.makeFileCheck(path)
                            if (Utils.writeMusicDataFile(path, oTrackItem)) {
                                val newIntent = Intent(context, MusicTrackOptionActivity::class.java)
                                newIntent.putExtra("apple_music_position", oTrackItem.focusPosition)
                                newIntent.putExtra("apple_music_path", path)
                                context.startActivity(newIntent)
                            }
                            break
                        }
                    }
                }
            }
        }
    }

}
