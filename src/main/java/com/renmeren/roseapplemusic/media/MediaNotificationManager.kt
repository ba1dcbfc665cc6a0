package com.renmeren.roseapplemusic.media

/**
 * Notification side of the playback service. The service never enters the foreground, so no
 * notification is posted.
 */
class MediaNotificationManager(private val service: MediaPlaybackService)
