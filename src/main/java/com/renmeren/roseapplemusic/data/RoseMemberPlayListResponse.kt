/*
 * Wraps a single playlist item as one response body.
 */
package com.renmeren.roseapplemusic.data

class RoseMemberPlayListResponse {
    /**
     * Null until assigned.
     */
    var playlist: RoseMemberPlayListItem? = null
}
