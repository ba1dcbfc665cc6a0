/*
 * Manages one connection to MediaPlaybackService for a screen: onStart builds and connects a
 * browser, and the connection callback makes a controller from the session token, hands it each
 * stored callback, subscribes to the browser's root and then calls the onConnected hook. The
 * callbacks list outlives any controller, so registrations made while disconnected reach the next
 * controller. onStop and a suspended connection detach those callbacks and drop the controller;
 * only onStop also disconnects the browser.
 */
package com.renmeren.roseapplemusic.media

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat

/**
 * Connects a MediaBrowserCompat to [MediaPlaybackService]. Once connected, [mediaController] and
 * [transportControls] reach the service's media session; callbacks registered before that are
 * handed to the controller when it exists.
 */
open class MediaBrowserController(private val context: Context) {
    private var mediaBrowser: MediaBrowserCompat? = null
    private val callbacks = ArrayList<MediaControllerCompat.Callback>()

    var mediaController: MediaControllerCompat? = null
        private set

    val transportControls: MediaControllerCompat.TransportControls?
        get() = mediaController?.transportControls

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // Returns without building a controller when onStop has already cleared the browser.
            val browser = mediaBrowser ?: return
            val controller = MediaControllerCompat(context, browser.sessionToken)
            mediaController = controller
            for (callback in callbacks) controller.registerCallback(callback)
            // Children of the root arrive later through subscriptionCallback and are passed to the
            // overridable onChildrenLoaded.
            browser.subscribe(browser.root, subscriptionCallback)
            this@MediaBrowserController.onConnected(controller)
        }

        override fun onConnectionSuspended() {
            releaseController()
        }
    }

    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            this@MediaBrowserController.onChildrenLoaded(parentId, children)
        }
    }

    fun onStart() {
        // The null check stops repeated onStart calls from opening a second connection; onStop
        // clears the field, so the next onStart connects afresh.
        if (mediaBrowser == null) {
            mediaBrowser = MediaBrowserCompat(context, ComponentName(context, MediaPlaybackService::class.java),
                    connectionCallback, null).apply { connect() }
        }
    }

    fun onStop() {
        releaseController()
        mediaBrowser?.disconnect()
        mediaBrowser = null
    }

    fun registerCallback(callback: MediaControllerCompat.Callback) {
        // The callback is stored even while disconnected, so onConnected registers it once a
        // controller exists.
        callbacks.add(callback)
        mediaController?.registerCallback(callback)
    }

    fun unregisterCallback(callback: MediaControllerCompat.Callback) {
        callbacks.remove(callback)
        mediaController?.unregisterCallback(callback)
    }

    private fun releaseController() {
        // Does nothing when there is no controller, as after a suspension followed by onStop, or
        // before any connection.
        val controller = mediaController ?: return
        for (callback in callbacks) controller.unregisterCallback(callback)
        mediaController = null
    }

    open fun onConnected(mediaController: MediaControllerCompat) {}

    open fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {}
}
