/*
 * Persists small values in the app's private SharedPreferences files, reached through the
 * application instance. Typed helpers for an update bundle version code, the last update-check
 * time and a push client id each pair a fixed file name with a key and delegate to the generic
 * read and write methods. Each write opens the file, sets one key and commits; each read returns a
 * fallback when the key is absent.
 */
package com.velbevo.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.velbevo.MainApplication;

public class SPUtil {
    private final static String NAME_APP_UPDATE = "update_info";
    private final static String KEY_BUNDLE_VERSION_CODE = "bundle_version_code";
    private final static String KEY_APP_LAST_CHECK_TIME = "last_check_time";//app上次检查版本的时间

    /**
     * Push data lives in its own preferences file, separate from the update file that holds the
     * two keys above.
     */
    private final static String NAME_PUSH = "push_info";
    private final static String KEY_CLIENT_ID = "client_id";

    public static void writeBundleVersionCode(int bundleVersionCode) {
        writeInt(NAME_APP_UPDATE, KEY_BUNDLE_VERSION_CODE, bundleVersionCode);
    }

    /**
     * Yields 0 when no version code has been stored yet.
     */
    public static int readBundleVersionCode() {
        return readInt(NAME_APP_UPDATE, KEY_BUNDLE_VERSION_CODE, 0);
    }

    public static void writeAppLastCheckTime(long timeStamp){
        writeLong(NAME_APP_UPDATE, KEY_APP_LAST_CHECK_TIME, timeStamp);
    }

    /**
     * Yields 0 when no check time has been stored, so a first check sees the oldest possible
     * timestamp.
     */
    public static long readAppLastCheckTime(){
        return readLong(NAME_APP_UPDATE, KEY_APP_LAST_CHECK_TIME, 0);
    }

    public static void writeClientId(String clientId) {
        writeString(NAME_PUSH, KEY_CLIENT_ID, clientId);
    }

    /**
     * Yields an empty string, not null, when no client id has been stored.
     */
    public static String readClientId() {
        return readString(NAME_PUSH, KEY_CLIENT_ID);
    }


    public static void writeString(String name, String key, String value) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to disk synchronously before returning, blocking the calling thread.
        editor.commit();
    }

    public static String readString(String name, String key) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(name, Activity.MODE_PRIVATE);
        return sharedPreferences.getString(key, "");
    }

    public static void writeInt(String name, String key, int value) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int readInt(String name, String key, int defaultValue) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(name, Activity.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }


    public static void writeLong(String name, String key, long value) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * The int default is widened to long for getLong, so 0 becomes 0L.
     */
    public static long readLong(String name, String key, int defaultValue) {
        SharedPreferences sharedPreferences = MainApplication.getInstance().getSharedPreferences(name, Activity.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defaultValue);
    }
}
