/*
 * Mutable response wrapper holding a nullable list of AppleMusicRecommandData, which stays null
 * until set.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class AppleMusicRecommandResponse {
    var data: ArrayList<AppleMusicRecommandData>? = null
}
