package com.renmeren.roseapplemusic.host;

import android.content.Context;
import android.content.Intent;

/** Stands in for the device's search keyboard and remote control: the broadcasts they send. */
public final class DeviceKeys {
    private DeviceKeys() {
    }

    /** The search keyboard's result for the music app's search screen. */
    public static void search(Context context, String query) {
        context.sendBroadcast(new Intent("com.renmeren.common.ROSE_SEARCH_RESULT")
                .putExtra("type", "APPLE_MUSIC").putExtra("query", query));
    }

    /** The search keyboard closed with back. */
    public static void searchBack(Context context) {
        context.sendBroadcast(new Intent("com.renmeren.common.ROSE_SEARCH_RESULT")
                .putExtra("type", "APPLE_MUSIC").putExtra("isBack", true));
    }

    /** The remote's option key. */
    public static void optionKey(Context context) {
        context.sendBroadcast(new Intent("com.renmeren.common.ACTION_ROSE_KEY_OPTION"));
    }
}
