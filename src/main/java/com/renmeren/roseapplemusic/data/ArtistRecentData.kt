/*
 * Wraps a nullable list of recent artist entries.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class ArtistRecentData {
    var artistList: ArrayList<ArtistRecentItem>? = null
}
