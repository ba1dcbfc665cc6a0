package com.renmeren.roseapplemusic.media

import com.renmeren.roseapplemusic.data.AppleMusicDataResponse
import com.renmeren.roseapplemusic.network.AppleMusicCall
import com.renmeren.roseapplemusic.utils.LogUtil

/**
 * Network listener for the song info request of a single queue source.
 * Sets the first returned song as data source, or reports an error.
 */
class SingleSourceQueueListener
/**
 * @param service the playback service that receives the data source or error
 */
constructor(private val service: MediaPlaybackService) : AppleMusicCall.Companion.OnCallNetworkListener {
    override fun onSuccess(networkResponse: Any?) {
        LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  getSongInfo onSuccess 1")

        // A null list, an empty list and onFail all end in service.onError(QUEUE_MSG_PLAY_ERROR), so
        // the service sees all three the same way.
        val response = networkResponse as AppleMusicDataResponse
        val data = response.data
        if (data == null) {
            LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  getSongInfo data null onFail next")
            service.onError(MediaPlaybackService.QUEUE_MSG_PLAY_ERROR)
        } else {
            LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  getSongInfo onSuccess 2")

            if (data.isNotEmpty()) {
                LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  getSongInfo onSuccess 3")

                // Only the first returned song becomes the data source. Any further items are
                // ignored.
                service.setDataSource(data[0])
            } else {
                LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  getSongInfo arr size 0 onFail next")
                service.onError(MediaPlaybackService.QUEUE_MSG_PLAY_ERROR)
            }
        }
    }

    override fun onFail() {
        LogUtil.logD(MediaPlaybackService.TAG, "[" + MediaPlaybackService.TAG + "]  getSongInfo onFail next")
        service.onError(MediaPlaybackService.QUEUE_MSG_PLAY_ERROR)
    }
}
