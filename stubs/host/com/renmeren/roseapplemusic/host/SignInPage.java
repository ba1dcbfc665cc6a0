package com.renmeren.roseapplemusic.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * Stands in for the music service's sign-in web page, which loads nothing here: it does what the page
 * does through the "Rose" JavaScript interface the login screen registers: tells that MusicKit loaded
 * (no session yet), then hands over the user token the user signed in with.
 */
public final class SignInPage {
    private SignInPage() {
    }

    /** The "Rose" interface of the activity's WebView, or null when it shows none. */
    public static Object bridge(Activity activity) {
        WebView web = find(activity.getWindow().getDecorView());
        return web == null ? null : shadowOf(web).getJavascriptInterface("Rose");
    }

    /** Plays the page: musickitLoaded(false), then authorize(userToken). */
    public static void signIn(Activity activity, String userToken) throws Exception {
        Object rose = bridge(activity);
        if (rose == null) throw new IllegalStateException("no \"Rose\" interface on " + activity);
        call(rose, "musickitLoaded", boolean.class, false);
        call(rose, "authorize", String.class, userToken);
    }

    private static void call(Object target, String name, Class<?> type, Object arg) throws Exception {
        Method m = target.getClass().getMethod(name, type);
        m.setAccessible(true);
        m.invoke(target, arg);
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
