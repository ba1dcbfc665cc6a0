/*
 * Shows a star rating for one Apple Music album, artist, playlist, track or library item, and
 * syncs that rating to the Rose member service. setInfo must run first: it takes the item at a
 * position, keeps its id, type and count, and for library playlists asks the server for stars on a
 * matching Rose playlist. A logged-in tap advances the count, then recentCheck looks up the server
 * entry and calls either roseSetRatingInfo (entry found) or createRating (none found), which end
 * in setRating or setCreate. All these requests share mNetworkRequesting, which makes onClick
 * ignore taps while it is set.
 */
package com.renmeren.roseapplemusic.ui.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.common.ClickTimeCheckManager
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.RoseMemberAlbumItem
import com.renmeren.roseapplemusic.data.RoseMemberArtistItem
import com.renmeren.roseapplemusic.data.RoseMemberPlayListItem
import com.renmeren.roseapplemusic.data.RoseMemberPlayListResponse
import com.renmeren.roseapplemusic.data.RoseMemberRatingData
import com.renmeren.roseapplemusic.data.RoseMemberRatingInfo
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckResponseData
import com.renmeren.roseapplemusic.data.RoseMemberRecntCheckItem
import com.renmeren.roseapplemusic.data.RoseMemberTrackItem
import com.renmeren.roseapplemusic.data.RoseRealTypeInfo
import com.renmeren.roseapplemusic.data.RoseResponseState
import com.renmeren.roseapplemusic.network.AppleMusicAPI
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.utils.Utils
import retrofit2.Response

/**
 * Implements View.OnClickListener for the star image only; the nested OnClickListener below is a
 * separate interface, and inside this class the plain name refers to the nested one, which is why
 * mListener has that type.
 */
class CusFavoriteView : RelativeLayout, View.OnClickListener {
    val TAG = "CusFavoriteView"
    private lateinit var mIvFav: ImageView
    private var mListener: OnClickListener? = null
    /**
     * onClick drops a tap whenever checkTime returns true; the manager is built with 1000.
     */
    private val mClickTimeCheck = ClickTimeCheckManager(1000)
    /**
     * Set while a Rose member request started here is pending. recentCheck and the library
     * playlist path set it directly, so the progress bar stays hidden; setCreate and setRating go
     * through setNetworkRequesting, which also shows the bar.
     */
    private var mNetworkRequesting = false
    private var mPbLoading: ProgressBar? = null
    /**
     * Client key sent in every lookup; PLAYLIST and LIBRARY ids are stored through toString().
     */
    private var mId: String? = null
    private var mContext: Context? = null
    private var mType: AppleMusicModeItem.TYPE? = null
    /**
     * Used only when mType is LIBRARY, to choose between the album and playlist branches; any
     * other value gives an empty path in recentCheck and no request in createRating or
     * roseSetRatingInfo.
     */
    private var mLibraryType: String? = null
    /**
     * A tap keeps it in 0..3, but setInfo copies data.favCnt and getRosePlaylist copies info.star
     * without any range check.
     */
    private var mFavCnt = 0

    /**
     * setInfo fills only the slot that matches mType and never clears the others, so a reused view
     * may keep older items here; every branch reads only the slot for the current mType.
     */
    private var mTrackItem: AppleMusicData? = null
    private var mAlbumItem: AppleMusicData? = null
    private var mArtistItem: AppleMusicData? = null
    private var mPlaylistItem: AppleMusicData? = null
    private var mLibraryItem: AppleMusicData? = null

    interface OnClickListener {
        fun onFavChange()
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    /**
     * mIvFav is lateinit, so this must run in every constructor before setInfo or setFavCntImg
     * touches it. The layout is attached to this view, so findViewById searches the inflated
     * children.
     */
    private fun init(pContext: Context) {
        mContext = pContext
        LayoutInflater.from(pContext).inflate(R.layout.cus_favorite_view, this, true)
        mIvFav = findViewById(R.id.iv_fav)
        mIvFav.setOnClickListener(this)
    }

    fun setListener(listener: OnClickListener) {
        mListener = listener
    }

    override fun onClick(v: View?) {
        // Ignores taps from other views and all taps while a request is still pending.
        if (v?.id == R.id.iv_fav && !mNetworkRequesting) {
            if (mClickTimeCheck.checkTime()) return
            // A logged-out user gets a toast and the count stays as it was.
            if (RoseWareSharedProvider.isLoginState(mContext)) {
                // Star count cycles 0 -> 1 -> 2 -> 3 -> 0
                if (mFavCnt < 3) {
                    mFavCnt++
                } else {
                    mFavCnt = 0
                }
                // The image changes before any request is sent, and neither onFail handler in this
                // class restores the old count.
                setFavCntImg(mFavCnt)
                // Example: at 3 a tap gives 0, so recentCheck(0, false) runs and
                // setAppleMusicFavInfo(false) sends nothing.
                recentCheck(mFavCnt, mFavCnt > 0)
                // Only a positive count adds the item to Apple Music favorites; going back to 0
                // removes nothing there.
                setAppleMusicFavInfo(mFavCnt > 0)
            } else {
                Utils.showToast(mContext, R.string.rose_logout_function_not_support)
            }

        }
    }

    /**
     * Reads the entry at position from the list that matches modeType. List.get throws when
     * position is out of range; a null list skips the branch, and the image is redrawn with
     * whatever mFavCnt already held. pbLoading is the bar that setNetworkRequesting shows and
     * hides.
     */
    fun setInfo(item: AppleMusicModeItem, pbLoading: ProgressBar, position: Int) {
        mType = item.modeType
        mPbLoading = pbLoading

        when (mType) {
            AppleMusicModeItem.TYPE.ALBUM -> {
                item.albums?.data?.get(position)?.let { data ->
                    mAlbumItem = data
                    mId = data.id
                    mFavCnt = data.favCnt
                    // Collection types send right focus to rv_list; tracks set 0 instead.
                    mIvFav.nextFocusRightId = R.id.rv_list
                }
            }
            AppleMusicModeItem.TYPE.ARTIST -> {
                item.artists?.data?.get(position)?.let { data ->
                    mArtistItem = data
                    mId = data.id
                    mFavCnt = data.favCnt
                    mIvFav.nextFocusRightId = R.id.rv_list
                }
            }
            AppleMusicModeItem.TYPE.PLAYLIST -> {
                item.playlists?.data?.get(position)?.let { data ->
                    mPlaylistItem = data
                    mId = data.id.toString()
                    mFavCnt = data.favCnt
                    mIvFav.nextFocusRightId = R.id.rv_list
                }
            }
            AppleMusicModeItem.TYPE.TRACK, AppleMusicModeItem.TYPE.ALBUM_TRACK -> {
                item.songs?.data?.get(position)?.let { data ->
                    mTrackItem = data
                    mId = data.id
                    mFavCnt = data.favCnt
                    mIvFav.nextFocusRightId = 0
                }
            }
            AppleMusicModeItem.TYPE.LIBRARY -> {
                item.librarys?.data?.get(position)?.let { data ->
                    mLibraryItem = data
                    mLibraryType = data.type
                    mId = data.id.toString()
                    mFavCnt = data.favCnt
                    mIvFav.nextFocusRightId = R.id.rv_list
                    // For library playlists the count from data.favCnt is drawn first by the line
                    // at the end of this method. The asynchronous Rose playlist lookup may replace
                    // it later.
                    if (data.type == AppleMusicAPI.LIBRARY_PLAYLISTS) {
                        getRosePlaylist()
                    }
                }
            }
            else -> {

            }
        }
        setFavCntImg(mFavCnt)
    }

    /**
     * Builds a lookup with a single item keyed by mId, using a path for the type: album, artist,
     * playlist or track. A response with an id means an entry already exists and gets updated; a
     * missing body or id leads to createRating.
     */
    private fun recentCheck(star: Int?, isFavorite: Boolean) {
        var path = ""
        val item = RoseMemberRecntCheckItem()
        item.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        item.clientKey = mId

        val data = RoseMemberRecentCheckData()
        when (mType) {
            AppleMusicModeItem.TYPE.ALBUM -> {
                path = "album"
                data.album = item
            }
            AppleMusicModeItem.TYPE.ARTIST -> {
                path = "artist"
                data.artist = item
            }
            AppleMusicModeItem.TYPE.PLAYLIST -> {
                path = "playlist"
                data.playlist = item
            }
            AppleMusicModeItem.TYPE.TRACK, AppleMusicModeItem.TYPE.ALBUM_TRACK -> {
                path = "track"
                // Tracks go in a one-element list; every other type fills a single field.
                data.tracks = arrayListOf(item)
            }
            AppleMusicModeItem.TYPE.LIBRARY -> {
                when(mLibraryType) {
                    AppleMusicAPI.LIBRARY_ALBUMS -> {
                        path = "album"
                        data.album = item
                    }
                    AppleMusicAPI.LIBRARY_PLAYLISTS -> {
                        path = "playlist"
                        data.playlist = item
                        // isRose matches the query that getRosePlaylist sends, so the lookup finds
                        // the Rose playlist that the sync broadcast creates.
                        item.isRose = true
                    }
                }
            }
            else -> {

            }
        }

        // Success clears this flag; a follow-up setCreate or setRating sets it again until it
        // finishes.
        mNetworkRequesting = true
        // mContext is assigned in init, so the !! relies on the view having been built through a
        // constructor.
        RoseMemberCall.getRecentCheck(mContext!!, path, data, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                mNetworkRequesting = false
                // A null response, null body or missing id all end in the else branch below.
                val resData = networkResponse?.body() as RoseMemberRecentCheckResponseData?
                val resId = resData?.id
                if (resData != null && resId != null) {
                    when (mType) {
                        AppleMusicModeItem.TYPE.ALBUM -> {
                            val artUrl = Utils.getAppleMusicArt(mAlbumItem, 750)
                            // The album thumbnail is sent only when the server has none and a
                            // non-empty art URL can be built; the rating update then runs
                            // regardless.
                            if (resData.thumbnailUrl.isNullOrEmpty() && artUrl.isNotEmpty()) {
                                RoseMemberCall.updateAlbumThumbnail(mContext!!, resId, artUrl)
                            }
                            roseSetRatingInfo(resId, star, isFavorite)
                        }
                        AppleMusicModeItem.TYPE.ARTIST -> {
                            // A changed artist image needs a new rating entry
                            val artUrl = Utils.getAppleMusicArt(mArtistItem, 750)
                            if (artUrl.isNotEmpty() && artUrl != resData.thumbnail) {
                                createRating(star, isFavorite)
                            } else {
                                // Example: when the art URL is empty or matches the stored
                                // thumbnail, the existing entry id is kept and only its rating
                                // changes.
                                roseSetRatingInfo(resId, star, isFavorite)
                            }
                        }
                        AppleMusicModeItem.TYPE.LIBRARY -> {
                            if (mLibraryType == AppleMusicAPI.LIBRARY_ALBUMS) {
                                val artUrl = Utils.getAppleMusicArt(mLibraryItem, 750)
                                if (resData.thumbnailUrl.isNullOrEmpty() && artUrl.isNotEmpty()) {
                                    RoseMemberCall.updateAlbumThumbnail(mContext!!, resId, artUrl)
                                }
                            }
                            roseSetRatingInfo(resId, star, isFavorite)
                        }
                        else -> {
                            roseSetRatingInfo(resId, star, isFavorite)
                        }
                    }
                } else {
                    // With no existing entry, the full item is created with the star and favorite
                    // flag included.
                    createRating(star, isFavorite)
                }
            }

            override fun onFail() {
                // On failure no rating is sent, and the image keeps the count chosen by the tap.
                mNetworkRequesting = false
            }
        })
    }

    /**
     * Builds a create payload (title, thumbnail, client key, favorite flag and star) for the item
     * slot that matches mType and passes it to setCreate. A null slot means nothing is sent.
     * Library playlists use a sync broadcast instead of setCreate.
     */
    private fun createRating(star: Int?, isFavorite: Boolean) {
        val apiType = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        var path = ""
        var itemId = ""
        val data = RoseMemberRatingData()

        when (mType) {
            AppleMusicModeItem.TYPE.ALBUM -> {
                path = "album"
                mAlbumItem?.let {
                    itemId = it.id.toString()
                    val item = RoseMemberAlbumItem()
                    item.title = it.attributes?.name
                    item.thumbnail = Utils.getAppleMusicArt(it, 750)
                    item.type = apiType
                    item.clientKey = itemId
                    item.isFavorite = isFavorite
                    // A null star leaves the item's own default star value.
                    star?.let { s -> item.star = s }
                    data.album = item
                    setCreate(path, data)
                }
            }
            AppleMusicModeItem.TYPE.ARTIST -> {
                path = "artist"
                mArtistItem?.let {
                    itemId = it.id.toString()
                    val item = RoseMemberArtistItem()
                    item.name = it.attributes?.name
                    // Artist thumbnails go as a list holding one URL, unlike the other types,
                    // which send a single string.
                    item.thumbnail = listOf(Utils.getAppleMusicArt(it, 750))
                    item.type = apiType
                    item.clientKey = itemId
                    item.isFavorite = isFavorite
                    star?.let { s -> item.star = s }
                    data.artist = item
                    setCreate(path, data)
                }
            }
            AppleMusicModeItem.TYPE.PLAYLIST -> {
                path = "playlist"
                mPlaylistItem?.let {
                    itemId = it.id.toString()
                    val item = RoseMemberPlayListItem()
                    item.title = it.attributes?.name
                    item.thumbnail = Utils.getAppleMusicArt(it, 750)
                    item.type = apiType
                    item.clientKey = itemId
                    item.isFavorite = isFavorite
                    item.isRose = false
                    star?.let { s -> item.star = s }
                    data.playlist = item
                    setCreate(path, data)
                }
            }
            AppleMusicModeItem.TYPE.TRACK, AppleMusicModeItem.TYPE.ALBUM_TRACK -> {
                path = "track"
                mTrackItem?.let {
                    itemId = it.id.toString()
                    val item = RoseMemberTrackItem()
                    item.title = it.attributes?.name
                    item.thumbnailUrl = Utils.getAppleMusicArt(it, 750)
                    item.type = apiType
                    item.clientKey = itemId
                    item.isFavorite = isFavorite
                    star?.let { s -> item.star = s }
                    // The track payload also carries the whole AppleMusicData item.
                    item.data = it
                    data.tracks = arrayListOf(item)
                    setCreate(path, data)
                }
            }
            AppleMusicModeItem.TYPE.LIBRARY -> {
                when(mLibraryType) {
                    AppleMusicAPI.LIBRARY_ALBUMS -> {
                        path = "album"
                        mLibraryItem?.let {
                            itemId = it.id.toString()
                            val item = RoseMemberAlbumItem()
                            item.title = it.attributes?.name
                            item.thumbnail = Utils.getAppleMusicArt(it, 750)
                            item.type = apiType
                            item.clientKey = itemId
                            item.isFavorite = isFavorite
                            star?.let { s -> item.star = s }
                            // Records the library type with the album so the server entry keeps
                            // it.
                            val realType = RoseRealTypeInfo()
                            realType.realType = mLibraryType
                            item.data = realType
                            data.album = item
                            setCreate(path, data)
                        }
                    }
                    AppleMusicAPI.LIBRARY_PLAYLISTS -> {
                        mLibraryItem?.let {
                            // The delete lookup is asynchronous and is not awaited, so it may
                            // finish before or after the sync service acts on the broadcast.
                            deleteRosePlaylist()
                            // Blocks further taps without showing the progress bar; no callback in
                            // this class clears it for this path.
                            mNetworkRequesting = true
                            // Ask the sync service to import the library playlist as a Rose playlist
                            val intent = Intent()
                            intent.action = Define.ROSE_SYNC_SINGLE
                            intent.putExtra(Define.SYNC_APP_TYPE, ControlConst.PLAY_TYPE.APPLE_MUSIC.toString())
                            intent.putExtra(Define.SYNC_TYPE, Define.PLAYLIST_FAVORITE_CREATE_APP_TO_ROSE)
                            intent.putExtra(Define.APP_PLAYLIST_ID, it.id.toString())
                            // The count travels as a string under the TRACK_POSITION extra; a null
                            // star would become the text "null", but onClick always passes an Int.
                            intent.putExtra(Define.TRACK_POSITION, star.toString())
                            mContext?.sendBroadcast(intent)
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Updates an existing entry by its server id, not by the client key. Paths here are uppercase,
     * while recentCheck and createRating use lowercase. The method returns without a request when
     * the slot for mType is null or the type or library type is unsupported.
     */
    private fun roseSetRatingInfo(id: Int, star: Int?, isFavorite: Boolean) {
        val apiType = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        val data = RoseMemberRatingData()
        // Every branch that reaches setRating assigns path, and every other branch returns, which
        // satisfies Kotlin's definite assignment for this val.
        val path: String
        when (mType) {
            AppleMusicModeItem.TYPE.ALBUM -> {
                path = "ALBUM"
                mAlbumItem ?: return
                val item = RoseMemberAlbumItem()
                item.id = id
                item.type = apiType
                val ratingInfo = RoseMemberRatingInfo()
                ratingInfo.type = apiType
                ratingInfo.isFavorite = isFavorite
                star?.let { ratingInfo.star = it }
                data.ratingInfo = ratingInfo
                data.album = item
            }
            AppleMusicModeItem.TYPE.ARTIST -> {
                path = "ARTIST"
                mArtistItem ?: return
                // Unlike the other branches, the artist item and its rating info get no type.
                val item = RoseMemberArtistItem()
                item.id = id
                val ratingInfo = RoseMemberRatingInfo()
                star?.let { ratingInfo.star = it }
                ratingInfo.isFavorite = isFavorite
                data.ratingInfo = ratingInfo
                data.artist = item
            }
            AppleMusicModeItem.TYPE.PLAYLIST -> {
                path = "PLAYLIST"
                mPlaylistItem ?: return
                val item = RoseMemberPlayListItem()
                item.id = id
                item.type = apiType
                val ratingInfo = RoseMemberRatingInfo()
                ratingInfo.type = apiType
                ratingInfo.isFavorite = isFavorite
                star?.let { ratingInfo.star = it }
                data.ratingInfo = ratingInfo
                data.playlist = item
            }
            AppleMusicModeItem.TYPE.TRACK, AppleMusicModeItem.TYPE.ALBUM_TRACK -> {
                path = "TRACK"
                mTrackItem ?: return
                val item = RoseMemberTrackItem()
                item.id = id
                item.type = apiType
                val ratingInfo = RoseMemberRatingInfo()
                ratingInfo.type = apiType
                ratingInfo.isFavorite = isFavorite
                star?.let { ratingInfo.star = it }
                data.ratingInfo = ratingInfo
                data.track = item
            }
            AppleMusicModeItem.TYPE.LIBRARY -> {
                mLibraryItem ?: return
                when(mLibraryType) {
                    AppleMusicAPI.LIBRARY_ALBUMS -> {
                        path = "ALBUM"
                        val item = RoseMemberAlbumItem()
                        item.id = id
                        item.type = apiType
                        val ratingInfo = RoseMemberRatingInfo()
                        ratingInfo.type = apiType
                        ratingInfo.isFavorite = isFavorite
                        star?.let { ratingInfo.star = it }
                        data.ratingInfo = ratingInfo
                        data.album = item
                    }
                    AppleMusicAPI.LIBRARY_PLAYLISTS -> {
                        path = "PLAYLIST"
                        val item = RoseMemberPlayListItem()
                        item.id = id
                        item.type = apiType
                        val ratingInfo = RoseMemberRatingInfo()
                        ratingInfo.type = apiType
                        ratingInfo.isFavorite = isFavorite
                        star?.let { ratingInfo.star = it }
                        data.ratingInfo = ratingInfo
                        data.playlist = item
                    }
                    else -> {
                        return
                    }
                }
            }
            else -> {
                return
            }
        }
        setRating(path, data)
    }

    /**
     * Public and independent of the Rose calls: it adds albums, artists, playlists or songs to
     * Apple Music favorites only when isFavorite is true. LIBRARY items match no branch, so they
     * never get an id and are never sent.
     */
    fun setAppleMusicFavInfo(isFavorite: Boolean) {
        var type = ""
        var itemId: String? = null
        when (mType) {
            AppleMusicModeItem.TYPE.ALBUM -> {
                type = "albums"
                itemId = mAlbumItem?.id
            }
            AppleMusicModeItem.TYPE.ARTIST -> {
                type = "artists"
                itemId = mArtistItem?.id
            }
            AppleMusicModeItem.TYPE.PLAYLIST -> {
                type = "playlists"
                itemId = mPlaylistItem?.id
            }
            AppleMusicModeItem.TYPE.TRACK, AppleMusicModeItem.TYPE.ALBUM_TRACK -> {
                type = "songs"
                itemId = mTrackItem?.id
            }
            else -> {

            }
        }
        if (itemId != null && isFavorite) {
            mContext?.let { AppleMusicCall.addToFavorite(it, type, itemId, null) }
        }
    }

    /**
     * Shows the bar and blocks taps until either callback clears both; the response body is not
     * read.
     */
    private fun setCreate(path: String, item: RoseMemberRatingData) {
        setNetworkRequesting(true)
        RoseMemberCall.setCreate(
            mContext!!, path, item,
            object : RoseMemberCall.onCallNetworkListener {
                override fun onSuccess(networkResponse: Response<*>?) {
                    setNetworkRequesting(false)
                }

                override fun onFail() {
                    setNetworkRequesting(false)
                }
            })
    }

    /**
     * Success and failure both clear the flag and hide the bar.
     */
    private fun setRating(path: String, ratingData: RoseMemberRatingData) {
        setNetworkRequesting(true)
        RoseMemberCall.setRating(
            mContext!!, path, ratingData,
            object : RoseMemberCall.onCallNetworkListener {
                override fun onSuccess(networkResponse: Response<*>?) {
                    setNetworkRequesting(false)

                    val resData =
                        networkResponse!!.body() as RoseResponseState?
                }

                override fun onFail() {
                    setNetworkRequesting(false)
                }
            })
    }

    /**
     * Looks up the Apple Music playlist entry by mId without the isRose flag and deletes it
     * through deleteExternalPlaylist when an id comes back. Failures are ignored, and
     * mNetworkRequesting is not touched.
     */
    private fun deleteRosePlaylist() {
        val context = mContext ?: return
        val item = RoseMemberRecntCheckItem()
        item.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        item.clientKey = mId

        val data = RoseMemberRecentCheckData()
        data.playlist = item

        RoseMemberCall.getRecentCheck(context, "playlist", data, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                val resData = networkResponse?.body() as RoseMemberRecentCheckResponseData?
                val id = resData?.id
                if (id != null) {
                    RoseMemberCall.deleteExternalPlaylist(context, id, null)
                }
            }

            override fun onFail() { }
        })
    }

    /**
     * Two chained requests: a lookup for the Rose playlist keyed by mId, then its playlist info by
     * the returned id. mNetworkRequesting is not set here, so taps are still accepted while these
     * run.
     */
    private fun getRosePlaylist() {
        val context = mContext ?: return
        Log.d(TAG, "[$TAG] RosePlaylist Check Start")
        val item = RoseMemberRecntCheckItem()
        item.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        item.clientKey = mId
        item.isRose = true

        val data = RoseMemberRecentCheckData()
        data.playlist = item

        RoseMemberCall.getRecentCheck(context, "playlist", data, object : RoseMemberCall.onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                Log.d(TAG, "[$TAG] RosePlaylist Check success")
                val resData = networkResponse?.body() as RoseMemberRecentCheckResponseData?
                val resId = resData?.id
                if (resId != null) {
                    Log.d(TAG, "[$TAG] RosePlaylist info start")
                    RoseMemberCall.getPlaylistInfo(context, resId.toString(), object : RoseMemberCall.onCallNetworkListener {
                        override fun onSuccess(networkResponse: Response<*>?) {
                            val resPlaylistData =
                                networkResponse!!.body() as RoseMemberPlayListResponse?
                            val info = resPlaylistData?.playlist

                            if (info != null) {
                                Log.d(TAG, "[$TAG] RosePlaylist info favorite = ${info.favorite} / star = ${info.star}")
                                // The stored count is replaced only when the Rose playlist is
                                // marked favorite; otherwise the value from setInfo stays.
                                if (info.favorite) {
                                    mFavCnt = info.star
                                    setFavCntImg(mFavCnt)
                                }
                            } else {
                                Log.d(TAG, "[$TAG] RosePlaylist info data null")
                            }
                        }

                        override fun onFail() {
                            Log.d(TAG, "[$TAG] RosePlaylist info fail")
                        }
                    })
                } else {
                    Log.d(TAG, "[$TAG] RosePlaylist id null")
                }
            }

            override fun onFail() {
                Log.d(TAG, "[$TAG] RosePlaylist Check fail")
            }
        })
    }

    /**
     * Utils.setFavCnt draws the image for the given count; onClick, setInfo and getRosePlaylist
     * all repaint through this method.
     */
    internal fun setFavCntImg(favCnt: Int) {
        Utils.setFavCnt(mIvFav, favCnt)
    }

    /**
     * Before setInfo supplies mPbLoading, only the flag changes and no bar is shown.
     */
    fun setNetworkRequesting(isNetwork: Boolean) {
        mNetworkRequesting = isNetwork
        mPbLoading?.visibility = if (isNetwork) View.VISIBLE else View.GONE
    }
}
