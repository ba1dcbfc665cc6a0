/*
 * Wraps one media session whose callbacks drive the player given through setPlayer: play, pause,
 * stop and seek pass straight through, while a queue is built by a swap command followed by added
 * items and then prepared or played by media id. Durations come from looking ids up in the list
 * shared with the service. updateQueue and updatePlaybackState publish metadata and state to
 * controllers. Transport calls made before setPlayer do nothing, while queue edits and shuffle
 * changes still apply to the session.
 */
package com.renmeren.roseapplemusic.media

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.apple.android.music.playback.controller.MediaPlayerController
import com.apple.android.music.playback.model.PlayerMediaItem
import com.renmeren.roseapplemusic.data.AppleMusicData
import com.renmeren.roseapplemusic.model.Song
import com.renmeren.roseapplemusic.utils.Utils

/**
 * Owns the media session of [MediaPlaybackService] and drives the player from its callbacks.
 * The tracks are those of the list the service keeps; a catalog id is looked up there for its
 * duration.
 */
class MediaSessionManager(context: Context, private val mArr: ArrayList<AppleMusicData>) {
    private val mediaSession = MediaSessionCompat(context, TAG)
    /**
     * Local copy of the session queue; each item's queue id is the list size when it was added, so
     * ids run 0, 1, 2 after a swap.
     */
    private val queue = ArrayList<MediaSessionCompat.QueueItem>()
    private var player: MediaPlayerController? = null
    private var currentSong: Song? = null

    // true while the app itself stops playback, so the end of the item does not advance the queue
    private var trackEndCheck = false

    val sessionToken: MediaSessionCompat.Token
        get() = mediaSession.sessionToken

    /**
     * The track of the service's list that the player holds, or null.
     */
    val currentItem: AppleMusicData?
        get() {
            // Any missing link in the player's current item gives null; otherwise the store id is
            // looked up in the shared list.
            val mediaId = player?.currentItem?.item?.subscriptionStoreId ?: return null
            return Utils.getItemforMediaId(mArr, mediaId)
        }

    init {
        // FLAG_HANDLES_QUEUE_COMMANDS lets controllers send add-queue-item calls, which
        // onAddQueueItem depends on.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
        mediaSession.setCallback(SessionCallback())
        mediaSession.isActive = true
    }

    fun setPlayer(player: MediaPlayerController) {
        this.player = player
    }

    fun setTrackEndCheck(check: Boolean) {
        trackEndCheck = check
    }

    fun isTrackEndCheck(): Boolean = trackEndCheck

    /**
     * Shows the given song as the session's current track.
     */
    fun updateQueue(song: Song?) {
        currentSong = song
        // A null song is passed on as null metadata; the song is also kept for the current-track
        // command.
        mediaSession.setMetadata(song?.toMediaMetadataCompat())
    }

    fun updatePlaybackState(state: Int) {
        // Playback that starts again ends any stop the app made itself.
        if (state == PlaybackStateCompat.STATE_PLAYING) trackEndCheck = false
        // Speed 1 only while playing, so clients advance the position from the reported one, e.g.
        // 30000 ms stays 30000 ms while paused but grows in real time while playing.
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, player?.currentPosition ?: 0L, speed)
                .build())
    }

    fun onDestroy() {
        mediaSession.isActive = false
        mediaSession.release()
    }

    private fun playerItem(mediaId: String): PlayerMediaItem {
        // Pairs the id with its duration from the shared list, or 0 when the lookup or the
        // duration is missing.
        return PlayerMediaItem(mediaId, Utils.getItemforMediaId(mArr, mediaId)?.attributes?.durationInMillis ?: 0L)
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            when (command) {
                COMMAND_SWAP_QUEUE -> {
                    // The new queue replaces the old one; 1 tells the caller to queue and prepare it.
                    queue.clear()
                    // setQueue is given a copy, so later edits of the local list do not touch the
                    // list just published.
                    mediaSession.setQueue(ArrayList(queue))
                    mediaSession.setQueueTitle(extras?.getString(EXTRA_QUEUE_IDENTIFIER))
                    // 0 goes back when no player has been set yet.
                    cb?.send(if (player != null) 1 else 0, null)
                }
                COMMAND_GET_CURRENT_TRACK -> {
                    val song = currentSong
                    // Result code 1 with the song when one has been shown, else 0 with a null
                    // entry.
                    cb?.send(if (song != null) 1 else 0, Bundle().apply {
                        putParcelable(MediaPlaybackService.EXTRA_CURRENT_ITEM, song)
                    })
                }
            }
        }

        override fun onAddQueueItem(description: MediaDescriptionCompat) {
            // The new item's id is the count before adding, so the first item after a swap gets 0
            // and the third gets 2.
            queue.add(MediaSessionCompat.QueueItem(description, queue.size.toLong()))
            mediaSession.setQueue(ArrayList(queue))
        }

        override fun onPrepare() {
            // Items without a media id are skipped and an empty queue prepares nothing; here 0 and
            // false are passed, where onPlayFromMediaId passes the item's index and true.
            val ids = queue.mapNotNull { it.description.mediaId }
            if (ids.isNotEmpty()) player?.prepare(ids.map { playerItem(it) }, 0, false)
        }

        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            val player = player ?: return
            // When the player already holds this id it is resumed instead of being prepared again.
            if (player.currentItem?.item?.subscriptionStoreId == mediaId) {
                player.play()
                return
            }
            val ids = queue.mapNotNull { it.description.mediaId }
            // An id in the queue prepares the whole queue from its index, e.g. the third of five
            // ids gives index 2; any other id is prepared alone at index 0.
            if (mediaId in ids) {
                player.prepare(ids.map { playerItem(it) }, ids.indexOf(mediaId), true)
            } else {
                player.prepare(listOf(playerItem(mediaId)), 0, true)
            }
        }

        override fun onPlay() {
            player?.play()
        }

        override fun onPause() {
            player?.pause()
        }

        override fun onStop() {
            // Set before the stop so the end it causes counts as the app's own;
            // updatePlaybackState clears it once playing starts again.
            trackEndCheck = true
            player?.stop()
        }

        override fun onSeekTo(pos: Long) {
            player?.seekToPosition(pos)
        }

        override fun onSetShuffleMode(shuffleMode: Int) {
            // Only records the mode on the session; the player's order is not changed here.
            mediaSession.setShuffleMode(shuffleMode)
        }
    }

    companion object {
        private const val TAG = "MediaSessionManager"

        const val COMMAND_SWAP_QUEUE = "com.renmeren.roseapplemusic.media.COMMAND_SWAP_QUEUE"
        const val COMMAND_GET_CURRENT_TRACK = "com.renmeren.roseapplemusic.media.COMMAND_GET_CURRENT_TRACK"
        const val EXTRA_QUEUE_IDENTIFIER = "com.renmeren.roseapplemusic.media.EXTRA_QUEUE_IDENTIFIER"

        /**
         * Advertised with every state update; actions not listed here are not offered to
         * controllers.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_PREPARE or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
    }
}
