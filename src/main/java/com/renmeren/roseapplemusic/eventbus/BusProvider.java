package com.renmeren.roseapplemusic.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The one event bus of the app. Subscribers run on the main thread; a post from another thread
 * (a service's binder thread) is handed to the main thread.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus() {
        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> super.post(event));
            }
        }
    };

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
