/*
 * Shows chart listings in a tabbed fragment and lets the user page through them, play them, or
 * open an options screen for a focused entry. requestTabMode fills the five tab modes once and
 * hands the current one to onModeResponse. onModeResponse installs a fresh adapter and layout,
 * then starts the first page through getData (offset-paged songs, albums and playlists) or
 * getPlaylistsInfo (fixed id batches chosen by getPlaylistIds). Later pages come through
 * onRequestMore, which reuses the same two loaders. Each mode keeps its paging cursor in
 * ModeItem.next, and the current adapter lives in mAdapter, which the broadcast receiver and
 * onAllPlay also read.
 */
package com.renmeren.roseapplemusic.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.ModeItem
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicServiceGenerator
import com.renmeren.roseapplemusic.ui.activity.MusicTrackOptionActivity
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicAlbumListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicListItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicPlaylistItemAdapter
import com.renmeren.roseapplemusic.ui.adapter.AppleMusicTrackListItemAdapter
import com.renmeren.roseapplemusic.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Concrete chart tab; the base class supplies the title and icon views, the RecyclerView, the mode
 * list and the current position, the request and complete state helpers, and the shared
 * getDataObservable subscription slot that this class fills.
 */
class AppleMusicChartFragment : TabBaseFragment() {

    /**
     * Mode ids stored in each ModeItem.id and matched by every when block below, so a new mode
     * needs a branch in onModeResponse, onRequestMore and, if it pages by ids, in getPlaylistIds.
     */
    companion object {
        const val SONGS = 0
        const val CITY_CHARTS = 1
        const val DAILY = 2
        const val ALBUMS = 3
        const val PLAYLIST = 4
    }

    /**
     * Adapter of the mode now on screen; it is replaced on every mode switch and is read by the
     * receiver, both loaders and onAllPlay, so they always act on whatever list is currently
     * shown.
     */
    private var mAdapter: AppleMusicListItemAdapter? = null

    /**
     * The receiver is registered here and unregistered in onDestroy, so it stays registered for
     * the whole fragment lifetime, including while the fragment is not resumed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerIntent()
    }

    /**
     * Pairs with the registration in onCreate; both use mContext, so that context must be the same
     * object at both points.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext.unregisterReceiver(mIntentReceiver)
    }

    /**
     * Listens only for the option-key action; any other broadcast never reaches onReceive through
     * this filter.
     */
    private fun registerIntent() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Define.ACTION_ROSE_KEY_OPTION)
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    /**
     * Reacts to the option key by saving the adapter's current item to a file and opening
     * MusicTrackOptionActivity on the focused entry.
     */
    private val mIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no action returns at once instead of falling into the when.
            when (intent.action ?: return) {
                Define.ACTION_ROSE_KEY_OPTION -> {
                    // Fragments that are not in the foreground ignore the key, so only the visible
                    // chart tab responds even though every instance is registered.
                    if (!mIsResume) return
                    mAdapter?.let { adapter ->
                        if (adapter.itemCount >= 0) {
                            adapter.mItem?.let { item ->
                                if (item.focusPosition != -1) {
                                    // The current time in milliseconds serves as the file name,
                                    // for example "1700000000000"; two presses in the same
                                    // millisecond would produce the same name.
                                    val mMusicFileName = System.currentTimeMillis().toString()
                                    Utils.makeFileCheck(mMusicFileName)
                                    // The activity is started only when the write reports success,
                                    // so the activity never receives a path whose write returned
                                    // false.
                                    if (Utils.writeMusicDataFile(mMusicFileName, item)) {
                                        val intent = Intent(context, MusicTrackOptionActivity::class.java)
                                        // The activity gets the focused index and the file name
                                        // under these two keys; the name is passed as it is, not
                                        // as a full path.
                                        intent.putExtra("apple_music_position", item.focusPosition)
                                        intent.putExtra("apple_music_path", mMusicFileName)
                                        context.startActivity(intent)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the chart-specific title and icon after the base setup has run.
     */
    override fun init() {
        super.init()

        mTvTitle?.text = getString(R.string.chart_title)
        mIvIcon?.setBackgroundResource(R.drawable.apple_ico_chart_gold)
    }

    /**
     * Builds the tab list and loads the tab at mCurrentPosition.
     */
    override fun requestTabMode() {
        // The size check keeps repeated calls from adding the five modes again; the list order
        // matches the constant values, so SONGS sits at index 0 and PLAYLIST at index 4.
        if (mModeArr.size == 0) {
            mModeArr.add(ModeItem("Top Songs", SONGS))
            mModeArr.add(ModeItem("City Charts", CITY_CHARTS))
            mModeArr.add(ModeItem("Daily Top 100", DAILY))
            mModeArr.add(ModeItem("Top Albums", ALBUMS))
            mModeArr.add(ModeItem("Top Playlists", PLAYLIST))
        }
        // mCurrentPosition must be a valid index into mModeArr; after the fill above that means 0
        // to 4.
        onModeResponse(mModeArr[mCurrentPosition], mCurrentPosition)
    }

    /**
     * Resets the view for a newly selected mode and fetches its first page with isRefresh true.
     */
    override fun onModeResponse(item: ModeItem?, position: Int) {
        onRequestStart(item, position)

        // Horizontal is the default for every mode; only SONGS replaces it with a vertical layout
        // below.
        mRv?.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        // The all-play control is hidden first and shown again only for SONGS, the one mode
        // onAllPlay acts on.
        mTopMenuView?.setAllPlayVisible(View.GONE)

        item?.let { mItem ->
            mItem.next = null
            mItem.id?.let { id ->
                when (id) {
                    // Songs use a ranked track adapter in a vertical list, and this is the only
                    // mode that shows all-play.
                    SONGS -> {
                        mRv?.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
                        mAdapter = AppleMusicTrackListItemAdapter(mContext, mRv).apply {
                            mIsRank = true
                        }
                        mRv?.adapter = mAdapter
                        mTopMenuView?.setAllPlayVisible(View.VISIBLE)
                        // Requests the first page of "songs" charts; isRefresh true lets the
                        // request run whatever next holds.
                        getData(mItem, "songs", true)
                    }
                    // City charts are loaded as batches of known playlist ids rather than offset
                    // pages, starting from page key "0".
                    CITY_CHARTS -> {
                        mAdapter = AppleMusicPlaylistItemAdapter(mContext, mRv).apply {
                            isViewAllMode = true
                        }
                        mAdapter?.mIsRank = true
                        mRv?.adapter = mAdapter
                        // Must be set before getPlaylistsInfo, because getPlaylistIds reads "0" to
                        // choose the first batch and returns no ids if next is null.
                        mItem.next = "0"
                        getPlaylistsInfo(mItem, true)
                    }
                    // Same flow as CITY_CHARTS, but getPlaylistIds uses the DAILY batches.
                    DAILY -> {
                        mAdapter = AppleMusicPlaylistItemAdapter(mContext, mRv).apply {
                            isViewAllMode = true
                        }
                        mAdapter?.mIsRank = true
                        mRv?.adapter = mAdapter
                        mItem.next = "0"
                        getPlaylistsInfo(mItem, true)
                    }
                    // Albums are offset-paged through getData and are not marked as ranked.
                    ALBUMS -> {
                        mAdapter = AppleMusicAlbumListItemAdapter(mContext, mRv).apply {
                            isViewAllMode = true
                        }
                        mRv?.adapter = mAdapter
                        getData(mItem, "albums", true)
                    }
                    // Chart playlists use the same adapter type as the id-paged modes but are
                    // offset-paged through getData with the "playlists" type.
                    PLAYLIST -> {
                        mAdapter = AppleMusicPlaylistItemAdapter(mContext, mRv).apply {
                            isViewAllMode = true
                        }
                        mRv?.adapter = mAdapter
                        getData(mItem, "playlists", true)
                    }
                }
            }
        }
    }

    /**
     * Loads the next page for the shown mode with isRefresh false, so each loader runs only while
     * item.next is non-null.
     */
    override fun onRequestMore(item: ModeItem?) {
        item?.let { mItem ->
            mItem.id?.let { id ->
                when (id) {
                    // Songs, albums and playlists follow the server-supplied next value stored by
                    // getData.
                    SONGS -> getData(mItem, "songs", false)
                    // City charts and daily charts follow the page keys that getPlaylistIds
                    // advances.
                    CITY_CHARTS -> getPlaylistsInfo(mItem, false)
                    DAILY -> getPlaylistsInfo(mItem, false)
                    ALBUMS -> getData(mItem, "albums", false)
                    PLAYLIST -> getData(mItem, "playlists", false)
                }
            }
        }
    }

    /**
     * Loads one page of chart results of the given type and appends it to the adapter.
     */
    private fun getData(item: ModeItem?, types: String, isRefresh: Boolean) {
        // A refresh always runs; a load-more runs only while next is non-null, so once the last
        // page sets next to null, further scroll requests do nothing.
        if (item != null && ((!isRefresh && item.next != null) || isRefresh)) {

            // Disposing the previous subscription keeps a late response from an earlier request or
            // tab from writing into the adapter that has just been installed.
            getDataObservable?.dispose()
            val client = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            // Header map and storefront are read fresh for each page, so a storefront change takes
            // effect on the next request.
            val headerMap: HashMap<String, String> = Utils.getAppleMusicHeaderMap(false)
            val storefront: String = SharedPrefManager.getStorefront()

            // Switches the list into its loading state; setCompleteListView or setEmptyView ends
            // it in the callbacks.
            setRequestListView()
            // getOffset derives the paging offset from the item; the result is passed by name as
            // the offset argument.
            val offset: Int = getOffset(item)

            // types picks the chart kind ("songs", "albums" or "playlists") and should match the
            // adapter installed for the mode.
            val call = client.requestChartInfo(headerMap, storefront, types, offset = offset)
            // The request runs on the IO scheduler and its callbacks run on the main thread, where
            // the adapter and views may be touched.
            val observable = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            // The first lambda handles a successful response and the second handles failure; only
            // the first changes item.next.
            getDataObservable = Utils.httpCodeSubscribe(observable, mContext, {
                if (it.results != null) {
                    // Only the first entry of results.songs is used; it carries both the rows and
                    // the next cursor.
                    if (it.results?.songs != null && (it.results?.songs?.size ?: 0) > 0) {
                        // Stores the server's cursor for onRequestMore; a null value here ends
                        // paging for this mode.
                        item.next = it.results?.songs?.get(0)?.next
                        // The first page wraps the response in a new TRACK-type item; later pages
                        // append rows to the existing list, so earlier rows keep their positions.
                        if (mAdapter?.mItem == null) {
                            val mItem = AppleMusicModeItem().apply {
                                modeType = AppleMusicModeItem.TYPE.TRACK
                                songs = it.results?.songs?.get(0)
                            }
                            mAdapter?.mItem = mItem
                        } else {
                            // Appends to the same data list the adapter already holds instead of
                            // replacing the item.
                            mAdapter?.mItem?.songs?.data?.addAll(it.results?.songs?.get(0)?.data!!)
                        }
                    }

                    // Handled the same way as songs; if a response carried several kinds, each
                    // block would set item.next, and the last non-empty one would decide it.
                    if (it.results?.albums != null && (it.results?.albums?.size ?: 0) > 0) {
                        item.next = it.results?.albums?.get(0)?.next
                        if (mAdapter?.mItem == null) {
                            val mItem = AppleMusicModeItem().apply {
                                modeType = AppleMusicModeItem.TYPE.ALBUM
                                albums = it.results?.albums?.get(0)
                            }
                            mAdapter?.mItem = mItem
                        } else {
                            mAdapter?.mItem?.albums?.data?.addAll(it.results?.albums?.get(0)?.data!!)
                        }
                    }

                    // The playlist block runs last, so its next wins whenever playlists are
                    // present.
                    if (it.results?.playlists != null && (it.results?.playlists?.size ?: 0) > 0) {
                        item.next = it.results?.playlists?.get(0)?.next
                        if (mAdapter?.mItem == null) {
                            val mItem = AppleMusicModeItem().apply {
                                modeType = AppleMusicModeItem.TYPE.PLAYLIST
                                playlists = it.results?.playlists?.get(0)
                            }
                            mAdapter?.mItem = mItem
                        } else {
                            mAdapter?.mItem?.playlists?.data?.addAll(it.results?.playlists?.get(0)?.data!!)
                        }
                    }
                    // Runs whenever results is non-null, even when every block was skipped.
                    mAdapter?.notifyDataSetChanged()
                }

                // Ends the loading state only when results were present or absent, not when the
                // request failed; failure goes to setEmptyView.
                setCompleteListView()
                // When mAdapter is null, itemCount == 0 compares null with 0, which is false, so
                // the empty text stays hidden.
                mTvEmpty?.visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE

            }, {
                // Any failure reported by httpCodeSubscribe shows the empty view; item.next keeps
                // its old value for this loader.
                setEmptyView()
            })
        }
    }

    /**
     * Loads one batch of playlists by id for CITY_CHARTS or DAILY and adds it to the adapter.
     */
    private fun getPlaylistsInfo(
        item: ModeItem?,
        isRefresh: Boolean
        ) {

        // Same guard as getData; after getPlaylistIds sets next to null on the last batch,
        // onRequestMore stops calling the server.
        if (item != null && ((!isRefresh && item.next != null) || isRefresh)) {

            getDataObservable?.dispose()
            val client = AppleMusicServiceGenerator.createService(AppleMusicAPI.ClientRx::class.java)
            val headerMap: HashMap<String, String> = Utils.getAppleMusicHeaderMap(false)
            val storefront: String = SharedPrefManager.getStorefront()

            setRequestListView()
            // getPlaylistIds advances item.next at this point, before the response arrives, so the
            // cursor has already moved to the following batch even if this request fails.
            val ids: String = getPlaylistIds(item)
            // All ids of the batch go in one request, joined in the single comma-led string built
            // by getPlaylistIds.
            val call = client.requestMultiPlaylistInfo(headerMap, storefront, ids)
            val observable = call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            getDataObservable = Utils.httpCodeSubscribe(observable, mContext, {
                // Here the playlists arrive directly in data, not under results as in getData.
                if (it.data != null) {
                    if (it.data!!.size > 0) {
                        // The first batch is wrapped into a new PLAYLIST-type item; later batches
                        // append to its playlists.data.
                        if (mAdapter?.mItem == null) {
                            val mPlaylists = AppleMusicDataResponse().apply {
                                data = it.data
                            }
                            val mItem = AppleMusicModeItem().apply {
                                modeType = AppleMusicModeItem.TYPE.PLAYLIST
                                playlists = mPlaylists
                            }
                            mAdapter?.mItem = mItem
                        } else {
                            // Appending keeps the batches in request order, which is the order in
                            // which getPlaylistIds hands them out.
                            mAdapter?.mItem?.playlists?.data?.addAll(it.data!!)
                        }
                    }
                    // Runs whenever data is non-null, including an empty list.
                    mAdapter?.notifyDataSetChanged()
                }

                setCompleteListView()
                // Same empty-text rule as getData: shown only for a non-null adapter with no
                // items.
                mTvEmpty?.visibility = if (mAdapter?.itemCount == 0) View.VISIBLE else View.GONE

            }, {
                setEmptyView()
            })
        }
    }

    /**
     * Returns the comma-prefixed playlist ids of the current page and advances item.next
     * to the following page (null after the last one).
     */
    private fun getPlaylistIds(
        item: ModeItem?
    ): String {
        // Stays empty when the mode is neither CITY_CHARTS nor DAILY, or when next is null or not
        // one of the listed keys; in those cases item.next is left unchanged.
        var id = ""

        // Each call hands out one fixed batch and moves next to the following key, so calls must
        // happen in order, starting from "0".
        item?.id?.let { mId ->
            if (mId == CITY_CHARTS) {
                // City charts have four batches: "0" to "2" hold 30 ids each and "3" holds 16, so
                // the full walk "0"→"1"→"2"→"3"→null requests 106 playlists.
                item.next?.let { next ->
                    when (next) {
                        "0" -> {
                            id = ",pl.d6f003a501da4b3c9d33b0c7b8cfa0ae" +
                                    ",pl.b4a7b0c2558941f68b329cde7774139a" +
                                    ",pl.a88b5c26caea48a59484370b6f79c9df" +
                                    ",pl.a42d6fd3917f4445b18468109d27f201" +
                                    ",pl.b3b5a187ce4448f1b9143185c59d7609" +
                                    ",pl.b575f5d5635a4c64982a658f8ae5ec2a" +
                                    ",pl.1b1c79dc0a0f4ce2a15860d358d03f68" +
                                    ",pl.f083772167b24f5a9d691e3c3e16f968" +
                                    ",pl.ea546ec49995444790e54096673b8dce" +
                                    ",pl.2227df646d5d4c53808310928a8d503a" +
                                    ",pl.0f2ba910f3a64209933184678f99d6cd" +
                                    ",pl.3ca6b5a302c44ee0b67b7a18bd914686" +
                                    ",pl.cd75d00c00f246bc8365ae7f9ffcf7b9" +
                                    ",pl.8446e04ee80c4ff79f3631bfd9d5c405" +
                                    ",pl.07ee0d128ca94d1986b3f753003db642" +
                                    ",pl.be8b4f257fb14ec7953253c2d1cfda1a" +
                                    ",pl.e263fe03552d4eb4aa790195b4bf95a5" +
                                    ",pl.59fb2f733b5f4312821f8d7d83f934e1" +
                                    ",pl.d6db0bf788df4d1c9b6059800769b473" +
                                    ",pl.85439c5739b547c6a805a0aede6a7865" +
                                    ",pl.d77516976c03485186561deba65ef931" +
                                    ",pl.184d7987ce334147bfd1511c050c1a23" +
                                    ",pl.85acf920ec884b50a29adc22439d75ea" +
                                    ",pl.da9bcdcf4bbf46b09307106ed0b053a2" +
                                    ",pl.13bb08c8ebe54a57ba58a111aa933825" +
                                    ",pl.5651c46f467049928c40ce5962628882" +
                                    ",pl.981d528988a7403584d17c324d38a554" +
                                    ",pl.2c8d727a51474f14b10ca3753354a4c9" +
                                    ",pl.fef64d04d26546139db3ec04442f8166" +
                                    ",pl.e9d4d8feae3e45889e0992b305d369a0"
                            // Moves the cursor so that the next onRequestMore asks for batch "1".
                            item.next = "1"
                        }
                        "1" -> {
                            id = ",pl.1dda1db8daa3413a9b413c1705c51c86" +
                                    ",pl.cbd8f3e414434fe4a1992536cdcb6560" +
                                    ",pl.799ecd771f3944df818876a9681f5548" +
                                    ",pl.8f35027eb4f5434691799f18390d885f" +
                                    ",pl.c5d2d35139864f51b851191ffa460171" +
                                    ",pl.8efc1650d4a841f8808a522b47893f07" +
                                    ",pl.279924c10b4d47a9babe425ee0aa01ca" +
                                    ",pl.e2591c23323141f58e673da15145b2b7" +
                                    ",pl.d2995c79b8d14649ab0f96b877e18b34" +
                                    ",pl.56a5fa31251646a4bc63d6ddf5796b81" +
                                    ",pl.08430981d3064b7e814d7939d7ae37dc" +
                                    ",pl.bea9262a64c24cfb9017157a04c45e3d" +
                                    ",pl.c03b2a96081545ec91c96afcc65ea947" +
                                    ",pl.e14841f3daf24aafb292466ad010eba9" +
                                    ",pl.5b45c8decd4c4c40b40239136fe5b9ff" +
                                    ",pl.c8bd5ed3bf8e4ffc9acc4b7d2512a206" +
                                    ",pl.d2c36a139cb2434caf238d3610743a38" +
                                    ",pl.1f48d456fa8746b8b52a7cb276f2a166" +
                                    ",pl.d083a9d82deb4057b7e4be20921f7e0a" +
                                    ",pl.7e6336e0dc274436a4403699c39ecea8" +
                                    ",pl.1b99e63d957149acbf0989700687514d" +
                                    ",pl.93a6b48743a64f199a6bc27fc4045d97" +
                                    ",pl.66938025d1cf488093eeaee2b93b888b" +
                                    ",pl.747fb128283b4ad89c59b369ee26bb61" +
                                    ",pl.f716bbb2513545b4863434013f887471" +
                                    ",pl.cc32def4ec1349e8ba011c9c357d40ed" +
                                    ",pl.c944f9c7105e466bae3bb0281519b4c6" +
                                    ",pl.d16da78e112c47b687aafae89d1b7639" +
                                    ",pl.d50f89dc1bbe47eba03caec1fe6280db" +
                                    ",pl.9a8d6f52883f462a92c0503be3fbedb8"
                            // Moves the cursor to batch "2".
                            item.next = "2"
                        }
                        "2" -> {
                            id = ",pl.cc2b9134a7a94b1e84a5db59b70efc81" +
                                    ",pl.673eda3261c74d4dbaa61689203b0a2f" +
                                    ",pl.5d2984c17afd43bdae1abc3b07ee18f9" +
                                    ",pl.7a4de42a661b41438c0d3e5708307952" +
                                    ",pl.ae25864d6c0b4da398b1d5368479e9c1" +
                                    ",pl.9dac7c2d37d846f0a1c60cb3b9c3707b" +
                                    ",pl.9d34e8222dd34766804d5b3e4f329f04" +
                                    ",pl.c16207854c324cd1822c2632215c1fb3" +
                                    ",pl.3e312e7513c74051a3f0e1292c7b3e6c" +
                                    ",pl.e3cdac4d93b64b1091d6ea1185f738e5" +
                                    ",pl.455f8119fe00400f836090daccc5c06c" +
                                    ",pl.db537759ae3341eaa600bc5482209f7c" +
                                    ",pl.6c442d057f374a16bd8afa917058382c" +
                                    ",pl.235f817dd6a045d9b7baceabe0bd2b2a" +
                                    ",pl.f22dff1bc62742a3b27a365c67d78657" +
                                    ",pl.5d6f621aee9b420887ee2c5cdf0bbbeb" +
                                    ",pl.b5362aadc3954d57881a06ae5f96b79c" +
                                    ",pl.3f22ec9c90ce447d87c61762c9876726" +
                                    ",pl.92644cd959c34639be5c6819d2897c80" +
                                    ",pl.ab3e1b83c13744aa958ba2b334ba0e6d" +
                                    ",pl.78cb14d465ce4ca8a468a587a63ccf07" +
                                    ",pl.9ae13a633c7e419096f13cfb717e42d4" +
                                    ",pl.b3130356e03a45d095db834a0cf899cd" +
                                    ",pl.16fd373e7ff04847bf7ed879ef463b63" +
                                    ",pl.6d0ecb499dd240fa932efc853c126c09" +
                                    ",pl.049471cc71774ed194b15c09ae808415" +
                                    ",pl.d27acd4d4be440a1a2a5de5893765aa7" +
                                    ",pl.0ce5636dbc5b44f3a0a2c263d4c9721b" +
                                    ",pl.5f853ea66be94055a9d03637c1675a01" +
                                    ",pl.00fc149058624fb5b3cb83433591902c"
                            // Moves the cursor to batch "3", the last city batch.
                            item.next = "3"
                        }
                        "3" -> {
                            id = ",pl.380fee33e8384482b74335bb9cbac622" +
                                    ",pl.52435088aff245edad88f5b5cf0fc47b" +
                                    ",pl.cca40e56028b4690bcb225196676947f" +
                                    ",pl.c85aa505878843e0be395439e1e62e85" +
                                    ",pl.930e46fa2cd149f2bbe09f8b8966c149" +
                                    ",pl.4cc86bb8172b45f4a2f4aec473176320" +
                                    ",pl.3a862f5540f44d6baa96db6b2888c751" +
                                    ",pl.370b1f4caa54400cbbb36e0585f10565" +
                                    ",pl.8b96d5abac044af08b112b785dd7f8d0" +
                                    ",pl.b00965bf8c6c4be8b4721e9293e8ceab" +
                                    ",pl.14144d2c98604927ac05f222f8bafeb1" +
                                    ",pl.4c17ccf006634d67b09aaac56f22d200" +
                                    ",pl.bc9c90efdedf46e1ac08556016a7b241" +
                                    ",pl.35b707db95154ba08be6bcb68772d213" +
                                    ",pl.9e0ca1fb120f43489de15c99e8a93115" +
                                    ",pl.5c4bce317a8c4483a12c62bff03c3ba0"
                            // Null marks the end, so the guard in getPlaylistsInfo blocks any
                            // further load-more for this mode.
                            item.next = null
                        }
                    }
                }
            }
            else if (mId == DAILY) {
                // Daily charts have five batches: "0" to "3" hold 25 ids each and "4" holds 16,
                // giving 116 playlists in total.
                item.next?.let { next ->
                    when (next) {
                        "0" -> {
                            id = ",pl.d3d10c32fbc540b38e266367dc8cb00c" +
                                    ",pl.606afcbb70264d2eb2b51d8dbcfa6a12" +
                                    ",pl.d25f5d1181894928af76c85c967f8f31" +
                                    ",pl.c2273b7e89b44121b3093f67228918e7" +
                                    ",pl.79bac9045a2540e0b195e983df8ba569" +
                                    ",pl.df3f10ca27b1479087de2cd3f9f6716b" +
                                    ",pl.18be1cf04dfd4ffb9b6b0453e8fae8f1" +
                                    ",pl.043a2c9876114d95a4659988497567be" +
                                    ",pl.0d656d7feae64198bc5fb1b02786ed75" +
                                    ",pl.6e8cfd81d51042648fa36c9df5236b8d" +
                                    ",pl.c10a2c113db14685a0b09fa5834d8e8b" +
                                    ",pl.728bd30a9247487c80a483f4168a9dcd" +
                                    ",pl.48bbe91b5d944b0aa7b1e90a3889b6a7" +
                                    ",pl.cca0d50798424e4e871820a03719e841" +
                                    ",pl.7ae8594e422f44658e58212d876d9323" +
                                    ",pl.42abb2144d594137a8fb4d37a9f35b42" +
                                    ",pl.f34430d010a843128337927bba98048b" +
                                    ",pl.ccc31c81303c405baddaaf0f5328b7f3" +
                                    ",pl.02a8276fa4ca40b19ac248fda4725fbb" +
                                    ",pl.13743dcd86174ea5b4cb6b2534637e23" +
                                    ",pl.50c1747c37404a9aa07acc39316f6873" +
                                    ",pl.cefe84f7916b4cae8b21b0a78e948380" +
                                    ",pl.c6d8b5dcf6814168a4b0262628d3a317" +
                                    ",pl.b0cc7d688aa94588a640412c9686bf1b" +
                                    ",pl.cfcd547b034d47648a16fb8e2df0623f"
                            // Each daily key advances by one in the same way until "4".
                            item.next = "1"
                        }
                        "1" -> {
                            id = ",pl.73bb3593281444fb8ab21d58ccab4600" +
                                    ",pl.11ac7cc7d09741c5822e8c66e5c7edbb" +
                                    ",pl.d4b2fe66a810440186c27434fa71072a" +
                                    ",pl.040cf0b4c7e9467eb9eed2d33e7a29d6" +
                                    ",pl.9d9ee12c7734402ab5ab0dc81911822c" +
                                    ",pl.917f294713a34cdeb46e67ad2a137067" +
                                    ",pl.c5a087a907dc44dfbbbd2f471f16a467" +
                                    ",pl.81015bbbefdd46758b2c8c7065f0863e" +
                                    ",pl.fde851dc95ce4ffbb74028dfd254ced5" +
                                    ",pl.d116fa6286734b74acff3d38a740fe0d" +
                                    ",pl.7771c20fc0354f64a723ae9c11a4d5f5" +
                                    ",pl.a5ae21745d1d45edacb68971746d31ae" +
                                    ",pl.e447d9ba54254130a76143bf6fdfa65c" +
                                    ",pl.d08496850bc840a4874e877177a69f9f" +
                                    ",pl.68e6ad675521400487ea78463b39899d" +
                                    ",pl.deec8b036583481782c40a2a05554b0b" +
                                    ",pl.41b0d399afea495699dbc7660994a96c" +
                                    ",pl.a0b3d0b9a2764646b59ccacdf82e3544" +
                                    ",pl.9a175d1e9b1e4c81bfa7c63f28c1a79e" +
                                    ",pl.054734b06c7742a985805f45a283bcb4" +
                                    ",pl.bee910bc105b43c28eed7d20e4e09a8c" +
                                    ",pl.1e2c1286034c49b78139d2b4ff499a94" +
                                    ",pl.acea41a017664a8ebcd5aa1622aecc88" +
                                    ",pl.62e12ecd522d47858321846adcaac43d" +
                                    ",pl.78f1974e882d4952b26ebfb8e017c933"
                            item.next = "2"
                        }
                        "2" -> {
                            id = ",pl.0f15f3a8ba014979b9fdd7a0ef906dca" +
                                    ",pl.b14c0257c1744d2686f88d05ab1efb4c" +
                                    ",pl.7235b4236ee241f083f8026d372cc2d8" +
                                    ",pl.ac455234996b468b9f58e573752ab05c" +
                                    ",pl.ec6d493f976349dfb0cba8f6c2f7e937" +
                                    ",pl.7f35cffa10b54b91aab128ccc547f6ef" +
                                    ",pl.cee165c3a51e466481bde5de75d6dee3" +
                                    ",pl.c0e98d2423e54c39b3df955c24df3cc5" +
                                    ",pl.2b7e089dc9ef4dd7a18429df9c6e26a3" +
                                    ",pl.3b47111ed6b7461eae67fadf895d56db" +
                                    ",pl.0c9765e5330048af96c2336fa7bc3525" +
                                    ",pl.737e067787df485a8062e2c4927d94db" +
                                    ",pl.5adf310412994d9483918fcd8e091fc5" +
                                    ",pl.27d3c4d63b0e41f29f79c98bb5a090e1" +
                                    ",pl.0b36ea82865d4adeb9d1d62207aab172" +
                                    ",pl.5318aa72adb84bcfac803ecaf6156325" +
                                    ",pl.42b3fe9c75a947ab84a80019e7bcd704" +
                                    ",pl.5ac047a9ada144aebb9b2f16f5bc8c1d" +
                                    ",pl.838a4daba8924c42969ca7162fdc74da" +
                                    ",pl.e96de57d836e42dca30f7da24c64bbea" +
                                    ",pl.2f85377267d74a13be02a53882a5b488" +
                                    ",pl.28e8a715012b4ed9b9527100da1e3474" +
                                    ",pl.a165defeeccb4b17a59bb5c85637b9b7" +
                                    ",pl.06ab782ba2324ae49317d6bde84eef56" +
                                    ",pl.5e6efed969354b378770c2ea6f2fed6b"
                            item.next = "3"
                        }
                        "3" -> {
                            id = ",pl.71c450d15a9e4440ac5d24c174958225" +
                                    ",pl.9032e70a644e442688f120a829c636cd" +
                                    ",pl.26fb1998d54a4b3192be548529a97f8e" +
                                    ",pl.d8742df90f43402ba5e708eefd6d949a" +
                                    ",pl.2249e0cc6edb46f4ae64de2c937a4f41" +
                                    ",pl.cd4a09b0acde49cda246819d9421b26b" +
                                    ",pl.2fc68f6d68004ae993dadfe99de83877" +
                                    ",pl.05a67957c3974729aac67c01247e55b6" +
                                    ",pl.d4ca5698caf04a9f873861c3659aeeca" +
                                    ",pl.9d5ee7c72f804dbab97163616c7a8399" +
                                    ",pl.30fbe54afbf846edabdbe00e90095d04" +
                                    ",pl.0843e61953c1430287162e5a36dff52b" +
                                    ",pl.569a0034bcc64db68bb13afa8171a687" +
                                    ",pl.b9eb00f9d195440e8b0bdf19b8db7f34" +
                                    ",pl.8c91cbb0ef4e48308dbbba4238135eaf" +
                                    ",pl.5437c1490ac74e9e9505fc7d1f201655" +
                                    ",pl.e4dcd4663130419bb03b80216dee9f57" +
                                    ",pl.0c6bea611ad54c79b854299bc515a5a6" +
                                    ",pl.a5365fa3b6ec4a34994339ca100801ae" +
                                    ",pl.4d763fa1cf15433b9994a14be6a46164" +
                                    ",pl.2e50996a5bf44ab78cbb5c34b1992701" +
                                    ",pl.e7374de32aec446c92136234d5bcae2f" +
                                    ",pl.447bd05172824b89bd745628f7f54c18" +
                                    ",pl.cd9b6c35086b43b193ecc3d32882a41e" +
                                    ",pl.be7b2d63abaf4d25918ef41187f88be4"
                            item.next = "4"
                        }
                        "4" -> {
                            id = ",pl.046c3e297666475aa84c12159a954596" +
                                    ",pl.5876877c387b4ffb8860ac3ea2c244c3" +
                                    ",pl.bb1f5218a0f04de3877c4f9ccd63d260" +
                                    ",pl.741ff34016704547853b953ec5181d83" +
                                    ",pl.ea75568dc0524a479b818d551a7b3c35" +
                                    ",pl.c509137d97214632a087129ece060a3d" +
                                    ",pl.f1495be1a9774341ab8a1eceb7011579" +
                                    ",pl.f3e0d6ef238542609572c18b0de1513b" +
                                    ",pl.f783d8aec4df401583434a2454adbc3d" +
                                    ",pl.b9e553253ed24c2a829c9c08209e5f67" +
                                    ",pl.815f78effb3844909a8259d759ecbddb" +
                                    ",pl.7b5e51f09aee4733958e23ea97dda459" +
                                    ",pl.90ad69a600ed4d10b00d158eea68cad7" +
                                    ",pl.617da0e0bbb74461b607cad435b1e941" +
                                    ",pl.550110ec6feb4ae0aff364bcde6d1372" +
                                    ",pl.ad37160bb16c4c70a1d83d3670e96c1a"
                            // Ends daily paging, as the last city batch does.
                            item.next = null
                        }
                    }
                }
            }
        }

        // The string begins with a comma, for example ",pl.x,pl.y", and is passed to
        // requestMultiPlaylistInfo unchanged.
        return id
    }

    /**
     * All-play is handled only for SONGS, the only mode that shows the control; for other modes
     * this method does nothing.
     */
    override fun onAllPlay(item: ModeItem?, shuffle: Int) {
        item?.let { mItem ->
            mItem.id?.let { id ->
                when (id) {
                    // Plays the rows loaded so far, which includes every page appended by getData,
                    // not just the first.
                    SONGS -> {
                        // The data list, the value 15 and the shuffle flag are passed to
                        // Utils.sendTrackPlay unchanged; nothing is sent if no item or rows are
                        // loaded yet.
                        mAdapter?.mItem?.songs?.data?.let { data ->
                            Utils.sendTrackPlay(mContext, data, 15, shuffle)
                        }
                    }
                }
            }
        }
    }
}
