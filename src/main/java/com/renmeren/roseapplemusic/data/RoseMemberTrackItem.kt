package com.renmeren.roseapplemusic.data

/**
 * isFavorite, favorite and star are fields: setStar is called as a function, and both flags as
 * properties would need setFavorite.
 */
class RoseMemberTrackItem {
    var id: Int? = null
    var title: String? = null
    var thumbnailUrl: String? = null
    var type: String? = null
    var clientKey: String? = null
    var data: AppleMusicData? = null
    var duration: Int = 0
    @JvmField var isFavorite: Boolean = false
    @JvmField var favorite: Boolean = false
    @JvmField var star: Int = 0
    var artists: Array<String>? = null
    var albums: Array<String>? = null
    var album: RoseMemberAlbumItem? = null
    var playlist: RoseMemberPlayListItem? = null
    var playlistId: Int? = null

    fun setStar(star: Int) {
        this.star = star
    }
}
