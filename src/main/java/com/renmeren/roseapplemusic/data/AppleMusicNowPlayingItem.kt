/*
 * Immutable holder of item metadata; the text fields default to null and durationInMillis defaults
 * to zero.
 */
package com.renmeren.roseapplemusic.data

data class AppleMusicNowPlayingItem(
    val id: String? = null,
    val title: String? = null,
    val artistName: String? = null,
    val albumName: String? = null,
    val durationInMillis: Long = 0L,
    val artworkURL: String? = null
)
