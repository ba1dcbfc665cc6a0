/*
 * Mutable attribute holder whose five fields are all nullable and stay null until assigned; title
 * is an AppleMusicStringDisplay.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class AppleMusicRecommandAttributes {
    var isGroupRecommendation : Boolean? = null
    var kind : String? = null
    var nextUpdateDate : String? = null
    var resourceTypes : ArrayList<String>? = null
    var title : AppleMusicStringDisplay? = null
}
