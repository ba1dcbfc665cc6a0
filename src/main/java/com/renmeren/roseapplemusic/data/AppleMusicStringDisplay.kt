/*
 * Carries one nullable text value for display, null until assigned.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicStringDisplay {

    var stringForDisplay: String? = null
}
