/*
 * Adds one nullable member album to the inherited GroupResponseData fields.
 */
package com.renmeren.roseapplemusic.data

class RoseMemberAlbumResponse : GroupResponseData() {
    var album: RoseMemberAlbumItem? = null
}
