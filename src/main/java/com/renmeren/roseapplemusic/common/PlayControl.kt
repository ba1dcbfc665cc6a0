/*
 * Base class for play controls that hand track lists to a queue service by file key. setDataStream
 * writes the data and returns its key, setQueueData passes that key to the bound service, and
 * setPlayUpdate broadcasts a per-type update. Subclasses must set the lateinit playNm before
 * calling setQueueData, because the log lines read it.
 */
package com.renmeren.roseapplemusic.common

import android.content.Context
import android.content.Intent
import android.os.DeadObjectException
import android.util.Log

import com.renmeren.roseapplemusic.media.MediaPlaybackService
import com.renmeren.roseapplemusic.utils.Utils
import com.renmeren.rosequeue.IQueueService

import java.io.File

abstract class PlayControl(val context: Context) {

    protected lateinit var playNm: String

    /**
     * The getter casts context, so any Context other than MediaPlaybackService throws
     * ClassCastException on first access.
     */
    val queueService: IQueueService?
        get() {
            return (context as MediaPlaybackService).mQueueService
        }

    fun setQueueData(mode: String, data: String?, position: Int, playType: Int, shuffle: Int) {

        // A null key does nothing at all.
        if (data != null) {

            try {

                // With no bound service, the elvis branch broadcasts a rebind request instead of
                // queueing.
                queueService?.setOpenPlaylist(mode, data, null, position, playType, shuffle)
                        ?: run {
                            Log.d("PlayControl", "rebind command :" + playNm)
                            context.sendBroadcast(Intent().setAction("com.renmeren.common.QUEUE_SERVICE_REBIND.APPLE_MUSIC"))
                        }

            } catch (e: DeadObjectException) {

                // A dead service deletes the file written for this key, then asks for a rebind.
                val file = File(Utils.DATA_PATH, "$data.json")

                if (file.exists())
                    file.delete()

                Log.d("PlayControl", "rebind command :" + playNm)
                context.sendBroadcast(Intent().setAction("com.renmeren.common.QUEUE_SERVICE_REBIND.APPLE_MUSIC"))
            }
        }
    }


    fun setPlayUpdate(play: String) {
        // With play "X", the action is "X_play_update".
        val intent = Intent("${play}_play_update")
        context.sendBroadcast(intent)
    }

    open fun setDataStream(data: Any): String? {
        // The key is the current time in milliseconds as text, and null means the write failed.
        val keyNm = System.currentTimeMillis().toString()
        Utils.makeFileCheck(keyNm)
        return if (Utils.writeMusicDataFile(keyNm, data)) {
            keyNm
        } else {
            null
        }
    }

}
