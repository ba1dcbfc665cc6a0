/*
 * Holds a nullable list of storefront entries under one data field.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class AppleMusicStorefrontResponse {
    var data: ArrayList<AppleMusicStorefrontsData>? = null
}
