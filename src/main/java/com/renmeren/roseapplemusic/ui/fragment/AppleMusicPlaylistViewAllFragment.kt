/*
 * Shows a full grid of playlists taken from the fragment arguments and extends it page by page
 * when requestMore is called. onCreate reads the playlist response and registers a key-option
 * receiver. init builds the adapter, and onViewCreated wraps the response in a mode item for it.
 * requestMore reads the stored next URL, picks either a search request or a view-more request, and
 * records that choice in pagingType. responseData uses pagingType to decide how to cast the body
 * before merging the new page into the same playlists object and handing it back to the adapter.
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
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicPlaylistItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import retrofit2.Response

class AppleMusicPlaylistViewAllFragment : AppleMusicViewBaseFragment() {
    private var mAdapter: AppleMusicListItemAdapter? = null
    private var mItem: AppleMusicDataResponse? = null
    /**
     * requestMore sets this before each request, and responseData switches on it. The initial
     * "playlist" matches neither branch, so a response that arrives before any paging request is
     * ignored.
     */
    private var pagingType = "playlist"

    /**
     * Registered in onCreate and unregistered in onDestroy, both through mContext, so the two
     * calls pair up on the same context.
     */
    private val mIntentReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // While mIsResume is false the key press is dropped, so no option screen opens
                    // from this fragment.
                    if(!mIsResume){
                        return
                    }
                    mAdapter?.let { adapter->
                        if(adapter.itemCount > -1){
                            adapter.mArr.let {
                                // Open the track options for the first playlist row that has focus
                                for(modeItem in it){
                                    if(modeItem.modeType != AppleMusicModeItem.TYPE.PLAYLIST){
                                        continue
                                    }
                                    // A negative focusPosition means the row has no focused item.
                                    // The loop stops at the first playlist row with a focus,
                                    // whether or not the file write succeeds.
                                    if(modeItem.focusPosition >= 0){
                                        // The current time in milliseconds becomes the file name
                                        // for the written mode item. The option activity receives
                                        // that path and the focus position rather than the item
                                        // itself.
                                        val filePath = System.currentTimeMillis().toString()
                                        Utils.makeFileCheck(filePath)
                                        if(Utils.writeMusicDataFile(filePath, modeItem)){
                                            val intent = Intent(context, MusicTrackOptionActivity::class.java)
                                            intent.putExtra(MusicTrackOptionActivity.POSITION, modeItem.focusPosition)
                                            intent.putExtra(MusicTrackOptionActivity.PATH, filePath)
                                            context.startActivity(intent)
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
        arguments?.let {
            // The !! throws if the arguments lack the DATA parcelable. If there are no arguments
            // at all, mItem stays null.
            mItem = it.getParcelable<AppleMusicDataResponse>(AppleMusicViewAllActivity.DATA)!!
        }
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
    }

    private fun registerIntent(){
        var filter = IntentFilter()
        filter.addAction(Define.ACTION_ROSE_KEY_OPTION)

        mContext.registerReceiver(mIntentReceiver, filter)
    }

    override fun init() {
        super.init()
        // mRv must already exist when init runs, or the !! throws.
        mAdapter = AppleMusicPlaylistItemAdapter(mContext, mRv!!)
        mAdapter!!.isViewAllMode = true
        mRv?.run {
            adapter = mAdapter
        }
    }

    override fun requestMore() {
        // While mNetworkRequesting is set, no second request is built for the same next URL.
        if(mNetworkRequesting){
            return
        }
        modeItem?.let {
            it.playlists?.let { item->
                item.next?.let { nextUrl->
                    val client = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
                    val header = Utils.getAppleMusicHeaderMap()
                    val storefront = SharedPrefManager.getStorefront()
                    // The next URL must contain a '?'. For example,
                    // "/v1/catalog/us/search?term=rock&offset=25" splits into the path
                    // "/v1/catalog/us/search" and the query "term=rock&offset=25".
                    val path = nextUrl.substring(0, nextUrl.indexOf("?"))
                    val queryString = nextUrl.substring(path.length + 1)

                    // Pull the search text and the paging offset out of the next-page query
                    var tmpSearchText = ""
                    var tmpOffset = ""
                    // The matching is by substring, so any pair whose text contains "term" or
                    // "query" sets the search text. The example above gives "rock" and "25". The
                    // values are kept exactly as they appear in the URL, and an absent offset
                    // leaves "" for the toInt calls below.
                    for(queryItem in queryString.split("&")){
                        if(queryItem.contains("term") || queryItem.contains("query")){
                            tmpSearchText = queryItem.substring(queryItem.indexOf("=") + 1)
                        }else if(queryItem.contains("offset")){
                            tmpOffset = queryItem.substring(queryItem.indexOf("=") + 1)
                        }
                    }

                    // The storefront comes from shared preferences. A path under any other
                    // storefront matches neither branch, so no request is sent.
                    if(path == "/v1/catalog/${storefront}/search"){
                        pagingType = "search"
                        getPaging(client.requestSearch(header, storefront, tmpSearchText, offset = tmpOffset.toInt(), types = "playlists"))
                    }else if(path.startsWith("/v1/catalog/${storefront}/")){
                        if(path.contains("${item.id}/view/")){
                            pagingType = "viewMore"


                            // With path "/v1/catalog/us/curators/123/view/top" and item.id "123",
                            // viewType is "curators", viewName is "top" and requestPath is
                            // "curators/123/view/top".
                            val splitDirectory = path.substring("/v1/catalog/${storefront}/".length)
                            val viewType = splitDirectory.substring(0, splitDirectory.indexOf("/"))
                            val viewName = path.substring(path.lastIndexOf("/") + 1, path.length)
                            val requestPath = "${viewType}/${item.id}/view/${viewName}"
                            getPaging(client.requestViewsMore(header, storefront, requestPath, offset = tmpOffset.toInt()))
                        }
                    }
                }
            }
        }
    }

    override fun responseData(data: Any?) {
        // The cast is unchecked, so any value that is not a Retrofit Response throws
        // ClassCastException here.
        val response = data as Response<*>
        if(response.isSuccessful) {
            when (pagingType) {
                "search" -> {
                    if (response.isSuccessful) {
                        val responseBody = response.body() as AppleMusicSearchResponse?
                        responseBody?.let {
                            it.results?.let { result ->
                                result.playlists?.let { playlists ->
                                    modeItem?.let { modeItem ->
                                        modeItem.playlists?.let { modePlaylists ->
                                            modePlaylists.next = playlists.next
                                            modePlaylists.href = playlists.href
                                            playlists.data?.let {
                                                modePlaylists.data!!.addAll(it)
                                            }
                                        }
                                    }
                                    // The adapter receives the whole merged mode item again, not
                                    // just the new page.
                                    mAdapter?.setModeData(modeItem)
                                }
                            }
                        }
                    }
                }
                "viewMore" -> {
                    if (response.isSuccessful) {
                        val responseBody = response.body() as AppleMusicDataResponse?
                        responseBody?.let {
                            modeItem?.let { modeItem ->
                                modeItem.playlists?.let { modePlaylists ->
                                    modePlaylists.next = it.next
                                    modePlaylists.href = it.href
                                    it.data?.let {
                                        modePlaylists.data!!.addAll(it)
                                    }
                                }
                            }

                            mAdapter?.setModeData(modeItem)
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This mode item is shared by requestMore and responseData. Its playlists field is the
        // very object held in mItem, so each merge updates mItem too.
        modeItem = AppleMusicModeItem()
        modeItem?.let {
            it.playlists = mItem
        }
        modeItem?.modeType = AppleMusicModeItem.TYPE.PLAYLIST
        // The items are laid out using the adapter's grid orientation constant.
        modeItem?.oriention = AppleMusicListItemAdapter.grid_orientation
        mAdapter?.setModeData(modeItem)
    }

    /**
     * No work is done here when the fragment changes.
     */
    override fun onChangeFragment() {
    }
}
