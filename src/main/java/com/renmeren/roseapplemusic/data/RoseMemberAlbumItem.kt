/*
 * Album entry with title, thumbnail, client key and rating fields; nullable fields start null.
 */
package com.renmeren.roseapplemusic.data

class RoseMemberAlbumItem {
    var id: Int? = null
    var title: String? = null
    var thumbnail: String? = null
    var type: String? = null
    var clientKey: String? = null
    var isFavorite: Boolean = false
    var star: Int = 0
    var data: RoseRealTypeInfo? = null
}
