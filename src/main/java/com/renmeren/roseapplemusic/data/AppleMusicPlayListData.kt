/*
 * Mutable wrapper around a nullable list of AppleMusicData entries, which stays null until it is
 * assigned.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class AppleMusicPlayListData {
    var data : ArrayList<AppleMusicData>? = null
}
