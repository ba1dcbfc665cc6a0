/*
 * Adds a nullable list of member albums to the inherited GroupResponseData fields.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class RoseMemberAlbumsResponse : GroupResponseData() {
    var albums: ArrayList<RoseMemberAlbumItem>? = null
}
