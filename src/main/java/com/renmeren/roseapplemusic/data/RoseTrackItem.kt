package com.renmeren.roseapplemusic.data

import com.renmeren.remotecontrol.define.ControlConst

/**
 * A track handed to the queue app: its service and the track as JSON. Fields, so that setTrack
 * can be a plain function.
 */
class RoseTrackItem() {
    @JvmField var PLAY_TAG: ControlConst.PLAY_TYPE? = null
    @JvmField var track: String? = null

    constructor(playTag: ControlConst.PLAY_TYPE, track: String) : this() {
        PLAY_TAG = playTag
        this.track = track
    }

    fun setTrack(track: String?) {
        this.track = track
    }
}
