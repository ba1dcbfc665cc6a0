package com.renmeren.roseapplemusic.common;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for code that has no Context of its own.
 */
public class RoseApp extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
