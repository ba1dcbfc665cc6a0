package com.renmeren.roseapplemusic.utils

import android.util.Log

/**
 * Debug log that prints only while isLog is on (switched by the log broadcast).
 */
object LogUtil {
    @JvmStatic
    var isLog: Boolean = false

    @JvmStatic
    fun logD(tag: String, msg: String) {
        if (isLog) Log.d(tag, msg)
    }
}
