/*
 * Immutable holder of audio format details for one asset; every field is nullable and defaults to
 * null, so any subset may be set.
 */
package com.renmeren.roseapplemusic.data

data class AppleMusicAudioQuality (
    val codec: String? = null,
    val bitRate: Int? = null,
    val sampleRate: Int? = null,
    val sampleRateLabel : String? = null,
    val bitDepth: Int? = null,
    val channels: Int? = null,
    val fileExtension:String? = null,
    val flavor:String? = null,
    val assetFlavor:String? = null,
    val assetURL:String? = null,
    val qualityLabel:String? = null
)
