/*
 * Asks another app's content provider for the current VU meter mode by inserting into a fixed URI
 * and reading an integer from the URI it returns.
 */
package com.renmeren.roseapplemusic.common

import android.content.ContentValues
import android.content.Context
import android.net.Uri

object VuMeterProvider {
    const val AUTHORITY = "com.renmeren.rosevumeter.VuMeterProvider"
    const val VU_MODE_GET = "VU_MODE_GET"

    fun getVuMeter(pContext: Context):Int {
        // The mode is the second path segment of the returned URI; the call throws if the insert
        // yields null or that segment is not a number.
        return pContext.contentResolver.insert(Uri.parse("content://" + AUTHORITY + "/" + VU_MODE_GET), ContentValues())!!.pathSegments[1].toInt()
    }
}
