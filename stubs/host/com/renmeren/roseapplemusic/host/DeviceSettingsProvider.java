package com.renmeren.roseapplemusic.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the device's settings provider (authority com.renmeren.roseware.RoseWareSharedProvider):
 * insert(content://AUTH/key) answers content://AUTH/key/value, or null for a key with no value; a URL
 * value goes in as its own path (http:/host:port/path); update(content://AUTH/app_sync_mode, Value=1|0)
 * stores the sync mode.
 */
public class DeviceSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.renmeren.roseware.RoseWareSharedProvider";
    public static final String ACCESS_KEY = "rose_access_key";
    public static final String EMAIL = "rose_email";
    public static final String API_URL = "rose_api_url";
    public static final String MUSIC_API_URL = "rose_music_api_url";
    public static final String IS_DEV = "rose_is_dev";
    public static final String APP_SYNC_MODE = "app_sync_mode";
    public static final String PLAY_INFO_MODE = "play_info_mode";
    public static final String USER_ID = "rose_user_id";

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value == null ? "" : value);
    }

    public String get(String key) {
        return values.getOrDefault(key, "");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        String key = uri.getLastPathSegment();
        Uri.Builder answer = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(key);
        String value = get(key);
        if (value.isEmpty()) return null;
        if (value.contains("://")) {
            for (String part : value.split("/")) if (!part.isEmpty()) answer.appendPath(part);
        } else {
            answer.appendPath(value);
        }
        return answer.build();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        String key = uri.getLastPathSegment();
        if (!APP_SYNC_MODE.equals(key) || contentValues == null || !contentValues.containsKey("Value")) return 0;
        Integer mode = contentValues.getAsInteger("Value");
        put(key, String.valueOf(mode != null && mode == 1));
        return 1;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
