/*
 * Artist entry with a thumbnail list; isFavorite starts false and star 0.
 */
package com.renmeren.roseapplemusic.data

class RoseMemberArtistItem {
    var id: Int? = null
    var name: String? = null
    var thumbnail: List<String>? = null
    var type: String? = null
    var clientKey: String? = null
    var isFavorite: Boolean = false
    var star: Int = 0
}
