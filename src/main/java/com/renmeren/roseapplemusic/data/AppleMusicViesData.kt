/*
 * Holds named groups of related resources, each a nullable response. Gson's SerializedName maps
 * the hyphenated JSON keys onto the camelCase properties.
 */
package com.renmeren.roseapplemusic.data

import com.google.gson.annotations.SerializedName

class AppleMusicViesData {
    /**
     * Has no annotation, so it binds to the key singles exactly as spelled.
     */
    var singles: AppleMusicDataResponse? = null
    @SerializedName("appears-on")
    var appearsOn: AppleMusicDataResponse? = null
    @SerializedName("featured-artists")
    var featuredArtists: AppleMusicDataResponse? = null
    @SerializedName("similar-artists")
    var similarArtists: AppleMusicDataResponse? = null
    @SerializedName("appears-on-albums")
    var appearsOnAlbums: AppleMusicDataResponse? = null
    @SerializedName("featured-playlists")
    var featuredPlaylists: AppleMusicDataResponse? = null
    @SerializedName("featured-albums")
    var featuredAlbums: AppleMusicDataResponse? = null
    @SerializedName("top-songs")
    var topSongs: AppleMusicDataResponse? = null
    @SerializedName("compilation-albums")
    var compilationAlbums: AppleMusicDataResponse? = null
    /**
     * Its key is full-albums, which is separate from appears-on-albums and compilation-albums.
     */
    @SerializedName("full-albums")
    var fullAlbums : AppleMusicDataResponse? = null
}
