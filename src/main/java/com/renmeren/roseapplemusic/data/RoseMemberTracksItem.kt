/*
 * Wraps a list of track items, null until assigned.
 */
package com.renmeren.roseapplemusic.data

import java.util.ArrayList

class RoseMemberTracksItem {
    var tracks: ArrayList<RoseMemberTrackItem>? = null
}
