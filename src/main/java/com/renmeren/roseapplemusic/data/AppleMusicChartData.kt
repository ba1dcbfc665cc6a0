/*
 * Holds chart results as three optional lists: songs, albums and playlists.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicChartData {
    var songs : ArrayList<AppleMusicDataResponse>? = null
    var albums: ArrayList<AppleMusicDataResponse>? = null
    var playlists: ArrayList<AppleMusicDataResponse>? = null
}
