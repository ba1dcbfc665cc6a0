package com.renmeren.roseapplemusic.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stands in for the device's VU meter app provider (com.renmeren.rosevumeter.VuMeterProvider):
 * insert(content://AUTH/VU_MODE_GET) answers content://AUTH/VU_MODE_GET/<mode>; mode 0 is off.
 */
public class DeviceVuMeterProvider extends ContentProvider {
    public static final String AUTHORITY = "com.renmeren.rosevumeter.VuMeterProvider";

    private volatile int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"VU_MODE_GET".equals(uri.getLastPathSegment())) return null;
        return uri.buildUpon().appendPath(String.valueOf(mode)).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
