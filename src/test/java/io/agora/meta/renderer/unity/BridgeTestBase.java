/*
 * Resets the bridge's process-wide state before every test so nothing leaks from one test to the
 * next: the UnityEngineProxy and UnityPlayerManager singletons are nulled, DisplayIndexManager
 * gets a new instance with all slots free, the saved multi-window flag goes back to false, and the
 * recorded host callbacks and UnityPlayer.sentMessages are emptied. It then builds a set-up
 * Activity and registers a sender on the new proxy that records each message as "key value" in
 * unityGot. Subclasses call startedHost to reach a running player and use the small helpers to
 * build views, touches and expected callback rows.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;

import com.unity3d.player.MultiWindowSupport;
import com.unity3d.player.UnityPlayer;

import io.agora.meta.renderer.unity.api.AvatarProcessImpl;
import io.agora.meta.renderer.unity.internal.UnityEngineProxy;
import io.agora.meta.renderer.unity.stubs.ShadowAvatarProcessImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gives each test fresh singletons and stand-ins, an Activity, and a Unity receiver that keeps
 * each message it gets as "key value".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected static final long HANDLE = 42L;
    protected static final String CONFIG = "{\"width\":720,\"height\":1280}";
    protected final List<String> unityGot = new ArrayList<>();
    protected ActivityController<Activity> activityController;
    protected Activity activity;
    protected UnityEngineProxy proxy;

    @Before
    public void freshStart() {
        ReflectionHelpers.setStaticField(UnityEngineProxy.class, "sInstance", null);
        ReflectionHelpers.setStaticField(UnityPlayerManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DisplayIndexManager.class, "sInstance",
                ReflectionHelpers.callConstructor(DisplayIndexManager.class));
        // The saved mode is a static field, so a test that ends in multi-window mode would
        // otherwise change how the next test's pauses and resumes are counted.
        ReflectionHelpers.setStaticField(MultiWindowSupport.class, "sSavedMultiWindowMode", false);
        ShadowAvatarProcessImpl.callbacks.clear();
        UnityPlayer.sentMessages.clear();
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        proxy = UnityEngineProxy.getInstance();
        // Registered on the instance just created, so the recording starts empty for every test.
        proxy.registerUnityMessageSender(msg -> unityGot.add(msg.key + " " + msg.jsonMessage));
    }

    /** The host's start: create, set the Activity, trigger, and let the main looper run. */
    protected AvatarProcessImpl startedHost() {
        AvatarProcessImpl host = AvatarProcessImpl.create(HANDLE);
        host.setActivityContext(activity);
        // trigger returns 0 only after an Activity has been set; without one it gives
        // NOT_INITIALIZED.
        assertEquals(0, host.trigger());
        // Runs what trigger queued on the main looper, after which the player is attached and
        // initialized.
        idle();
        return host;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static UnityPlayer player() {
        return UnityPlayerManager.getInstance().getUnityPlayer();
    }

    protected TextureView textureView() {
        TextureView view = new TextureView(activity);
        // The SurfaceTexture is set up front because addRenderView fails for a view whose surface
        // is not there yet.
        view.setSurfaceTexture(new SurfaceTexture(1));
        return view;
    }

    protected static MotionEvent touch() {
        // One ACTION_DOWN at (1, 1) with down and event time 0, used to check that touches end up
        // injected into the player.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    protected static List<Object> call(Object... parts) {
        // One expected callback row, method name first and then its arguments, in the same shape
        // as the entries of hostGot.
        return Arrays.asList(parts);
    }

    protected static List<List<Object>> hostGot() {
        return ShadowAvatarProcessImpl.callbacks;
    }
}
