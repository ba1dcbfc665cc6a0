/*
 * Apple Music play control. It sets playNm when constructed. setQueue writes the track list to a
 * file, passes the resulting key to the queue service, and broadcasts a play update only if the
 * write succeeded.
 */
package com.renmeren.roseapplemusic.common

import android.content.Context

import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseapplemusic.data.AppleMusicData

class PlayAppleMusicControl(context: Context) : PlayControl(context) {

    init {
        playNm = ControlConst.PLAY_TYPE.APPLE_MUSIC.toString()
    }

    fun setQueue(item: ArrayList<AppleMusicData>, position: Int, playType: Int, shuffle: Int) {
        val key = setDataStream(item)

        if (key != null) {
            setQueueData(playNm, key, position, playType, shuffle)
            setPlayUpdate(playNm)
        }
    }
}
