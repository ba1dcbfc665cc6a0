/*
 * Shows a paged "view all" list of artists that starts from the AppleMusicDataResponse passed in
 * the fragment arguments. onCreate reads that page and registers the key receiver, init creates
 * the adapter, and onViewCreated wraps the page in an ARTIST AppleMusicModeItem for the adapter.
 * requestMore parses the stored next URL and picks either the search or the view-more endpoint,
 * recording the choice in pagingType. responseData uses pagingType to cast the body and appends
 * the new page to modeItem.artists. While resumed, the receiver saves the focused artist item to a
 * file and opens the option screen with that file's path.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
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
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicArtistListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicListItemAdapter
import com.renmeren.roseapplemusic.utils.Utils

import retrofit2.Response

class AppleMusicArtistViewAllFragment : AppleMusicViewBaseFragment() {
    /**
     * Artist page taken from the arguments; it becomes modeItem.artists in onViewCreated, and
     * requestMore pages from its next and id.
     */
    private var mItem: AppleMusicDataResponse? = null
    private var mAdapter: AppleMusicListItemAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments mItem stays null, so modeItem has no artists and requestMore never
        // issues a request.
        var bundle = arguments
        if (bundle != null) {
            mItem = bundle.getParcelable<Parcelable>(AppleMusicViewAllActivity.DATA)!! as AppleMusicDataResponse
        }
        // Registered once per onCreate to pair with the single unregister in onDestroy.
        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
    }

    private fun registerIntent() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Define.ACTION_ROSE_KEY_OPTION)

        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    // Opens the track option screen for the focused artist item
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // The receiver is registered on the context rather than tied to visibility, so
                    // a paused instance ignores the key.
                    if(!mIsResume) {
                        return
                    }
                    if (mAdapter != null && mAdapter!!.itemCount >= 0) {
                        // Only the first artist item whose focusPosition is not -1 is used; the
                        // loop breaks after launching, or as soon as writing the file fails.
                        for (item in mAdapter!!.mArr) {
                            if (item.modeType == AppleMusicModeItem.TYPE.ARTIST && item.focusPosition != -1) {
                                // The file name is the millisecond clock as decimal text, and
                                // MusicTrackOptionActivity receives it through PATH.
                                val filePath = System.currentTimeMillis().toString()
                                Utils.makeFileCheck(filePath)
                                // If the item cannot be written, no option screen is started.
                                if (!Utils.writeMusicDataFile(filePath, item)) {
                                    break
                                }
                                val optionIntent = Intent(context, MusicTrackOptionActivity::class.java)
                                optionIntent.putExtra(MusicTrackOptionActivity.POSITION, item.focusPosition)
                                optionIntent.putExtra(MusicTrackOptionActivity.PATH, filePath)
                                context.startActivity(optionIntent)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onChangeFragment() {

    }

    override fun init() {
        super.init()

        mAdapter = AppleMusicArtistListItemAdapter(mContext, mRv!!)
        mAdapter!!.isViewAllMode = true
        mRv?.adapter = mAdapter
    }

    /**
     * requestMore sets this before calling getPaging so responseData knows the body type; the
     * initial "artist" matches neither branch there.
     */
    private var pagingType = "artist"
    override fun responseData(data: Any?) {
        // Responses that are not successful are dropped without touching the list.
        val response = data as Response<*>
        if (response.isSuccessful) {
            if (pagingType == "search") {
                if (response.isSuccessful) {
                    val item = response.body() as AppleMusicSearchResponse?
                    if (item?.results?.artists != null) {
                        // Search bodies nest the page under results.artists. next and href replace
                        // the stored cursor so the following requestMore continues from there, and
                        // the new data is appended.
                        val artist = item.results!!.artists
                        if (modeItem?.artists != null && artist != null) {
                            modeItem!!.artists!!.next = artist.next
                            modeItem!!.artists!!.href = artist.href
                            if (artist.data != null) {
                                modeItem!!.artists!!.data!!.addAll(artist.data!!)
                            }
                        }
                        mAdapter?.setModeData(modeItem)
                    }
                }
            } else if (pagingType == "viewMore") {
                if (response.isSuccessful) {
                    // View-more bodies are the page itself, not a search wrapper.
                    val item = response.body() as AppleMusicDataResponse?
                    if (item != null) {
                        if (modeItem?.artists != null) {
                            modeItem!!.artists!!.next = item.next
                            modeItem!!.artists!!.href = item.href
                            if (item.data != null) {
                                modeItem!!.artists!!.data!!.addAll(item.data!!)
                            }
                        }
                        mAdapter?.setModeData(modeItem)
                    }
                }
            }
        }
    }

    override fun requestMore() {
        // This stops a second call from fetching the same offset while a request is still in
        // flight.
        if (mNetworkRequesting) {
            return
        }

        if (modeItem?.artists != null) {
            val info = modeItem!!.artists

            // A null next means the last page has been loaded.
            if (info!!.next != null) {
                val service = AppleMusicServiceGenerator.createService(
                    AppleMusicAPI.ClientRx::class.java)
                val map = Utils.getAppleMusicHeaderMap()
                val regionCode = SharedPrefManager.getStorefront()

                // Split the next-page URL into its path and query parameters
                val url = info.next!!
                // Example: "/v1/catalog/us/search?term=abc&offset=25" gives path
                // "/v1/catalog/us/search" and query "term=abc&offset=25".
                val path = url.substring(0, url.indexOf("?"))
                val query = url.substring(path.length + 1, url.length)

                var term: String = ""
                var offset: String = ""
                val queryArr = query.split("&").toTypedArray()
                for (item in queryArr) {
                    // Keys are matched with contains, so a "term" or "query" pair fills term, and
                    // a pair with "offset" fills offset. In the example this yields "abc" and
                    // "25".
                    if (item.contains("term") || item.contains("query")) {
                        term = item.substring(item.indexOf("=") + 1, item.length)
                    } else if (item.contains("offset")) {
                        offset = item.substring(item.indexOf("=") + 1, item.length)
                    }
                }

                // offset.toInt() needs an offset pair in the URL.
                if (path == "/v1/catalog/$regionCode/search") {
                    pagingType = "search"
                    getPaging(service.requestSearch(map, regionCode, term, offset = offset.toInt(), types = "artists"))
                } else if (path.startsWith("/v1/catalog/$regionCode/")) {
                    // Example with id "123": "/v1/catalog/us/artists/123/view/top" loses its
                    // prefix to give "artists", then viewQuery "top", and is rebuilt as
                    // "artists/123/view/top". Other paths send no request.
                    if (path.contains(info.id + "/view/")) {
                        pagingType = "viewMore"
                        var viewPath = path.substring(("/v1/catalog/$regionCode/").length, path.length)
                        viewPath = viewPath.substring(0, viewPath.indexOf("/"))
                        val viewQuery = path.substring(path.lastIndexOf("/") + 1, path.length)
                        viewPath = "$viewPath/${info.id}/view/$viewQuery"
                        getPaging(service.requestViewsMore(map, regionCode, viewPath, offset = offset.toInt()))
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter renders from this wrapper, and responseData appends to the same
        // modeItem.artists.
        modeItem = AppleMusicModeItem()
        modeItem?.artists = mItem
        modeItem?.modeType = AppleMusicModeItem.TYPE.ARTIST
        mAdapter?.setModeData(modeItem)
    }
}
