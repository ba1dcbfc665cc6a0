package com.renmeren.roseapplemusic.data

class ArtistRecentItem {
    /**
     * The member server's artist id.
     */
    var id: Int? = null
}
