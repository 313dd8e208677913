/*
 * Plays the Unity side by calling UnityEngineProxy's entry points (onReceiveUnityMessage,
 * onFrameResolved, setupOpenGL, onError, resetActivity) and
 * UnityPlayerManager.onUnityPlayerUnloaded, then checks which host callbacks and Unity messages
 * follow. Messages from Unity reach the host only once the player has been started on the main
 * looper. After the load, the host sees initializeFinish ahead of the forwarded events, and Unity
 * is sent a camera setting and an idle animation.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.view.TextureView;

import com.unity3d.player.UnityPlayer;

import io.agora.meta.renderer.unity.api.AvatarProcessImpl;
import io.agora.meta.renderer.unity.base.MetaKitStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** What Unity calls in UnityEngineProxy and UnityPlayerManager. */
public class UnityCallbacksTest extends BridgeTestBase {

    @Test
    public void unityMessagesReachTheHostOnceThePlayerHasLoaded() throws InterruptedException {
        AvatarProcessImpl host = AvatarProcessImpl.create(HANDLE);
        host.setActivityContext(activity);
        // trigger is called from a thread other than the main one; nothing reaches the host until
        // the main looper is idled.
        Thread hostThread = new Thread(host::trigger);
        hostThread.start();
        hostThread.join();
        proxy.onReceiveUnityMessage("unityLoadFinish", "");
        // This unityLoadFinish arrives before the looper has run and is dropped: the host later
        // gets only one unityLoadFinish event.
        assertTrue(hostGot().isEmpty());
        idle();

        proxy.onReceiveUnityMessage("unityLoadFinish", "");
        proxy.onReceiveUnityMessage("cb_setAvatar", "success");
        proxy.onReceiveUnityMessage("cb_setAvatar", "failed");
        // success goes to onEvent; failed becomes onError with code -1 and the value, and a null
        // value becomes onError with "unknown error".
        proxy.onReceiveUnityMessage("cb_setAvatar", null);
        assertEquals(Arrays.asList(call("onEvent", HANDLE, "initializeFinish", "done"),
                call("onEvent", HANDLE, "unityLoadFinish", ""), call("onEvent", HANDLE, "cb_setAvatar", "success"),
                call("onError", HANDLE, -1, "failed"), call("onError", HANDLE, -1, "unknown error")), hostGot());
        assertEquals(Arrays.asList("setCam {\"position\":[0,0.75,2],\"euler\":[0,180,0]}",
                "playAnimation {\"name\": \"idle\"}"), unityGot);

        TextureView view = textureView();
        host.addRenderView(1001L, view, CONFIG);
        // unloadSceneResp is forwarded to the host and also forgets bound views, so
        // enableVideoFrame on the earlier view fails.
        proxy.onReceiveUnityMessage("unloadSceneResp", "{}");
        assertEquals(call("onEvent", HANDLE, "unloadSceneResp", "{}"), hostGot().get(hostGot().size() - 1));
        assertEquals(MetaKitStatus.FAILED, host.enableVideoFrame(view, true));
    }

    @Test
    public void framesReachTheHostWithTheViewsHandle() {
        AvatarProcessImpl host = startedHost();
        TextureView first = textureView();
        host.addRenderView(1000L, first, CONFIG);
        host.addRenderView(1001L, textureView(), CONFIG);
        host.removeRenderView(first);
        host.addRenderView(1002L, textureView(), CONFIG);
        // displayId is the display index each view got: 1001 keeps 1, 1002 takes the freed 0
        proxy.onFrameResolved(1, 7, 720, 1280);
        proxy.onFrameResolved(0, 8, 720, 1280);
        proxy.onFrameResolved(2, 9, 720, 1280);
        // No view holds display 2, so its frame is dropped; the first frame adds a firstRender
        // event ahead of its onVideoFrame.
        assertEquals(Arrays.asList(call("onEvent", HANDLE, "firstRender", ""),
                call("onVideoFrame", HANDLE, 1, 1001L, 7, 720, 1280),
                call("onVideoFrame", HANDLE, 0, 1002L, 8, 720, 1280)), hostGot());
    }

    @Test
    public void setupOpenGLTellsTheHost() {
        startedHost();
        proxy.setupOpenGL();
        // setupOpenGL reaches the host as onPreparedOpengl with the host handle.
        assertEquals(Arrays.asList(call("onPreparedOpengl", HANDLE)), hostGot());
    }

    @Test
    public void unityErrorsReachTheHost() {
        startedHost();
        proxy.onError("no model");
        // Unity errors reach the host as onError with code -1.
        assertEquals(Arrays.asList(call("onError", HANDLE, -1, "no model")), hostGot());
    }

    @Test
    public void playerMovesToAnotherActivityAndLeavesOnUnload() {
        startedHost();
        UnityPlayer player = player();
        activityController.destroy();
        // as the system does for a destroyed Activity, its windows go with it
        activity.getWindowManager().removeViewImmediate(player);
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // resetActivity rebinds the player's FakeActivity, and after idling the player is back in
        // a window, now the new Activity's.
        proxy.resetActivity(other);
        idle();
        assertSame(other, ((FakeActivity) player.getContext()).get());
        assertTrue(player.isAttachedToWindow());

        // Unloading reports uninitializeFinish to the host and takes the player out of the window
        // once the looper runs.
        UnityPlayerManager.getInstance().onUnityPlayerUnloaded();
        idle();
        assertEquals(Arrays.asList(call("onEvent", HANDLE, "uninitializeFinish", "done")), hostGot());
        assertFalse(player.isAttachedToWindow());
    }
}
