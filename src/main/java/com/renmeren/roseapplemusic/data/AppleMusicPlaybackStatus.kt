/*
 * Snapshot of player state covering position, duration, progress, volume, the current item and
 * audio quality. The index fields default to -1; the other fields default to zero, false or null.
 */
package com.renmeren.roseapplemusic.data

data class AppleMusicPlaybackStatus(
    val event: String? = null,
    val ready: Boolean = false,
    val authorized: Boolean = false,
    var isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val playbackState: Int = -1,
    val playbackStateName: String? = null,
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val progress: Double = 0.0,
    val remainingSec: Double = 0.0,
    val volume: Double = 0.0,
    val nowPlayingItemIndex: Int = -1,
    val nowPlayingItem: AppleMusicNowPlayingItem? = null,
    val audioQuality: AppleMusicAudioQuality? = null,
    val timestamp: Long = 0L
)
