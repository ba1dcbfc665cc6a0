package com.renmeren.roseapplemusic.data

/**
 * One item to look up on the member server: its client key and type, plus the play data sent
 * with a recent track.
 */
class RoseMemberRecntCheckItem {
    var type: String? = null
    var clientKey: String? = null
    var data: AppleMusicData? = null
    var playUrl: String? = null
    var isRose: Boolean = false
}
