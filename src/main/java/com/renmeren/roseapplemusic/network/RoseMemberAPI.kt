/*
 * Declares the Retrofit endpoint contracts for the member server and the artist-image server, plus
 * the string constants that bind their URL placeholders and query keys. Each member call takes a
 * header map and JSON-serialises the @Body model. The same paths appear in a callback-style client
 * returning Call and in Rx clients returning Observable<Response<T>>. The Rx form emits HTTP error
 * statuses as a Response rather than as onError, so callers must check isSuccessful themselves.
 * Only Param.path, Param.type and Param.id are referenced by annotations here.
 */
package com.renmeren.roseapplemusic.network

import com.renmeren.roseapplemusic.data.ArtistRecentData
import com.renmeren.roseapplemusic.data.RoseMemberAlbumItem
import com.renmeren.roseapplemusic.data.RoseMemberPlayListResponse
import com.renmeren.roseapplemusic.data.RoseMemberRatingData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckData
import com.renmeren.roseapplemusic.data.RoseMemberRecentCheckResponseData
import com.renmeren.roseapplemusic.data.RoseMemberTracksItem
import com.renmeren.roseapplemusic.data.RoseRatingData
import com.renmeren.roseapplemusic.data.RoseRatingResponse
import com.renmeren.roseapplemusic.data.RoseResponseState
import com.renmeren.roseapplemusic.data.appleMusicArtist
import com.renmeren.roseapplemusic.data.shazamTokenResponse

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

@Suppress("unused")
object RoseMemberAPI {
    /**
     * The trailing space lets an access token be appended directly to form a bearer header value,
     * for example "Bearer " + "abc" gives "Bearer abc".
     */
    const val TOKEN_TYPE = "Bearer "

    /**
     * Each method returns a Call, which the caller either runs with execute() on a background
     * thread or queues with enqueue().
     */
    interface RoseClient {

        /**
         * With encoded = true, Retrofit inserts the path value without escaping, so a value such
         * as "album/new" becomes the URL "member/album/new" rather than "member/album%2Fnew".
         */
        @POST("member/{path}")
        fun requestRecentCreate( @HeaderMap headers: Map<String, String?>,
                                 @Path(Param.path, encoded = true) path: String,
                                 @Body album: RoseMemberRatingData ): Call<RoseMemberAlbumItem>

        @POST("member/{path}/check")
        fun requestRecentCheck(@HeaderMap headers: Map<String, String?>,
                               @Path(Param.path, encoded = true) path: String,
                               @Body album: RoseMemberRecentCheckData)
                : Call<RoseMemberRecentCheckResponseData>

        @POST("member/rating/{path}")
        fun requestPostRating(@HeaderMap headers: Map<String, String?>,
                              @Path("path") path: String, @Body contents: RoseRatingData)
                : Call<RoseRatingResponse>

        @POST("member/artist/play")
        fun requestRecentArtist(@HeaderMap headers: Map<String, String?>,
                                @Body data: ArtistRecentData)
                : Call<RoseMemberAlbumItem>

        @POST("member/track/play")
        fun requestRoseTrackPlay(@HeaderMap headers: Map<String, String?>,
                                 @Body tracks: RoseMemberTracksItem)
                : Call<RoseResponseState>

    }

    /**
     * Mirrors some RoseClient paths and adds more; the Response wrapper keeps the status code and
     * error body available to subscribers.
     */
    interface RoseClientRx {
        @POST("member/{path}")
        fun requestCreate(
                @HeaderMap headers: Map<String, String?>,
                @Path(Param.path, encoded = true) path: String,
                @Body albums: RoseMemberRatingData
        ): Observable<Response<RoseMemberAlbumItem>>

        @POST("member/{path}/check")
        fun requestRecentCheck(@HeaderMap headers: Map<String, String?>,
                               @Path(Param.path, encoded = true) path: String,
                               @Body album: RoseMemberRecentCheckData):
                Observable<Response<RoseMemberRecentCheckResponseData>>

        @POST("member/rating/{path}")
        fun requestGetRatingList(@HeaderMap headers: Map<String, String?>,
                                 @Path("path") param: String,
                                 @Body contents: RoseRatingData):
                Observable<Response<RoseRatingResponse>>

        /**
         * The rating kind travels as the "type" query key, while the path itself is fixed at
         * "star".
         */
        @POST("member/rating/star")
        fun requestSetRating(@HeaderMap headers: Map<String, String?>,
                             @Query(Param.type) type: String,
                             @Body rating: RoseMemberRatingData):
                Observable<Response<RoseResponseState>>

        /**
         * Kotlin defaults only apply when Kotlin callers omit the arguments; in that case
         * "page=0&size=20" is sent.
         */
        @GET("member/playlist/{path}")
        fun requestGetPlaylistTrack(@HeaderMap headers: Map<String, String?>,
                                    @Path(Param.path, encoded = true) path: String,
                                    @Query("page") page: Int = 0,
                                    @Query("size") size: Int = 20)
                : Observable<Response<RoseMemberPlayListResponse>>

        /**
         * The external playlist is identified only by the "playlistId" query key; there is no
         * request body.
         */
        @DELETE("member/playlist/external")
        fun requestDeleteExternalPlaylist(@HeaderMap headers: Map<String, String?>,
                                          @Query("playlistId") playlistId: Int): Observable<Response<RoseResponseState>>

        /**
         * The path is inserted unescaped, as in requestCreate, and the thumbnail URL goes as a
         * query value, which Retrofit escapes.
         */
        @PUT("member/album/{path}/thumbnail")
        fun requestAlbumUpdate(@HeaderMap headers: Map<String, String?>,
                               @Path("path", encoded = true) path: String,
                               @Query("thumbnailUrl") thumbnailUrl: String = ""): Observable<Response<RoseResponseState>>

        /**
         * Unlike every other member call, this one sends no header map, and it defaults the "type"
         * query value to "SHAZAM".
         */
        @GET("member/external/token")
        fun requestShazamToken(@Query(Param.type) api: String = "SHAZAM"): Observable<Response<shazamTokenResponse>>

    }

    /**
     * Targets artist routes that sit outside the "member/" prefix. Each of the three calls returns
     * the same appleMusicArtist model.
     */
    interface RoseMusicClientRx {
        @GET("artist/apple/imageList")
        fun requestAppleMusicArtistList(
                @HeaderMap headers: Map<String, String?>,
                @Query("appleArtistIds") appleArtistIds: String
        ): Observable<Response<appleMusicArtist>>

        @GET("artist/apple/image")
        fun requestAppleMusicArtist(
                @HeaderMap headers: Map<String, String?>,
                @Query("appleArtistId") appleArtistId: String
        ): Observable<Response<appleMusicArtist>>

        /**
         * The Kotlin parameter is named ids, but it is sent under the query key held in Param.id,
         * which is "id".
         */
        @GET("artist/itunes")
        fun requestItunesArtist(
                @HeaderMap headers: Map<String, String?>,
                @Query(Param.id) ids: String
        ): Observable<Response<appleMusicArtist>>
    }

    /**
     * Short path values meant to be placed into the {path} segments above.
     */
    object PATH {
        const val NEW = "new"
        const val GET = "get"
        const val CANCEL = "cancel"
        const val updateproperty = "updateproperty"
    }

    object Param {
        const val member = "member"
        const val path = "path"
        const val type = "type"

        const val star = "star"
        const val star_fav = "star_fav"
        const val comment = "comment"

        const val fail = "fail"

        const val name = "name"
        const val email = "email"
        const val accesskey = "accesskey"
        const val macAddress = "macAddress"
        const val coverimg = "coverimg"
        const val mac = "mac"

        const val bio = "bio"
        const val profileimg = "profileimg"
        const val imgurl = "imgurl"
        const val favorite = "favorite"
        const val isowner = "isowner"
        const val permission = "permission"
        const val playlist = "playlist"
        const val playlistno = "playlistno"
        const val playUrl = "playUrl"

        const val favoriteTrack = "favoriteTrack"
        const val id = "id"

        const val memo = "memo"
        const val lang = "lang"
        const val forbidden = "Forbidden"
        const val password = "password"
        const val unauthorized = "Unauthorized"
        const val ids = "ids"

        const val title = "title"
        const val friendname = "friendname"
        const val stranger = "stranger"
        const val url = "url"
        const val playurl = "playurl"
        const val main_profileimg = "main_profileimg"
        const val album_key ="album_key"
        const val submenu = "submenu"
        const val tags = "tags"
        const val success = "success"
        const val tracks = "tracks"
        const val no = "no"
        const val channel_id = "channel_id"
        const val mac_address = "mac_address"
        const val local_ip = "local_ip"
        const val modelname = "modelname"
        const val serial_number = "serial_number"
        const val user_no = "user_no"
        const val range_start = "range_start"
        const val range_end = "range_end"
        const val rosetube_home = "rosetube_home"
        const val rosetube_explore = "rosetube_explore"
        const val keyword = "keyword"
        const val thumbup = "thumbup"
        const val targetId = "targetId"
        const val toshare = "toshare"


    }
}
