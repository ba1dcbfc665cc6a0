package com.renmeren.roseapplemusic.data

/**
 * Fields, not properties: a Kotlin isFavorite and favorite would both need setFavorite.
 */
class RoseMemberRatingInfo {
    @JvmField var type: String? = null
    @JvmField var isFavorite: Boolean = false
    @JvmField var favorite: Boolean = false
    @JvmField var star: Int = 0
}
