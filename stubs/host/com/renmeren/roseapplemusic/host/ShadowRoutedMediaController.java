package com.renmeren.roseapplemusic.host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;

/**
 * Stands in for the system's media session service on the controller side: sendCommand reaches the
 * callback of the in-process session with the controller's token, whose flags and queue it reads
 * (see ShadowRoutedMediaSession).
 */
@Implements(MediaController.class)
public class ShadowRoutedMediaController extends ShadowMediaController {
    private static final List<WeakReference<MediaController>> CONTROLLERS = new ArrayList<>();

    @RealObject
    private MediaController realController;

    @Implementation
    @Override
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        synchronized (CONTROLLERS) {
            CONTROLLERS.add(new WeakReference<>(realController));
        }
    }

    @Implementation
    protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
        if (command == null || command.isEmpty()) throw new IllegalArgumentException("command cannot be null or empty");
        ShadowRoutedMediaSession.Dispatch session = ShadowRoutedMediaSession.dispatch(realController.getSessionToken());
        // Only an in-process session with a callback is reached; otherwise the command is dropped
        // without error, while the framework reaches sessions in any process.
        if (session != null) session.dispatchCommand(ShadowRoutedMediaSession.caller(), command, args, cb);
    }

    @Implementation
    protected long getFlags() {
        MediaSession session = ShadowRoutedMediaSession.sessionOf(realController.getSessionToken());
        // Gives 0 while the session has no callback, even after setFlags; the framework reports
        // the session's flags either way.
        return session == null ? 0 : Shadow.<ShadowRoutedMediaSession>extract(session).flags();
    }

    @Implementation
    protected List<MediaSession.QueueItem> getQueue() {
        MediaSession session = ShadowRoutedMediaSession.sessionOf(realController.getSessionToken());
        return session == null ? null : Shadow.<ShadowRoutedMediaSession>extract(session).queue();
    }

    static List<MediaController> controllersOf(MediaSession.Token token) {
        List<MediaController> out = new ArrayList<>();
        synchronized (CONTROLLERS) {
            for (WeakReference<MediaController> ref : CONTROLLERS) {
                MediaController c = ref.get();
                if (c != null && c.getSessionToken() != null && c.getSessionToken().equals(token)) out.add(c);
            }
        }
        return out;
    }

    @Resetter
    public static void reset() {
        synchronized (CONTROLLERS) {
            CONTROLLERS.clear();
        }
    }
}
