/*
 * Holds a user token and a storefront, both starting as empty strings and never null.
 */
package com.renmeren.roseapplemusic.data

class AppleMusicUserItem {
    var userToken: String = ""
    var storefront: String = ""
}
