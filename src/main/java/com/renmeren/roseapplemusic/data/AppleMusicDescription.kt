/*
 * Holds a standard text and a short text, both null until set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicDescription {
    var standard : String? = null
    var short: String? = null
}
