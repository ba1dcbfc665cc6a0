/*
 * Paged member list built on RoseResponseState; the paging fields are read-only outside the class,
 * while members stays writable.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class RoseFriendResponsData : RoseResponseState() {
    var size: Int = 0
        private set
    var page: Int = 0
        private set
    var totalCount: Int = 0
        private set
    var last: Boolean = false
        private set
    var offset: Int = 0
        private set
    var members: ArrayList<RoseMemberItem>? = null
}
