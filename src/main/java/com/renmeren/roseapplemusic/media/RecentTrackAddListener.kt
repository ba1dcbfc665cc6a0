package com.renmeren.roseapplemusic.media

import android.content.Context

import com.renmeren.roseapplemusic.async.RecentArtistAddAsyncTask
import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.network.RoseMemberCall

/**
 * Network listener that records the received track as a recent track and
 * its artists as recent artists.
 */
internal class RecentTrackAddListener(
        /**
         * Context used for the follow-up network calls and the async task.
         */
        private val context: Context, private val playlist: String?
) : AppleMusicCall.Companion.OnCallNetworkListener {
    /**
     * If the response holds at least one track, requests its artists and
     * adds the first track to the recent tracks.
     *
     * @param networkResponse response from AppleMusicCall
     */
    override fun onSuccess(networkResponse: Any?) {
        // The cast throws ClassCastException if the response is not an AppleMusicDataResponse.
        val response = networkResponse as AppleMusicDataResponse
        response.data?.let { tracks ->
            if (tracks.isNotEmpty()) {
                // Only the first track is used. Its artist lookup is only started here, and
                // addRecentTrack below runs without waiting for it, so a failed lookup still
                // records the track.
                AppleMusicCall.getMultiArtistInfo(context, tracks[0],
                        object : AppleMusicCall.Companion.OnCallNetworkListener {
                            override fun onSuccess(networkResponse: Any?) {
                                val artistResponse = networkResponse as AppleMusicDataResponse
                                artistResponse.data?.let { artists ->
                                    if (artists.isNotEmpty()) {
                                        // Recent artists are added only for a non-empty artist
                                        // list. A null or empty list, or onFail, records no
                                        // artists.
                                        RecentArtistAddAsyncTask(context, artists).execute()
                                    }
                                }
                            }

                            override fun onFail() {
                            }
                        })
                RoseMemberCall.addRecentTrack(context, tracks[0], playlist)
            }
        }
    }

    /**
     * Failures are ignored.
     */
    override fun onFail() {
    }
}
