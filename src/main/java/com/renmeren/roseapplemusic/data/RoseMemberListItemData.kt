/*
 * Wraps a single nullable member playlist.
 */
package com.renmeren.roseapplemusic.data

class RoseMemberListItemData {
    var playlist: RoseMemberPlayListItem? = null
}
