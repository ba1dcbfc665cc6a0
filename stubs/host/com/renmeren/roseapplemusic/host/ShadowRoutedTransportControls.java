package com.renmeren.roseapplemusic.host;

import android.media.Rating;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the system's media session service for transport controls: each call reaches the
 * callback of the in-process session with the controller's token (see ShadowRoutedMediaSession).
 */
@Implements(MediaController.TransportControls.class)
public class ShadowRoutedTransportControls {
    @RealObject
    private MediaController.TransportControls realControls;

    private ShadowRoutedMediaSession.Dispatch session() {
        MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
        return ShadowRoutedMediaSession.dispatch(controller.getSessionToken());
    }

    private interface Call {
        void on(ShadowRoutedMediaSession.Dispatch session);
    }

    private void route(Call call) {
        ShadowRoutedMediaSession.Dispatch session = session();
        // Calls are dropped without error when no in-process session with a callback has the
        // controller's token.
        if (session != null) call.on(session);
    }

    @Implementation
    protected void prepare() {
        route(s -> s.dispatchPrepare(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void prepareFromMediaId(String mediaId, Bundle extras) {
        // No argument is checked here: the framework throws IllegalArgumentException for a null or
        // empty media id, URI or custom action, which these methods pass straight to the session's
        // callback.
        route(s -> s.dispatchPrepareFromMediaId(ShadowRoutedMediaSession.caller(), mediaId, extras));
    }

    @Implementation
    protected void prepareFromSearch(String query, Bundle extras) {
        route(s -> s.dispatchPrepareFromSearch(ShadowRoutedMediaSession.caller(), query, extras));
    }

    @Implementation
    protected void prepareFromUri(Uri uri, Bundle extras) {
        route(s -> s.dispatchPrepareFromUri(ShadowRoutedMediaSession.caller(), uri, extras));
    }

    @Implementation
    protected void play() {
        route(s -> s.dispatchPlay(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void playFromMediaId(String mediaId, Bundle extras) {
        route(s -> s.dispatchPlayFromMediaId(ShadowRoutedMediaSession.caller(), mediaId, extras));
    }

    @Implementation
    protected void playFromSearch(String query, Bundle extras) {
        route(s -> s.dispatchPlayFromSearch(ShadowRoutedMediaSession.caller(), query, extras));
    }

    @Implementation
    protected void playFromUri(Uri uri, Bundle extras) {
        route(s -> s.dispatchPlayFromUri(ShadowRoutedMediaSession.caller(), uri, extras));
    }

    @Implementation
    protected void skipToQueueItem(long id) {
        route(s -> s.dispatchSkipToItem(ShadowRoutedMediaSession.caller(), id));
    }

    @Implementation
    protected void pause() {
        route(s -> s.dispatchPause(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void stop() {
        route(s -> s.dispatchStop(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void seekTo(long pos) {
        route(s -> s.dispatchSeekTo(ShadowRoutedMediaSession.caller(), pos));
    }

    @Implementation
    protected void fastForward() {
        route(s -> s.dispatchFastForward(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void skipToNext() {
        route(s -> s.dispatchNext(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void rewind() {
        route(s -> s.dispatchRewind(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void skipToPrevious() {
        route(s -> s.dispatchPrevious(ShadowRoutedMediaSession.caller()));
    }

    @Implementation
    protected void setRating(Rating rating) {
        route(s -> s.dispatchRate(ShadowRoutedMediaSession.caller(), rating));
    }

    @Implementation
    protected void setPlaybackSpeed(float speed) {
        route(s -> s.dispatchSetPlaybackSpeed(ShadowRoutedMediaSession.caller(), speed));
    }

    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        route(s -> s.dispatchCustomAction(ShadowRoutedMediaSession.caller(), action, args));
    }
}
