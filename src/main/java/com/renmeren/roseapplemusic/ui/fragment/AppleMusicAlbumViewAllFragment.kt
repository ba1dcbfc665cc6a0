/*
 * Shows a grid of albums on a "view all" screen, loads further pages from a continuation URL, and
 * opens a track-option screen when a key-option broadcast arrives. onCreate reads the album data
 * from the fragment arguments and registers the broadcast receiver, and onDestroy unregisters it.
 * onViewCreated wraps that data in a mode item and passes it to the adapter that init creates.
 * requestMore parses the stored next URL to choose a search or view-more request and records the
 * choice in pagingType, so responseData knows how to read the reply. Each successful page replaces
 * next and href and appends its albums to the same albums object before the mode item goes back to
 * the adapter.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.AppleMusicSearchResponse
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.activity.AppleMusicViewAllActivity
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicAlbumListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicListItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import retrofit2.Response

class AppleMusicAlbumViewAllFragment : AppleMusicViewBaseFragment() {
    private var mAdapter: AppleMusicListItemAdapter? = null
    private var mItem: AppleMusicDataResponse? = null
    private var pagingType = "album"

    /**
     * Acts only while the fragment is resumed. It finds the first album item whose focusPosition
     * is not -1, writes that item to a new file and starts MusicTrackOptionActivity with the
     * position and file path. The break means at most one option screen opens per broadcast.
     */
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    if (!mIsResume)
                        return
                    run{
                        mAdapter?.let{
                            if(it.itemCount >= 0) {
                                for (item in it.mArr) {
                                    if (item.modeType == AppleMusicModeItem.TYPE.ALBUM && item.focusPosition != -1) {
                                        // The file is named after the current time in
                                        // milliseconds, so each key press gets a fresh file.
                                        val optionFile = System.currentTimeMillis().toString()
                                        context.run {
                                            Utils.makeFileCheck(optionFile)
                                            if (Utils.writeMusicDataFile(optionFile, item)) {
                                                val optionIntent = Intent(this, MusicTrackOptionActivity::class.java)
                                                optionIntent.putExtra(MusicTrackOptionActivity.POSITION, item.focusPosition)
                                                optionIntent.putExtra(MusicTrackOptionActivity.PATH, optionFile)
                                                startActivity(optionIntent)
                                            }
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // bundle data get
        arguments?.run {
            // If the arguments exist but lack this entry, the !! throws a NullPointerException; if
            // there are no arguments, mItem stays null.
            mItem = getParcelable<AppleMusicDataResponse>(AppleMusicViewAllActivity.DATA)!!
        }

        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration done in onCreate, so the receiver lives exactly as long as
        // the fragment.
        mContext.unregisterReceiver(mIntentReceiver)
    }

    /**
     * Input Event Register.
     */
    private fun registerIntent() {
        val filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext.registerReceiver(mIntentReceiver, filter)
    }


    override fun init() {
        super.init()
        mAdapter = AppleMusicAlbumListItemAdapter(mContext, mRv!!)
        mAdapter?.run {
            isViewAllMode = true
        }

        mRv?.let {
            it.adapter = mAdapter
        }
    }

    override fun requestMore() {
        // Stops a second page request from starting while one is still in flight.
        if (mNetworkRequesting) return

        modeItem?.run {
            albums?.let { items ->
                items.next?.let { nextUrl ->
                    val service = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
                    val headers = Utils.getAppleMusicHeaderMap()

                    val storefront = SharedPrefManager.getStorefront()
                    // Example: next "/v1/catalog/us/search?term=abc&offset=25" gives urlPath
                    // "/v1/catalog/us/search" and query "term=abc&offset=25", which yield term
                    // "abc" and offset "25".
                    val urlPath = nextUrl.substring(0, nextUrl.indexOf("?"))
                    var query = nextUrl.substring(urlPath.length + 1)
                    var term = ""
                    var offset =""
                    for(data in query.split("&")) {
                        // Matching uses contains, so any parameter whose text includes "term" or
                        // "query" sets term, and a later match overwrites an earlier one.
                        if(data.contains("term")||data.contains("query")) {
                            term = data.substring(data.indexOf("=")+1)
                        }else if(data.contains("offset")) {
                            offset = data.substring(data.indexOf("=")+1)
                        }
                    }
                    when {
                        urlPath == "/v1/catalog/${storefront}/search" -> {
                            pagingType = "search"
                            // The next URL must carry an offset parameter; Integer.parseInt on the
                            // empty default throws NumberFormatException.
                            getPaging(service.requestSearch(headers, storefront, term, offset = Integer.parseInt(offset), types = "albums"))
                        }
                        urlPath.startsWith("/v1/catalog/${storefront}/") -> {
                            // Example: urlPath "/v1/catalog/us/genres/123/view/top" with items.id
                            // "123" gives path "genres", viewMoreId "top" and viewMoreUrl
                            // "genres/123/view/top". Catalog paths without the id/view segment
                            // send no request.
                            if(urlPath.contains("${items.id}/view/")) {
                                pagingType = "viewMore"
                                var path = urlPath.substring("/v1/catalog/${storefront}/".length)
                                path = path.substring(0,path.indexOf("/"))
                                val viewMoreId = urlPath.substring(urlPath.lastIndexOf("/")+1,urlPath.length)
                                val viewMoreUrl = "$path/${items.id}/view/$viewMoreId"
                                getPaging(service.requestViewsMore(headers, storefront, viewMoreUrl, offset = Integer.parseInt(offset)))
                            }
                        }
                    }
                }
            }
        }
    }

    override fun responseData(data: Any?) {
        val response = data as Response<*>
        if (response.isSuccessful) {
            // pagingType, set in requestMore, decides the cast: a search reply holds its albums
            // under results.albums, while a view-more reply is itself an AppleMusicDataResponse.
            if(pagingType == "search") {
                if(response.isSuccessful) {
                    response.body()?.let {
                        val result = response.body() as AppleMusicSearchResponse?
                        result?.results?.albums?.let {
                            modeItem?.albums?.let {modeIt ->
                                modeIt.next = it.next
                                modeIt.href = it.href
                                it.data?.let { data ->
                                    modeIt.data!!.addAll(data)
                                }
                            }

                            // The adapter is handed the whole mode item again, now including the
                            // appended albums.
                            mAdapter?.setModeData(modeItem)
                        }
                    }
                }
            }else if(pagingType == "viewMore") {
                if (response.isSuccessful) {
                    response.body()?.let {
                        val result = response.body() as AppleMusicDataResponse?
                        modeItem?.albums?.let {modeIt ->
                            modeIt.next = result?.next
                            modeIt.href = result?.href
                            result?.data?.let { data ->
                                modeIt.data!!.addAll(data)
                            }
                        }
                        mAdapter?.setModeData(modeItem)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Builds a new mode item marked as an album grid, so the adapter lays out the items as a
        // grid.
        modeItem = AppleMusicModeItem()
        modeItem?.run {
            albums = mItem
            modeType = AppleMusicModeItem.TYPE.ALBUM
            oriention = AppleMusicListItemAdapter.grid_orientation
        }
        mAdapter?.setModeData(modeItem)
    }

    /**
     * This screen takes no action on fragment changes.
     */
    override fun onChangeFragment() = Unit
}
