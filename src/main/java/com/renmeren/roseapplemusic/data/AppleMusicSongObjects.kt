package com.renmeren.roseapplemusic.data

/**
 * Element type only; nothing reads its fields.
 */
class AppleMusicSongObjects {
}
