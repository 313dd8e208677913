/*
 * Stand-in for the Unity engine's multi-window helper: it answers from the Activity's own
 * multi-window state.
 */
package com.unity3d.player;

import android.app.Activity;

public class MultiWindowSupport {
    private static boolean sSavedMultiWindowMode;

    public static boolean getAllowResizableWindow(Activity activity) {
        return activity != null && activity.isInMultiWindowMode();
    }

    public static void saveMultiWindowMode(Activity activity) {
        sSavedMultiWindowMode = getAllowResizableWindow(activity);
    }

    public static boolean isMultiWindowModeChangedToTrue(Activity activity) {
        return !sSavedMultiWindowMode && getAllowResizableWindow(activity);
    }
}
