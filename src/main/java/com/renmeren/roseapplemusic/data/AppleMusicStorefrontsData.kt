/*
 * Holds only a storefront id, which stays null until set.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicStorefrontsData {
    var id: String? = null
}
