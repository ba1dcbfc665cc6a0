package com.renmeren.roseapplemusic.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the system's media session service, which Robolectric lacks: a session with a callback
 * is known by its token, so controllers of that token reach it (ShadowRoutedMediaController,
 * ShadowRoutedTransportControls) and read its flags and queue, and its metadata and playback state
 * reach their callbacks.
 * Enabled by HostTestBase's @Config(shadows = ...).
 */
@Implements(MediaSession.class)
public class ShadowRoutedMediaSession extends ShadowMediaSession {
    private static final List<MediaSession> SESSIONS = new ArrayList<>();

    @RealObject
    private MediaSession realSession;
    private long flags;
    private List<MediaSession.QueueItem> queue;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        reflector(SessionReflector.class, realSession).setCallback(callback, handler);
        synchronized (SESSIONS) {
            SESSIONS.remove(realSession);
            // Only sessions with a callback are listed, so controllers of a session without one
            // get flags 0, a null queue and no commands, unlike the framework.
            if (callback != null) SESSIONS.add(realSession);
        }
    }

    @Implementation
    protected void release() {
        synchronized (SESSIONS) {
            SESSIONS.remove(realSession);
        }
        reflector(SessionReflector.class, realSession).release();
    }

    @Implementation
    protected void setFlags(int flags) {
        reflector(SessionReflector.class, realSession).setFlags(flags);
        this.flags = flags;
    }

    @Implementation
    protected void setQueue(List<MediaSession.QueueItem> queue) {
        reflector(SessionReflector.class, realSession).setQueue(queue);
        this.queue = queue == null ? null : new ArrayList<>(queue);
    }

    long flags() {
        return flags;
    }

    List<MediaSession.QueueItem> queue() {
        // The same list object goes to every getQueue call, so a caller that changes it changes
        // what later calls see; the framework hands out a new list each time.
        return queue;
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        reflector(SessionReflector.class, realSession).setMetadata(metadata);
        for (MediaController c : ShadowRoutedMediaController.controllersOf(realSession.getSessionToken())) {
            ShadowRoutedMediaController shadow = Shadow.extract(c);
            // Controller callbacks run on the main looper, not on the Handler given to
            // registerCallback as in the framework; playback state below is delivered the same
            // way.
            new Handler(Looper.getMainLooper()).post(() -> shadow.executeOnMetadataChanged(metadata));
        }
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        reflector(SessionReflector.class, realSession).setPlaybackState(state);
        for (MediaController c : ShadowRoutedMediaController.controllersOf(realSession.getSessionToken())) {
            ShadowRoutedMediaController shadow = Shadow.extract(c);
            new Handler(Looper.getMainLooper()).post(() -> shadow.executeOnPlaybackStateChanged(state));
        }
    }

    /** The session with a callback whose token is this one, or null. */
    static MediaSession sessionOf(MediaSession.Token token) {
        if (token == null) return null;
        synchronized (SESSIONS) {
            for (MediaSession s : SESSIONS) if (s.getSessionToken() == token) return s;
            for (MediaSession s : SESSIONS) if (token.equals(s.getSessionToken())) return s;
        }
        return null;
    }

    /** The framework's own way in: the session's callback handler, which knows the caller. */
    static Dispatch dispatch(MediaSession.Token token) {
        MediaSession session = sessionOf(token);
        return session == null ? null : reflector(Dispatch.class, session);
    }

    static RemoteUserInfo caller() {
        return new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
    }

    @Resetter
    public static void reset() {
        synchronized (SESSIONS) {
            SESSIONS.clear();
        }
        ShadowMediaSession.reset();
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void release();

        @Direct
        void setFlags(int flags);

        @Direct
        void setQueue(List<MediaSession.QueueItem> queue);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);
    }

    @ForType(MediaSession.class)
    interface Dispatch {
        void dispatchCommand(RemoteUserInfo caller, String command, Bundle args, ResultReceiver cb);

        void dispatchPrepare(RemoteUserInfo caller);

        void dispatchPrepareFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchPrepareFromSearch(RemoteUserInfo caller, String query, Bundle extras);

        void dispatchPrepareFromUri(RemoteUserInfo caller, Uri uri, Bundle extras);

        void dispatchPlay(RemoteUserInfo caller);

        void dispatchPlayFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchPlayFromSearch(RemoteUserInfo caller, String query, Bundle extras);

        void dispatchPlayFromUri(RemoteUserInfo caller, Uri uri, Bundle extras);

        void dispatchSkipToItem(RemoteUserInfo caller, long id);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchFastForward(RemoteUserInfo caller);

        void dispatchRewind(RemoteUserInfo caller);

        void dispatchSeekTo(RemoteUserInfo caller, long pos);

        void dispatchRate(RemoteUserInfo caller, Rating rating);

        void dispatchSetPlaybackSpeed(RemoteUserInfo caller, float speed);

        void dispatchCustomAction(RemoteUserInfo caller, String action, Bundle args);
    }
}
