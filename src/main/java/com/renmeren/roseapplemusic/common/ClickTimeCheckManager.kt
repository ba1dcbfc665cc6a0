package com.renmeren.roseapplemusic.common

import android.os.SystemClock

/**
 * Drops repeated taps: checkTime() is true when a tap comes within interval ms of the last
 * accepted one.
 */
class ClickTimeCheckManager(private val interval: Long) {
    private var lastTime = 0L

    fun checkTime(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastTime != 0L && now - lastTime < interval) return true
        lastTime = now
        return false
    }
}
