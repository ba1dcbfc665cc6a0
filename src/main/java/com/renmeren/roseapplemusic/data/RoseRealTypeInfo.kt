/*
 * Carries only a realType string, which stays null until set.
 */
package com.renmeren.roseapplemusic.data

class RoseRealTypeInfo {
    var realType: String? = null
}
