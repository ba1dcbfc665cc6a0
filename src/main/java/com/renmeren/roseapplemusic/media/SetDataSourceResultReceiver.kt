package com.renmeren.roseapplemusic.media

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.renmeren.roseapplemusic.utils.LogUtil

/**
 * Callback for when a new song is ready to be played.
 */
internal class SetDataSourceResultReceiver
/**
 * Only constructor. All possible parameters must be passed in.
 *
 * @param songs           list of songs to add to play queue
 * @param mediaController reference to the player
 * @param songMetadata    metadata of current song
 * @param connection      reference to the MediaBrowserConnection
 */
constructor(
        /**
         * ArrayList<MediaItem> filled with MediaItem of all the songs
         * being added to play queue.
        */
        private val songs: ArrayList<MediaBrowserCompat.MediaItem>,
        /**
         * Reference to the player. Used for adding all songs to the queue and
         * for preparing playback.
        */
        private val mediaController: MediaControllerCompat,
        /**
         * MediaDescription of the current song.
         * Used to start playback of current song.
        */
        private val songMetadata: MediaDescriptionCompat,
        /**
         * Reference to the MediaBrowserConnection. Used to play songs.
        */
        private val connection: MediaPlaybackService.MediaBrowserConnection) : ResultReceiver(null) {
    /**
     * Receives the result of [MediaPlaybackService.setDataSource]
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Only result code 1 queues the songs and prepares playback. With any other code, playback
        // of the current song still starts below.
        if (resultCode == 1) {
            // The list is read when the result arrives, so the songs it holds at that moment are
            // queued, in list order.
            for (item in songs) {
                mediaController.addQueueItem(item.description)
            }

            val transportControls = mediaController.transportControls
            // If transportControls is null, prepare is skipped without any error.
            transportControls?.prepare()
        }

        LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  playFromMediaId title = " + songMetadata.title)
        // Shuffle is turned off before play starts, so the queue plays in the order the songs were
        // added.
        connection.transportControls?.setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE)
        // This runs for every result code and starts the song of songMetadata.
        connection.transportControls?.playFromMediaId(songMetadata.mediaId,null)
    }
}
