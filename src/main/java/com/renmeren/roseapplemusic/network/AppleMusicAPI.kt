/*
 * Declares the Retrofit route descriptions for the Apple Music web API, with the base address, the
 * token prefix and shared constants kept in a companion object. Client returns plain Retrofit Call
 * objects for charts and search, while ClientRx covers catalog, library, playlist and
 * recommendation routes and returns RxJava Observables. Every method takes a header map, so the
 * caller supplies authorization on each request. Paths have no leading slash, so they resolve
 * under API_REST_URL.
 */
package com.renmeren.roseapplemusic.network

import com.renmeren.roseapplemusic.data.AppleMusicChartResponse
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.data.AppleMusicGenresResponse
import com.renmeren.roseapplemusic.data.AppleMusicPlayListData
import com.renmeren.roseapplemusic.data.AppleMusicRecommandResponse
import com.renmeren.roseapplemusic.data.AppleMusicResponse
import com.renmeren.roseapplemusic.data.AppleMusicSearchResponse
import com.renmeren.roseapplemusic.data.AppleMusicStorefrontResponse

import io.reactivex.Observable

import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Acts only as a namespace for the two interfaces, the constants and the Shuffle annotation; it
 * holds no state.
 */
class AppleMusicAPI {

    /**
     * A Call can be executed or enqueued only once, so each request needs a fresh call from this
     * interface.
     */
    interface Client {

        /**
         * Unlike ClientRx.requestChartInfo, genre is a required String here, and the limit
         * defaults to 100 rather than 25.
         */
        @GET("catalog/{storefront}/charts")
        fun requestRecommandList(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("types") types: String = "songs", @Query("genre") genre: String, @Query("limit") limit: Int = 100): Call<AppleMusicChartResponse>

        /**
         * Because types is encoded, a value such as "songs,albums" is sent without escaping, so
         * the caller must pass it already encoded.
         */
        @GET("catalog/{storefront}/search")
        fun requestSearch(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("term") term: String, @Query("limit") limit: Int = 25, @Query("offset") offset: Int = 0, @Query("types", encoded = true) types: String): Call<AppleMusicSearchResponse>
    }

    /**
     * Wrapping results in Response means an HTTP error status arrives as a normal emission, with
     * its code and error body, rather than through onError; only transport or conversion failures
     * reach onError.
     */
    interface ClientRx {

        /**
         * When the caller omits genre, the request sends the fixed default 34. Omitting limit and
         * offset requests the first 25 entries.
         */
        @GET("catalog/{storefront}/charts")
        fun requestChartInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("types") types: String, @Query("genre") genre: Int = 34, @Query("limit") limit: Int = 25, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicChartResponse>>

        /**
         * The views default is sent on every album request unless the caller overrides it; the
         * playlist and artist routes below follow the same pattern with their own view names.
         */
        @GET("catalog/{storefront}/albums/{id}")
        fun requestAlbumInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Path("id") id: String, @Query("views") views: String = "appears-on"): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/playlists/{id}")
        fun requestPlaylistInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Path("id") id: String, @Query("views") views: String = "featured-artists"): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/artists/{id}")
        fun requestArtistInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Path("id") id: String, @Query("views") views: String = "appears-on-albums"): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/artists")
        fun requestMultiArtistsInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("ids") id: String): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/apple-curators/{id}/playlists")
        fun requestAppleCurators(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Path("id") id: String, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/playlists")
        fun requestMultiPlaylistInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("ids") id: String): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/songs")
        fun requestMultiSongInfo(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("ids") id: String): Observable<Response<AppleMusicDataResponse>>

        /**
         * The path is encoded, so it may hold several slash-separated segments, for example a
         * resource type followed by an id and view. The caller must supply it already escaped.
         */
        @GET("catalog/{storefront}/{path}")
        fun requestViewsMore(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Path("path", encoded = true) path: String, @Query("limit") limit: Int = 25, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicDataResponse>>

        @GET("catalog/{storefront}/genres")
        fun requestAllGenres(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String): Observable<Response<AppleMusicGenresResponse>>

        /**
         * Adds with=topResults by default, which the Client version of this search never sends.
         */
        @GET("catalog/{storefront}/search")
        fun requestSearch(@HeaderMap headerMap: Map<String, String>, @Path("storefront") storefront: String, @Query("term") term: String, @Query("limit") limit: Int = 25, @Query("offset") offset: Int = 0, @Query("types", encoded = true) types: String, @Query("with") with: String = "topResults"): Observable<Response<AppleMusicSearchResponse>>

        @GET("me/storefront")
        fun requestStorefront(@HeaderMap headerMap: Map<String, String>): Observable<Response<AppleMusicStorefrontResponse>>

        /**
         * Encoded, so the path can span segments; offset pages through the results.
         */
        @GET("me/library/{path}")
        fun requestLibraryInfo(@HeaderMap headerMap: Map<String, String>, @Path("path", encoded = true) id: String, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicDataResponse>>

        /**
         * Here path is not encoded, so it must be a single segment; a slash in it would be escaped
         * rather than kept as a separator.
         */
        @GET("me/library/{path}/{id}/tracks")
        fun requestLibraryTrackInfo(@HeaderMap headerMap: Map<String, String>, @Path("path") path: String, @Path("id") id: String, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicDataResponse>>

        @GET("me/library/artists/{id}/albums")
        fun requestLibraryArtistAlbumInfo(@HeaderMap headerMap: Map<String, String>, @Path("id") id: String, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicDataResponse>>

        /**
         * The AppleMusicData body is written by whichever converter the Retrofit instance was
         * built with.
         */
        @POST("me/library/playlists")
        fun requestCreatePlaylist(@HeaderMap headerMap: Map<String, String>, @Body data: AppleMusicData): Observable<Response<AppleMusicPlayListData>>

        /**
         * The Kotlin parameter is named id but fills the {path} placeholder.
         */
        @POST("me/library/playlists/{path}/tracks")
        fun requestPlaylistTrackAdd(@HeaderMap headerMap: Map<String, String>, @Path("path") id: String, @Body data: AppleMusicPlayListData): Observable<Response<AppleMusicResponse>>

        /**
         * With encoded set, map keys and values go into the query string exactly as given, so any
         * brackets or commas must already be in the form the server expects.
         */
        @POST("me/library")
        fun requestAddToLibrary(@HeaderMap headerMap: Map<String, String>, @QueryMap(encoded = true) map: Map<String, String>): Observable<Response<AppleMusicResponse>>

        @GET("me/library/recently-added")
        fun requestRecentlyAdded(@HeaderMap headerMap: Map<String, String>, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicDataResponse>>

        @GET("me/recommendations")
        fun requestRecommendations(@HeaderMap headerMap: Map<String, String>): Observable<Response<AppleMusicRecommandResponse>>

        @GET("me/recommendations/{path}")
        fun requestRecommendationsInfo(@HeaderMap headerMap: Map<String, String>, @Path("path") id: String, @Query("offset") offset: Int = 0): Observable<Response<AppleMusicRecommandResponse>>
    }

    companion object {

        /**
         * The trailing slash is needed because Retrofit drops the last segment of a base URL that
         * does not end in one.
         */
        internal const val API_REST_URL = "https://api.music.apple.com/v1/"
        /**
         * Ends with a space so that a token can be appended directly to form the Authorization
         * value.
         */
        internal const val TOKEN_TYPE = "Bearer "

        internal const val IMAGE_ALBUM_MIDDLE = 640
        internal const val IMAGE_ALBUM_MIDDLE_M = 320
        internal const val IMAGE_TRACK_MIDDLE = 640
        internal const val IMAGE_TRACK_SMALL = 80
        internal const val IMAGE_PLAYLIST_BIG = 750

        internal const val LIBRARY_ARTISTS: String = "library-artists"
        internal const val LIBRARY_ALBUMS: String = "library-albums"
        internal const val LIBRARY_SONGS: String = "library-songs"
        internal const val LIBRARY_MUSIC_VIDEO: String = "library-music-videos"
        internal const val LIBRARY_PLAYLISTS: String = "library-playlists"
    }

    /**
     * Used as a holder for the shuffle mode constants; runtime retention keeps it visible to
     * reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    annotation class Shuffle {
        companion object {
            /**
             * The value -1 sits outside the off/on pair of 0 and 1.
             */
            internal const val SHUFFLE_NONE = -1
            internal const val SHUFFLE_OFF = 0
            internal const val SHUFFLE_ON = 1
        }
    }
}
