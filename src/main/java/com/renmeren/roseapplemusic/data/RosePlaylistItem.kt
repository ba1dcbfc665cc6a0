package com.renmeren.roseapplemusic.data

/**
 * playlist is itself JSON of a RoseMemberPlayListItem; type is where it came from, such as
 * "rose_playlist" or "library-playlists".
 */
class RosePlaylistItem {
    var type: String? = null
    var playlist: String? = null
}
