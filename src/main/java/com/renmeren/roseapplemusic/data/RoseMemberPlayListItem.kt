package com.renmeren.roseapplemusic.data

/**
 * isFavorite and favorite are fields, since as Kotlin properties both would need setFavorite.
 */
class RoseMemberPlayListItem {
    var id: Int? = null
    var title: String? = null
    var thumbnail: String? = null
    var type: String? = null
    var clientKey: String? = null
    @JvmField var isFavorite: Boolean = false
    @JvmField var favorite: Boolean = false
    var isRose: Boolean = false
    var star: Int = 0
    var data: RoseRealTypeInfo? = null
}
