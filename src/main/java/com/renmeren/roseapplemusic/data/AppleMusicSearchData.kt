/*
 * Groups search results by kind (songs, albums, artists, playlists), each nullable and null until
 * set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicSearchData {
    var songs: AppleMusicDataResponse? = null
    var albums: AppleMusicDataResponse? = null
    var artists: AppleMusicDataResponse? = null
    var playlists: AppleMusicDataResponse? = null
}
