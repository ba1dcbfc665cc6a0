/*
 * Wraps calls to a member service for an Apple Music player: playlist tracks, ratings, favourites,
 * recent-play checks, a token fetch, artist lookups and album updates. Most calls use an Rx
 * client, run on the io scheduler and report to an onCallNetworkListener on the Android main
 * thread. Two calls instead hand a Call and a RequestEvent to RoseMemberServiceGenerator.request.
 * Recording a played track is a chain: addRecentTrack checks the album, optionally
 * getPlaylistCheck checks the playlist, then recentTrackPlay posts the track and broadcasts an
 * intent. Disposable fields hold the latest subscription of some calls; only setCreate and
 * getShazamToken dispose the previous one first.
 */
package com.renmeren.roseapplemusic.network

import android.content.Context
import android.content.Intent

import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.common.Define
import com.renmeren.roseapplemusic.common.RoseWareSharedProvider
import com.renmeren.roseapplemusic.common.SharedPrefManager
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicModeItem
import com.renmeren.roseapplemusic.data.FavoriteContentDto
import com.renmeren.roseapplemusic.data.RoseMemberAlbumItem
import com.renmeren.roseapplemusic.data.RoseMemberPlayListItem
import com.renmeren.roseapplemusic.data.RoseMemberRatingData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckResponseData
import com.renmeren.roseapplemusic.data.RoseMemberRecntCheckItem
import com.renmeren.roseapplemusic.data.RoseMemberTrackItem
import com.renmeren.roseapplemusic.data.RoseMemberTracksItem
import com.renmeren.roseapplemusic.data.RosePlaylistItem
import com.renmeren.roseapplemusic.data.RoseRatingData
import com.renmeren.roseapplemusic.data.RoseRealTypeInfo
import com.renmeren.roseapplemusic.network.RoseMemberServiceGenerator.RequestEvent
import com.renmeren.roseapplemusic.utils.Utils
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.jvm.JvmStatic

import retrofit2.Response

object RoseMemberCall {
    /**
     * Both getRating and setRating assign this field without disposing the old value, so it refers
     * only to whichever of the two subscribed last.
     */
    private var ratingObservable: Disposable? = null

    /**
     * Both numeric arguments are passed as 0. The raw Response goes to pListener on the main
     * thread, and every error becomes onFail with no code or message.
     */
    fun getPlaylistInfo(pContext: Context, pPath: String, pListener: onCallNetworkListener?) {
        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        rx.requestGetPlaylistTrack(Utils.getRoseMemberHeaderMap(pContext), pPath, 0 ,0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    pListener?.onSuccess(response)
                }
                ) { _ ->
                    pListener?.onFail()
                }

    }

    /**
     * Unlike getRoseFavGroup and getRating, there is no login check here; the request is sent
     * whatever the login state.
     */
    fun deleteExternalPlaylist(pContext: Context, pPlaylistId: Int, pListener: onCallNetworkListener?) {
        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        rx.requestDeleteExternalPlaylist(Utils.getRoseMemberHeaderMap(pContext), pPlaylistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    pListener?.onSuccess(it)
                }
                ) { _ ->
                    pListener?.onFail()
                }
    }

    /*
      * 컨텐츠를 담은 플레이리스트 하트 초기화
      * */
    @JvmStatic
    fun getRoseFavGroup(pContext: Context, modelType: AppleMusicModeItem.TYPE, groupId: String, onCallNetworkListener: onCallNetworkListener) {
        // 로그인 여부 체크
        if (!RoseWareSharedProvider.isLoginState(pContext)) return
        // Uses the Call-based client instead of the Rx one, so the result arrives through the
        // RequestEvent passed to RoseMemberServiceGenerator.request below.
        val api = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClient::class.java)

        val headerMap = Utils.getRoseMemberHeaderMap(pContext)
        // The body carries mediaType APPLE_MUSIC and a one-element contents list whose only entry
        // has groupId as its clientKey.
        val ratingData = RoseRatingData()
        ratingData.mediaType = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()

        val list = arrayListOf<FavoriteContentDto?>()
        val contentsItem = FavoriteContentDto()
        contentsItem.clientKey = groupId
        list.add(contentsItem)
        ratingData.contents = list

        // The model type is narrowed to one of four path values; for example, ALBUM_TRACK is sent
        // as TRACK.
        val type = getDataType(modelType)

        val call = api.requestPostRating(headerMap, type, ratingData)
        val requestEvent = RequestEvent(object : RequestEvent.onListener {
            override fun onResponse(networkResponse: Response<*>) {
                onCallNetworkListener.onSuccess(networkResponse)
            }

            // The error code and message are dropped; the caller only learns that the call failed.
            override fun onTotalError(code: Int, message: String) {
                onCallNetworkListener.onFail()
            }

        })

        RoseMemberServiceGenerator.request(call, pContext, requestEvent)
    }

    /**
     * getRecentCheck assigns this without disposing. addRecentTrack can chain an album check and a
     * playlist check, so after both it refers only to the playlist one.
     */
    private var getCheckObservable: Disposable? = null
    /**
     * Disposed before each new token request, so an earlier pending request never reaches its
     * listener.
     */
    private var shazamTokenObservable: Disposable? = null
    /**
     * Holds the latest setCreate subscription, which setCreate disposes before subscribing again.
     */
    private var getStarDataObservable: Disposable? = null
    @JvmStatic
    fun getRating(pContext: Context, path: String, contents: RoseRatingData, pListener: onCallNetworkListener?) {
        // 로그인 여부 체크
        if (!RoseWareSharedProvider.isLoginState(pContext)) return

        // When the user is logged out, the method returns before this line, so pListener gets
        // neither onSuccess nor onFail.
        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        ratingObservable = rx.requestGetRatingList(Utils.getRoseMemberHeaderMap(pContext), path,contents)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    pListener?.onSuccess(response)
                }
                ) { _ ->
                    pListener?.onFail()
                }

    }

    @JvmStatic
    fun getRecentCheck(pContext: Context, path: String, data: RoseMemberRecentCheckData, pListener: onCallNetworkListener?) {
        // path picks the kind of item checked; within this object addRecentTrack passes "album"
        // and getPlaylistCheck passes "playlist". No login check is made.
        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        getCheckObservable = rx.requestRecentCheck(Utils.getRoseMemberHeaderMap(pContext), path, data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    pListener?.onSuccess(response)
                }
                ) { _ ->
                    pListener?.onFail()
                }
    }

    @JvmStatic
    fun setRating(pContext : Context, type: String, rating: RoseMemberRatingData, pListener: onCallNetworkListener?) {

        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        // Shares ratingObservable with getRating, so a later call of either replaces the stored
        // reference.
        ratingObservable = rx.requestSetRating(Utils.getRoseMemberHeaderMap(pContext), type,  rating)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({response ->
                    pListener?.onSuccess(response)

                }
                ) { _ ->
                    pListener?.onFail()
                }
    }

    @JvmStatic
    fun setCreate(pContext: Context, path: String, item: RoseMemberRatingData, pListener: onCallNetworkListener?) {
        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        // Disposing here means an earlier setCreate still in flight reports to neither callback of
        // its listener.
        getStarDataObservable?.dispose()
        getStarDataObservable = rx.requestCreate(Utils.getRoseMemberHeaderMap(pContext), path, item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    pListener?.onSuccess(response)
                }
                ) { _ ->
                    pListener?.onFail()
                }

    }

    /**
     * Starts from TRACK and lets the else branch keep it, so any type not listed here is also sent
     * as TRACK.
     */
    private fun getDataType(modelType: AppleMusicModeItem.TYPE): String {
        var type = AppleMusicModeItem.TYPE.TRACK
        when (modelType) {
            AppleMusicModeItem.TYPE.ALBUM_TRACK,
            AppleMusicModeItem.TYPE.TRACK -> type = AppleMusicModeItem.TYPE.TRACK
            AppleMusicModeItem.TYPE.PLAYLIST -> type = AppleMusicModeItem.TYPE.PLAYLIST
            AppleMusicModeItem.TYPE.ALBUM -> type = AppleMusicModeItem.TYPE.ALBUM
            AppleMusicModeItem.TYPE.ARTIST -> type = AppleMusicModeItem.TYPE.ARTIST
            else -> {}
        }
        // Returns the enum constant's toString, which becomes the type path of requestPostRating.
        return type.toString()
    }

    fun getShazamToken(pContext: Context?, pListener: onCallNetworkListener?) {
        val rx = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        // Cancels any earlier token request so only the newest result is stored and broadcast.
        shazamTokenObservable?.dispose()
        shazamTokenObservable = rx.requestShazamToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->

                    val result = response.body()
                    // The token is stored only when externalToken exists and its token is
                    // non-empty; a missing or empty token leaves the saved value unchanged.
                    if(null != result && null != result.externalToken) {
                        if (!result.externalToken!!.token.isNullOrEmpty()) {
                            SharedPrefManager.setAppleMusicAccessToken(result.externalToken!!.token.toString())
                            // The token is saved even when pContext is null; only the player-init
                            // broadcast is skipped in that case.
                            pContext?.sendBroadcast(Intent(Define.ACTION_APPLE_MUSIC_PLAYER_INIT))
                        }
                    }
                    // onSuccess is called whether or not a token was found, so the listener must
                    // inspect the body itself.
                    pListener?.onSuccess(response)
                }
                ) { _ ->
                    pListener?.onFail()
                }
    }

    /*
    * 앨범/플레이리스트 확인 후 최근 재생 트랙 등록
    * */
    fun addRecentTrack(pContext: Context, pCurrentData: AppleMusicData, pPlaylist: String?) {
        var playlistKey : String? = null
        var playlist : RoseMemberPlayListItem? = null
        var playlistItem : RosePlaylistItem? = null

        // pPlaylist is JSON for a RosePlaylistItem whose playlist field is itself JSON for a
        // RoseMemberPlayListItem, hence two parses. A null or empty string skips both and leaves
        // the key null.
        if (null != pPlaylist  && pPlaylist.isNotEmpty()) {
            playlistItem =  Gson().fromJson(pPlaylist, RosePlaylistItem::class.java)
            playlist =  Gson().fromJson(playlistItem?.playlist, RoseMemberPlayListItem::class.java)
            playlistKey = playlist?.clientKey
        }

        // Only the first album relation is used. When it has an id, the album is checked first and
        // the server's id from that check goes on down the chain.
        if (null != pCurrentData.relationships?.albums?.data?.get(0)?.id) {
            val albumData = RoseMemberRecntCheckItem()

            albumData.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
            albumData.clientKey = pCurrentData.relationships?.albums?.data?.get(0)?.id
            val recentCheckData = RoseMemberRecentCheckData()
            recentCheckData.album = albumData

            getRecentCheck(pContext, "album", recentCheckData, object : onCallNetworkListener {
                override fun onSuccess(networkResponse: Response<*>?) {
                    val response = networkResponse?.body() as? RoseMemberRecentCheckResponseData
                    // playlist can only be non-null after playlistItem was parsed, which the !!
                    // relies on. Without a playlist key the track is posted directly with the
                    // album id.
                    if(null != playlist && null != playlistKey) getPlaylistCheck(pContext ,pCurrentData, response?.id, playlistKey, playlistItem!!)
                    else  {
                        recentTrackPlay(pContext ,pCurrentData, response?.id, null, null)
                    }
                }

                // If the album check fails, nothing further runs, so the track is not recorded.
                override fun onFail() {
                }
            })
        } else {
            // With no album id, the chain skips the album check and passes a null album id onward.
            if(null != playlist && null != playlistKey) getPlaylistCheck(pContext ,pCurrentData, null, playlistKey, playlistItem!!)
            else recentTrackPlay(pContext ,pCurrentData, null, null, null)
        }
    }

    /*
    * 최근 재생 데이터 post
    * 조건에 맞는 데이터 단위별 call
    * */
    fun recentTrackPlay(pContext: Context, pCurrentData: AppleMusicData, albumId: Int?, pPlaylistId : Int?, pPlaylistItem : RosePlaylistItem?) {
        // Builds one track record from the current Apple Music item and posts it; the album and
        // playlist ids from earlier checks decide how much of each is described.
        val api = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClient::class.java)

        val headerMap = Utils.getRoseMemberHeaderMap(pContext)
        val track = RoseMemberTrackItem()
        track.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        track.title = pCurrentData.attributes?.name
        val artistName = pCurrentData.attributes?.artistName
        // Artists and albums are single-element arrays, set only when the name exists.
        if (null != artistName) track.artists = arrayOf(artistName)
        val albumName = pCurrentData.attributes?.albumName
        if (null != albumName) track.albums = arrayOf(albumName)
        val duration = pCurrentData.attributes?.durationInMillis
        // durationInMillis is converted with toInt and stays in milliseconds.
        if (null != duration) track.duration = duration.toInt()
        track.thumbnailUrl = Utils.getAppleMusicArt(pCurrentData, 750)
        track.clientKey = pCurrentData.id
        track.data = pCurrentData
        val album = RoseMemberAlbumItem()
        album.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()

        // When no album id came back from the check, the album is described by client key, title
        // and artwork; otherwise only the server id is sent.
        if (null == albumId) {
            val albumKey = pCurrentData.relationships?.albums?.data?.get(0)?.id
            album.clientKey = albumKey
            album.title = pCurrentData.attributes?.albumName
            album.thumbnail = Utils.getAppleMusicArt(pCurrentData, 750)
        } else {
            album.id = albumId
        }

        track.album = album
        var playlist : RoseMemberPlayListItem? = null

        if (null != pPlaylistItem) {
            // Three cases by playlist type. "rose_playlist" sets the numeric playlistId from the
            // client key. The library case and every other type attach a playlist object.
            when (pPlaylistItem.type) {
                "rose_playlist" -> {
                    val playlistItem =  Gson().fromJson(pPlaylistItem.playlist, RoseMemberPlayListItem::class.java)
                    if(null != playlistItem && null != playlistItem.clientKey) {
                        // The client key is parsed as an Int here; for example, a key of "42" sets
                        // playlistId 42.
                        track.playlistId = playlistItem.clientKey!!.toInt()
                    }
                }
                AppleMusicAPI.LIBRARY_PLAYLISTS -> {
                    val playlistItem =  Gson().fromJson(pPlaylistItem.playlist, RoseMemberPlayListItem::class.java)
                    if(null != playlistItem) {
                        playlist = RoseMemberPlayListItem()
                        playlist.clientKey = playlistItem.clientKey
                        playlist.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
                        // pPlaylistId itself is never sent; it only decides whether title,
                        // realType and thumbnail are added. When the server already knows the
                        // playlist, the client key alone identifies it.
                        if(null == pPlaylistId) {
                            playlist.title = playlistItem.title
                            val type = RoseRealTypeInfo()
                            // Records the library playlist type as realType, the only field that
                            // separates this case from the else branch.
                            type.realType = pPlaylistItem.type
                            playlist.data = type
                            playlist.thumbnail = playlistItem.thumbnail
                        }
                    }
                }
                else -> {
                    val playlistItem =  Gson().fromJson(pPlaylistItem.playlist, RoseMemberPlayListItem::class.java)
                    if(null != playlistItem) {
                        playlist = RoseMemberPlayListItem()
                        playlist.clientKey = playlistItem.clientKey
                        playlist.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
                        // Same as the library case, but without the RoseRealTypeInfo data.
                        if(null == pPlaylistId) {
                            playlist.title = playlistItem.title
                            playlist.thumbnail = playlistItem.thumbnail
                        }
                    }
                }
            }
            // For "rose_playlist", playlist stays null, so the track carries playlistId and no
            // playlist object.
            if (null != playlist) track.playlist = playlist
        }

        // The request body is a list, but this method always sends exactly one track.
        val tracks = RoseMemberTracksItem()
        val trackList = arrayListOf<RoseMemberTrackItem>()
        trackList.add(track)
        tracks.tracks = trackList

        val call = api.requestRoseTrackPlay(headerMap, tracks)
        val requestEvent = RequestEvent(object : RequestEvent.onListener {
            override fun onResponse(networkResponse: Response<*>) {
                val recentTrackItem = RoseMemberRecntCheckItem()
                recentTrackItem.type =  ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
                recentTrackItem.data =  pCurrentData
                if (null != pCurrentData.id)  recentTrackItem.playUrl = pCurrentData.id
                    val recentList = arrayListOf<RoseMemberRecntCheckItem>()
                    recentList.add(recentTrackItem)
                    val recentData = RoseMemberRecentCheckData()
                    recentData.tracks = recentList

                // Other components are told a recent track was added only after the post succeeds.
                pContext.sendBroadcast(Intent().setAction(Define.ACTION_ROSE_QUEUE_RECENT_TRACK_ADD))
            }

            // Errors are ignored: no broadcast is sent and no retry is made.
            override fun onTotalError(code: Int, message: String) {

            }

        })

        RoseMemberServiceGenerator.request(call, pContext, requestEvent)
    }

    /*
    * 플레이리스트 확인 후 최근 재생 트랙 등록
    * */
    internal fun getPlaylistCheck(pContext: Context, pCurrentData: AppleMusicData, albumId: Int?, playlistId: String, pPlaylistItem: RosePlaylistItem?) {
        // Checks the playlist by its client key; on success the returned id, with albumId passed
        // through unchanged, goes to recentTrackPlay.
        val recentCheckData = RoseMemberRecntCheckItem()
        recentCheckData.type = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
        recentCheckData.clientKey = playlistId
        val data = RoseMemberRecentCheckData()
        data.playlist = recentCheckData

        getRecentCheck(pContext, "playlist", data, object : onCallNetworkListener {
            override fun onSuccess(networkResponse: Response<*>?) {
                val response = networkResponse?.body() as? RoseMemberRecentCheckResponseData
                // If the body is not a RoseMemberRecentCheckResponseData, the id is null and
                // recentTrackPlay sends the full playlist description instead.
                recentTrackPlay(pContext ,pCurrentData, albumId, response?.id, pPlaylistItem)
            }

            // A failed playlist check stops the chain, so the track is not posted.
            override fun onFail() {
            }
        })
    }

    fun roseGetAppleMusicArtist(pContext : Context, id :String, listener :onCallNetworkListener) {
        // Uses the music service from createMusicService rather than createService, with the same
        // member header map.
        val roseAppleMusicClient = RoseMemberServiceGenerator.createMusicService(RoseMemberAPI.RoseMusicClientRx::class.java)

        roseAppleMusicClient.requestAppleMusicArtist(Utils.getRoseMemberHeaderMap(pContext),id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    listener.onSuccess(response)
                }
                ) { _ ->
                    listener.onFail()
                }

    }

    /**
     * ids is passed to requestAppleMusicArtistList exactly as given.
     */
    fun roseGetAppleMusicMultiArtist(pContext : Context, ids : String, listener :onCallNetworkListener) {
        val roseAppleMusicClient = RoseMemberServiceGenerator.createMusicService(RoseMemberAPI.RoseMusicClientRx::class.java)

        roseAppleMusicClient.requestAppleMusicArtistList(Utils.getRoseMemberHeaderMap(pContext),ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    listener.onSuccess(response)
                }
                ) { _ ->
                    listener.onFail()
                }

    }

    /**
     * The album id is sent as a string. Both callbacks are empty, so success and failure are
     * equally silent to the caller.
     */
    fun updateAlbumThumbnail(pContext : Context, pAlbumId : Int, pThumbnail : String) {
        val api = RoseMemberServiceGenerator.createService(RoseMemberAPI.RoseClientRx::class.java)

        api.requestAlbumUpdate(Utils.getRoseMemberHeaderMap(pContext),pAlbumId.toString(), pThumbnail)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ ->
                }
                ) { _ ->
                }

    }

    /**
     * onSuccess receives the raw Response, typed with a wildcard, so each caller casts body() to
     * the type its request returns.
     */
    interface onCallNetworkListener {
        fun onSuccess(networkResponse: Response<*>?)
        fun onFail()
    }
}
