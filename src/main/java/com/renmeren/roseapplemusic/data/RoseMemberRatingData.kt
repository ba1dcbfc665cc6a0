package com.renmeren.roseapplemusic.data

import java.util.ArrayList

/**
 * Create and rating body: one item section for the path's type, and ratingInfo when a rating
 * changes.
 */
class RoseMemberRatingData {
    var album: RoseMemberAlbumItem? = null
    var artist: RoseMemberArtistItem? = null
    var playlist: RoseMemberPlayListItem? = null
    var track: RoseMemberTrackItem? = null
    var tracks: ArrayList<RoseMemberTrackItem>? = null
    var ratingInfo: RoseMemberRatingInfo? = null
}
