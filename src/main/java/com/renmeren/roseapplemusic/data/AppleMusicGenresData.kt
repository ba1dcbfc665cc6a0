/*
 * Holds a genre's id and its attributes, both null until filled.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicGenresData {
    var id: String? = null
    var attributes: AppleMusicAttributesData? = null
}
