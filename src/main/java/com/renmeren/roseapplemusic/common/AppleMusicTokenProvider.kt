package com.renmeren.roseapplemusic.common

import android.content.Context

import com.apple.android.music.playback.TokenProvider

/**
 * Hands the player the tokens stored at sign-in: the developer token and the signed-in user's token.
 */
class AppleMusicTokenProvider(context: Context) : TokenProvider {
    override fun getDeveloperToken(): String = SharedPrefManager.getAppleMusicAccessToken() ?: ""

    override fun getUserToken(): String = SharedPrefManager.getAppleMusicUserToken() ?: ""
}
