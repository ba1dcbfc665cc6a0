/*
 * Shows a full, pageable list of tracks built from the AppleMusicDataResponse passed in the
 * arguments. onCreate reads that data and the rank flag, init builds the track adapter and top
 * menu, and onViewCreated wraps the data in a TRACK modeItem for the adapter. requestMore reads
 * the songs' next href, picks a search or view request and records the choice in pagingType.
 * responseData uses pagingType to cast the reply, appends its tracks to modeItem and hands
 * modeItem to the adapter again. A receiver registered in onCreate and removed in onDestroy opens
 * the track option screen for the focused item.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.renmeren.roseapplemusic.R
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
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicTrackListItemAdapter
import com.renmeren.roseapplemusic.ui.view.TopMenuView
import com.renmeren.roseapplemusic.utils.Utils
import retrofit2.Response

class AppleMusicTrackViewAllFragment :AppleMusicViewBaseFragment() {

    private var mItem: AppleMusicDataResponse? = null
    private var mAdapter: AppleMusicListItemAdapter? = null

    /**
     * Set by requestMore before each request and read by responseData to pick the cast; the
     * default "track" matches no branch there, so a reply arriving before any requestMore is
     * ignored.
     */
    private var pagingType: String = "track"
    private var mIsRank = false

    var playListener =
        TopMenuView.onPlayListener { shuffle: Int -> onPlayListenerAction(shuffle) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Arguments, when present, must carry DATA, or the !! throws; with no arguments at
            // all, mItem stays null.
            mItem = bundle.getParcelable<Parcelable>(AppleMusicViewAllActivity.DATA)!! as AppleMusicDataResponse
            mIsRank = bundle.getBoolean(AppleMusicViewAllActivity.IS_RANK, false)
        }

        registerIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerIntent in onCreate; Android throws IllegalArgumentException when
        // unregistering a receiver that was never registered.
        mContext.unregisterReceiver(mIntentReceiver)
    }

    private fun registerIntent() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    override fun init() {
        super.init()

        mRv?.apply {
            layoutManager = LinearLayoutManager(mContext)
            mAdapter = AppleMusicTrackListItemAdapter(mContext, mRv!!).apply {
                isViewAllMode = true
            }
            mAdapter?.apply {
                // Inside apply, the bare mIsRank would be the adapter's own property, so the
                // qualified this copies the fragment's flag onto the adapter.
                mIsRank = this@AppleMusicTrackViewAllFragment.mIsRank
            }
            adapter = mAdapter
        }

        // The layout must contain cus_top_menu, since the next lines use !! on it.
        mTopMenuView = mView.findViewById(R.id.cus_top_menu)
        mTopMenuView!!.setAllPlayVisible(View.VISIBLE)
        mTopMenuView!!.setPlayListener(playListener)
    }

    override fun requestMore() {
        // Paging stops once a reply leaves songs.next null, and no second request starts while one
        // is still running.
        if (mNetworkRequesting || modeItem == null || modeItem?.songs == null || modeItem?.songs?.next == null) {
            return
        }

        val api = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
        val headerMap = Utils.getAppleMusicHeaderMap()
        val sf = SharedPrefManager.getStorefront()

        // Split the next href into its path and its query parameters
        val path = modeItem?.songs?.next!!.substring(
            0, modeItem?.songs?.next!!.indexOf("?")
        )
        // For example, "/v1/catalog/us/search?term=abc&offset=25" gives path
        // "/v1/catalog/us/search" and dataStr "term=abc&offset=25".
        val dataStr =
            modeItem?.songs?.next!!.substring(path.length + 1)
        // For "term=abc&offset=25", termStr becomes "abc" and offsetStr becomes "25"; any key
        // containing "term" or "query" is taken as the term, because that check comes first.
        val splitStr = dataStr.split("&")
        var offsetStr: String? = ""
        var termStr: String? = ""
        for (str in splitStr) {
            when {
                str.contains("term") || str.contains("query") -> {
                    termStr = str.substring(str.indexOf("=") + 1)
                }
                str.contains("offset") -> {
                    offsetStr = str.substring(str.indexOf("=") + 1)
                }
            }

        }

        when {
            // With storefront "us", only a path exactly equal to "/v1/catalog/us/search" takes
            // this branch.
            path == "/v1/catalog/${sf}/search" -> {
                pagingType = "search"
                getPaging(
                    api.requestSearch(
                        headerMap = headerMap, sf, term = termStr!!,
                        offset = offsetStr!!.toInt(), types = "songs"
                    )
                )
            }
            path.startsWith("/v1/catalog/${sf}/") -> {
                // Other catalog paths that lack the "<songs.id>/view/" segment send no request and
                // leave pagingType unchanged.
                if(path.contains("${modeItem?.songs?.id}/view/")){
                    pagingType = "viewMore"
                    //xxxxx/1517896953961950043/view/latest-release
                    val qDataStr = path.substring("/v1/catalog/${sf}/".length)
                    val viewName = qDataStr.substring(0, qDataStr.indexOf("/"))
                    val paramName = path.substring(path.lastIndexOf("/") + 1, path.length)
                    // For "/v1/catalog/us/x/42/view/top" with songs.id 42, viewName is "x",
                    // paramName is "top", and q becomes "x/42/view/top".
                    val q = "$viewName/${modeItem?.songs?.id}/view/$paramName"
                    getPaging(api.requestViewsMore(headerMap = headerMap, sf, q, offset = offsetStr!!.toInt()))
                }
            }
        }
    }

    /**
     * Both branches replace next and href with the reply's values, so the following requestMore
     * continues from the new offset, and append the new tracks to the list already shown.
     */
    override fun responseData(data: Any?) {
        when (pagingType) {
            "search" -> {
                val response = data as Response<AppleMusicSearchResponse?>
                if (response.isSuccessful) {
                    if (response.body()?.results != null) {
                        val result = response.body()?.results!!
                        val songs = result.songs

                        if (songs != null) {
                            if (modeItem?.songs != null) {
                                modeItem?.songs?.next = songs.next
                                modeItem?.songs?.href = songs.href
                                if (songs.data != null) {
                                    modeItem?.songs?.data!!.addAll(songs.data!!)
                                }
                            }

                            // In the search branch, the adapter is refreshed only when the reply
                            // has a songs section; the viewMore branch refreshes it whenever the
                            // reply has a body.
                            mAdapter?.setModeData(modeItem)
                        }
                    }
                }
            }
            "viewMore" -> {
                val response = data as Response<AppleMusicDataResponse?>
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        val result = response.body()!!
                        if (modeItem?.songs != null) {
                            modeItem?.songs?.next = result.next
                            modeItem?.songs?.href = result.href

                            if (result.data != null) {
                                modeItem?.songs?.data!!.addAll(result.data!!)
                            }
                        }
                        mAdapter?.setModeData(modeItem)
                    }
                }
            }
        }
    }

    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // Nothing happens while mIsResume is false, when the adapter has no item, or
                    // when no row has focus, which is marked by focusPosition -1.
                    if (!mIsResume || mAdapter == null || mAdapter!!.itemCount < 0 || mAdapter?.mItem == null || mAdapter!!.mItem?.focusPosition == -1) {
                        return
                    }

                    val item = mAdapter?.mItem!!
                    // The item is written to a file named after the current time in milliseconds;
                    // only that name and the focus position travel in the Intent.
                    val tempPath = System.currentTimeMillis().toString()
                    Utils.makeFileCheck(tempPath)
                    // If writing the file fails, no activity is started.
                    if(Utils.writeMusicDataFile(tempPath, item)){
                        val intent = Intent(
                            context,
                            MusicTrackOptionActivity::class.java
                        ).apply {
                            putExtra(MusicTrackOptionActivity.POSITION, item.focusPosition)
                            putExtra(MusicTrackOptionActivity.PATH, tempPath)
                        }
                        context.startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // modeItem is the shared state that requestMore reads and responseData extends; it starts
        // with only the songs passed in the arguments.
        modeItem = AppleMusicModeItem().apply {
            this.songs = mItem
        }
        modeItem?.apply {
            modeType = AppleMusicModeItem.TYPE.TRACK
        }

        mAdapter?.setModeData(modeItem)
    }

    /**
     * Reads the songs from the adapter's item, so nothing is played when that item or its song
     * data is null.
     */
    private fun onPlayListenerAction(shuffle: Int) {
        val item = mAdapter?.mItem
        item?.songs?.data?.let {
            // Plays the loaded list, in order or shuffled as the tapped button says.
            Utils.sendTrackPlay(mContext, it, 15, shuffle)
        }
    }

    override fun onChangeFragment() {

    }
}
