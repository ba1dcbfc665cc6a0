/*
 * Reads settings such as the access key, email, user id, API base URLs and mode flags from another
 * app's content provider, and writes the sync mode back. Each getter builds a content URI from the
 * authority plus one key and calls insert with empty values. It then takes the value from the path
 * segments of the returned URI, or falls back to a default when the resolver, the result or the
 * segment is missing. setAppSyncMode is the one write and goes through update. isLoginState
 * derives the login state from the email getter.
 */
package com.renmeren.roseapplemusic.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

public class RoseWareSharedProvider {
    /**
     * Authority of the provider used by every method; the key constant after it forms the single
     * path segment of each request URI.
     */
    private static final String AUTHORITY = "com.renmeren.roseware.RoseWareSharedProvider";
    public static final String ACCESS_KEY = "rose_access_key";
    public static final String EMAIL = "rose_email";
    public static final String ROSE_API_URL = "rose_api_url";
    public static final String ROSE_MUSIC_API_URL = "rose_music_api_url";
    public static final String ROSE_IS_DEV = "rose_is_dev";
    public static final String APP_SYNC_MODE = "app_sync_mode";
    public static final String PLAY_INFO_MODE = "play_info_mode";
    public static final String USER_ID = "rose_user_id";

    public static String getRoseAccessKey(Context context){
        String token = "";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + ACCESS_KEY);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 1) {
                token = segmentsList.get(1);
            }
        }
        return token;
    }
    /**
     * Same lookup as getRoseAccessKey, with the value segment parsed as a decimal int, so a
     * segment "2" gives 2.
     */
    public static int getPlayInfoMode(Context context){
        String mode = "";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + PLAY_INFO_MODE);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 1) {
                mode = segmentsList.get(1);
            }
        }
        return Integer.parseInt(mode);
    }
    /**
     * Returns the value segment for the email key, or an empty string when none comes back;
     * isLoginState relies on that empty default.
     */
    public static String getRoseEmail(Context context){
        String email = "";
        ContentResolver resolver = context.getContentResolver();
        if(resolver != null){
            Uri uri = Uri.parse("content://"+AUTHORITY+"/"+EMAIL);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if(segmentsList != null && segmentsList.size() > 1){
                email = segmentsList.get(1);
            }
        }
        return email;
    }
    /**
     * Same lookup for the user id, empty when the provider returns no value segment.
     */
    public static String getUserId(Context context){
        String user_id = "";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + USER_ID);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 1) {
                user_id = segmentsList.get(1);
            }
        }
        return user_id;
    }
    public static String getRoseApiUrl(Context context){
        String url = "";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + ROSE_API_URL);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 3) {
                url = segmentsList.get(1) +"//" + segmentsList.get(2) +"/" + segmentsList.get(3) +"/";
            }
        }
        return url;
    }
    /**
     * Same reconstruction as getRoseApiUrl, for the music API key.
     */
    public static String getRoseMusicApiUrl(Context context){
        String url = "";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + ROSE_MUSIC_API_URL);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 3) {
                url = segmentsList.get(1) +"//" + segmentsList.get(2) +"/" + segmentsList.get(3) +"/";
            }
        }
        return url;
    }
    /**
     * Defaults to "false", so a missing answer gives false; Boolean.valueOf yields true only for
     * "true" in any letter case.
     */
    public static Boolean isDev(Context context){
        String mode = "false";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + ROSE_IS_DEV);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 1) {
                mode = segmentsList.get(1);
            }
        }
        return Boolean.valueOf(mode);
    }
    /**
     * Returns true only when the value segment reads "true", ignoring case; an empty or missing
     * value gives false.
     */
    public static boolean getAppSyncMode(Context context) {
        String mode = "";
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + APP_SYNC_MODE);
            ContentValues values = new ContentValues();
            Uri mResultUri = resolver.insert(uri, values);
            List<String> segmentsList = mResultUri != null ? mResultUri.getPathSegments() : null;
            if (segmentsList != null && segmentsList.size() > 1) {
                mode = segmentsList.get(1);
            }
        }
        return Boolean.parseBoolean(mode);
    }
    /**
     * Writes the flag as 1 or 0 under the "Value" column with no selection, leaving its handling
     * to the provider; getAppSyncMode reads the setting back as the text of a path segment.
     */
    public static void setAppSyncMode(Context context, boolean mode) {
        ContentResolver resolver = context.getContentResolver();
        if(resolver != null){
            int status = mode ? 1 : 0;
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + APP_SYNC_MODE);
            ContentValues values = new ContentValues();
            values.put("Value", status);
            resolver.update(uri, values, null, null);
        }
    }
    /**
     * Logged in means the provider returned a non-empty email.
     */
    public static boolean isLoginState(Context context){
        return getRoseEmail(context).length() > 0;
    }

}
