package com.renmeren.roseapplemusic.data

/**
 * id stays null when the member server holds no record for the checked key.
 */
class RoseMemberRecentCheckResponseData {
    var id: Int? = null
    var thumbnail: String? = null
    var thumbnailUrl: String? = null
}
