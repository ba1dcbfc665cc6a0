/*
 * Wraps a list of genre entries under data, null until set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicGenresResponse {
    var data: ArrayList<AppleMusicGenresData>? = null
}
