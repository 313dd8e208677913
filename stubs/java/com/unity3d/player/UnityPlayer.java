/*
 * Stand-in for the Unity engine's player view. It renders nothing: it keeps what it is given
 * (the surface shown on each display, injected events, focus, pauses, resumes and messages) so
 * that callers can see it, and unload() reports back at once.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.InputEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityPlayer extends FrameLayout {
    /** Every UnitySendMessage call as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public final Map<Integer, Surface> displays = new HashMap<>();
    public final List<InputEvent> injectedEvents = new ArrayList<>();
    public boolean focused;
    public int pauseCount;
    public int resumeCount;
    private final IUnityPlayerLifecycleEvents mLifecycleEvents;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        mLifecycleEvents = lifecycleEvents;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    public boolean displayChanged(int displayIndex, Surface surface) {
        if (surface == null) {
            displays.remove(displayIndex);
        } else {
            displays.put(displayIndex, surface);
        }
        return true;
    }

    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        return true;
    }

    public void windowFocusChanged(boolean hasFocus) {
        focused = hasFocus;
    }

    public void pause() {
        pauseCount++;
    }

    public void resume() {
        resumeCount++;
    }

    public void unload() {
        mLifecycleEvents.onUnityPlayerUnloaded();
    }
}
