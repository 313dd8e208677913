package io.agora.meta.utils;

import android.util.Log;

/**
 * Logs every message of this library under one tag.
 */
public class LogUtil {
    /**
     * All three levels log under this one tag, so filtering by it shows the whole library.
     */
    private static final String TAG = "UnityAvatarRenderer";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
