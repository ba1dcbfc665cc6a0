package com.renmeren.roseapplemusic.data

import java.util.ArrayList

/**
 * Only the section matching the check path is set; the others stay null.
 */
class RoseMemberRecentCheckData {
    var album: RoseMemberRecntCheckItem? = null
    var artist: RoseMemberRecntCheckItem? = null
    var playlist: RoseMemberRecntCheckItem? = null
    var tracks: ArrayList<RoseMemberRecntCheckItem>? = null
}
