/*
 * Adds a nullable list of member playlists to the inherited GroupResponseData fields.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class RoseMemberPlayListArrResponse : GroupResponseData() {
    var playlists: ArrayList<RoseMemberPlayListItem>? = null
}
