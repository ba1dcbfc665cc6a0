/*
 * Reports whether a RoseMemberCall network request succeeded by logging it and showing a toast
 * with text from the service's string resources; the response itself is never read.
 */
package com.renmeren.roseapplemusic.media

import android.util.Log

import com.renmeren.roseapplemusic.R
import com.renmeren.roseapplemusic.network.RoseMemberCall
import com.renmeren.roseapplemusic.utils.Utils

import retrofit2.Response

/**
 * The service is both the Context the toast is shown in and the source of its text.
 */
internal class PlaybackErrorTokenListener(private val service: MediaPlaybackService) : RoseMemberCall.onCallNetworkListener {

    override fun onSuccess(networkResponse: Response<*>?) {
        Log.d("getShazamToken", "  accesstoken_refresh_sucess !!!")
        Utils.showToast(service, service.getString(R.string.toast_accesstoken_refresh_sucess))
    }

    override fun onFail() {
        Log.d("getShazamToken", "  accesstoken_refresh_fail !!!")
        Utils.showToast(service, service.getString(R.string.toast_accesstoken_refresh_fail))
    }
}
