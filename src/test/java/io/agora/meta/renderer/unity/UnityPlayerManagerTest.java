/*
 * Tests two parts of UnityPlayerManager's state. Each display keeps the surfaces it was given and
 * shows the newest one not yet released, falling back to older ones and clearing the display when
 * none is left. Across the Activity lifecycle calls, one trip to the background and back pauses
 * and resumes the player exactly once each, whether or not the Activity is in multi-window mode,
 * and even when the mode changes partway.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class UnityPlayerManagerTest extends BridgeTestBase {

    @Test
    public void eachDisplayShowsTheNewestSurfaceStillThere() {
        startedHost();
        UnityPlayerManager manager = UnityPlayerManager.getInstance();
        Surface first = new Surface(new SurfaceTexture(1));
        Surface second = new Surface(new SurfaceTexture(2));
        manager.displayChanged(4, first, false);
        manager.displayChanged(4, second, false);
        // Giving first again makes it the newest, so display 4 shows first even though second came
        // after it.
        manager.displayChanged(4, first, false);
        assertSame(first, player().displays.get(4));
        // Releasing first falls back to second; releasing second as well removes display 4 from
        // the player's map.
        manager.displayChanged(4, first, true);
        assertSame(second, player().displays.get(4));
        manager.displayChanged(4, second, true);
        assertFalse(player().displays.containsKey(4));
    }

    @Test
    public void multiWindowModeDecidesWhichLifecycleCallPausesOrResumes() {
        startedHost();
        UnityPlayerManager manager = UnityPlayerManager.getInstance();
        UnityPlayer player = player();
        WeakReference<Activity> ref = new WeakReference<>(activity);
        int pauses = player.pauseCount;
        int resumes = player.resumeCount;

        pauseThenResume(manager, ref);
        assertEquals(Arrays.asList(pauses + 1, resumes + 1), Arrays.asList(player.pauseCount, player.resumeCount));

        shadowOf(activity).setInMultiWindowMode(true);
        pauseThenResume(manager, ref);
        assertEquals(Arrays.asList(pauses + 2, resumes + 2), Arrays.asList(player.pauseCount, player.resumeCount));

        shadowOf(activity).setInMultiWindowMode(false);
        manager.onPause(ref);
        // Multi-window mode turns on between onPause and onResume, and still exactly one pause and
        // one resume are counted.
        shadowOf(activity).setInMultiWindowMode(true);
        manager.onResume(ref);
        assertEquals(Arrays.asList(pauses + 3, resumes + 3), Arrays.asList(player.pauseCount, player.resumeCount));
    }

    /** The calls an Activity going to the background and back makes, in their order. */
    private static void pauseThenResume(UnityPlayerManager manager, WeakReference<Activity> ref) {
        // The order an Activity uses when it goes to the background and comes back.
        manager.onPause(ref);
        manager.onStop(ref);
        manager.onStart(ref);
        manager.onResume(ref);
    }
}
