/*
 * Drives AvatarProcessImpl the way a host would and checks three sides at once: the return codes,
 * the "key value" messages the Unity sender recorded in unityGot, and the host callbacks in
 * hostGot, together with the UnityPlayer's own state (window attachment, surfaces per display,
 * counters, injected events). Most tests begin from startedHost so a player already runs. The
 * others cover calls made before an Activity is set, after stop, destroy or release, and with
 * arguments of the wrong type.
 */
package io.agora.meta.renderer.unity;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import io.agora.meta.renderer.unity.api.AvatarProcessImpl;
import io.agora.meta.renderer.unity.base.MetaKitStatus;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's calls into AvatarProcessImpl. */
public class HostCallsTest extends BridgeTestBase {

    @Test
    public void triggerStartsThePlayerInTheActivityWindow() {
        AvatarProcessImpl host = AvatarProcessImpl.create(HANDLE);
        // With no Activity set, trigger can't start a player and returns NOT_INITIALIZED.
        assertEquals(MetaKitStatus.NOT_INITIALIZED, host.trigger());
        Surface early = new Surface(new SurfaceTexture(1));
        // A surface given to display 3 before any player exists is kept and applied once the
        // player starts, as the last assertion checks.
        UnityPlayerManager.getInstance().displayChanged(3, early, false);

        host.setActivityContext(activity);
        assertEquals(0, host.trigger());
        idle();

        UnityPlayer player = player();
        // The player's context is a FakeActivity wrapping the host's Activity, which is what lets
        // it move to another Activity later.
        assertSame(activity, ((FakeActivity) player.getContext()).get());
        assertEquals(UnityPlayerManager.UNITY_PLAYER_STATE_INITIALIZED, UnityPlayerManager.getInstance().getState());
        assertTrue(player.isAttachedToWindow());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) player.getLayoutParams();
        // The player is added to the Activity's window as a 1x1 view with alpha 0, so it never
        // shows on screen.
        assertEquals(Arrays.asList(1, 1, 0.0f), Arrays.asList(params.width, params.height, params.alpha));
        assertTrue(player.focused);
        // Starting gives the player focus and exactly one resume; later tests count resumes on top
        // of this one.
        assertEquals(1, player.resumeCount);
        assertSame(early, player.displays.get(3));
    }

    @Test
    public void startTakesTheActivityDirectly() {
        // start takes the Activity as its argument, so no separate setActivityContext is needed.
        assertEquals(0, AvatarProcessImpl.create(HANDLE).start(activity));
        idle();
        assertTrue(player().isAttachedToWindow());
    }

    @Test
    public void commandsReachUnityRewrittenByKey() {
        AvatarProcessImpl host = startedHost();
        host.setPropertyString("setAvatar", "{\"avatar\":\"girl\"}");
        host.setPropertyString("facialExpression", "{\"smile\":1}");
        // need_read_texture is not forwarded under its own key: its value is ignored and Unity
        // gets camTexture with enabled true, width 720 and height 1280 instead.
        host.setPropertyString("need_read_texture", "ignored");
        host.setPropertyString("setBg", "{\"color\":\"red\"}");
        assertEquals(Arrays.asList("setAvatar {\"avatar\":\"girl\"}", "facialExpression {\"smile\":1}",
                "camTexture {\"enabled\":\"true\",\"width\":\"720\",\"height\":\"1280\"}",
                "setBg {\"color\":\"red\"}"), unityGot);
    }

    @Test
    public void getPropertyReturnsUnitysAnswerToTheHost() {
        AvatarProcessImpl host = AvatarProcessImpl.create(HANDLE);
        assertEquals(MetaKitStatus.NOT_INITIALIZED, host.getProperty("getAvatar", "girl"));
        // This sender replies by rewriting msg.jsonMessage in place; getProperty passes the
        // rewritten value to the host's onEvent.
        proxy.registerUnityMessageSender(msg -> msg.jsonMessage = msg.key + " of " + msg.jsonMessage);
        host.setActivityContext(activity);
        // The main looper is not idled here, yet the query below still returns 0.
        host.trigger();

        assertEquals(0, host.getProperty("getAvatar", "girl"));
        assertEquals(Arrays.asList(call("onEvent", HANDLE, "getAvatar", "getAvatar of girl")), hostGot());
    }

    @Test
    public void setActivityObjectIsUsedByInit() {
        // set_activity stores the Activity so that a separately built UnityAvatarWrapper starts
        // its player in it on init.
        assertEquals(0, AvatarProcessImpl.create(HANDLE).setPropertyObject("set_activity", activity));
        assertEquals(0, new UnityAvatarWrapper().init());
        assertSame(activity, ((FakeActivity) player().getContext()).get());
    }

    @Test
    public void renderViewSurfaceGoesToDisplayZeroAndFallsBack() {
        AvatarProcessImpl host = AvatarProcessImpl.create(HANDLE);
        // Both the instance method and the static factory wrap a UnityAvatarView as the first
        // child.
        AgoraAvatarView first = host.createRenderView(activity);
        AgoraAvatarView second = AvatarProcessImpl.createAgoraAvatarView(activity);
        UnityAvatarView firstChild = (UnityAvatarView) first.getChildAt(0);
        UnityAvatarView secondChild = (UnityAvatarView) second.getChildAt(0);
        SurfaceTexture firstTexture = new SurfaceTexture(1);
        SurfaceTexture secondTexture = new SurfaceTexture(2);
        // The first surface arrives before any player exists and the second after startedHost;
        // both still count.
        firstChild.getSurfaceTextureListener().onSurfaceTextureAvailable(firstTexture, 720, 1280);
        startedHost();
        secondChild.getSurfaceTextureListener().onSurfaceTextureAvailable(secondTexture, 720, 1280);
        UnityPlayer player = player();
        // Display 0 shows the newest render-view surface that is available.
        assertSame(secondTexture, shadowOf(player.displays.get(0)).getSurfaceTexture());
        // allocate returns 3, so slots 1 and 2 are already taken at this point, and this call
        // takes 3.
        assertEquals(3, DisplayIndexManager.getInstance().allocate());

        MotionEvent touch = touch();
        secondChild.dispatchTouchEvent(touch);
        second.pause();
        second.resume();
        // displayChanged puts the same view's surface on display 5 too, as the later assertion
        // checks.
        second.displayChanged(5, false);
        secondChild.displayEditPoint("face");
        secondChild.hideEditPoint();
        assertEquals(Arrays.asList(touch), player.injectedEvents);
        // One pause from second.pause(); two resumes, one from trigger and one from
        // second.resume().
        assertEquals(Arrays.asList(1, 2), Arrays.asList(player.pauseCount, player.resumeCount));
        assertSame(secondTexture, shadowOf(player.displays.get(5)).getSurfaceTexture());
        // displayEditPoint("face") becomes GameManager ShowCtrlPt with uifacectrl, and
        // hideEditPoint sends CloseCtrlPt with an empty message.
        assertEquals(Arrays.asList("GameManager ShowCtrlPt uifacectrl", "GameManager CloseCtrlPt "),
                UnityPlayer.sentMessages.stream().map(m -> String.join(" ", m)).collect(Collectors.toList()));

        secondChild.getSurfaceTextureListener().onSurfaceTextureDestroyed(secondTexture);
        // With the newer surface destroyed, display 0 falls back to the older surface that is
        // still there.
        assertSame(firstTexture, shadowOf(player.displays.get(0)).getSurfaceTexture());
        // Slot 3 was taken above and slot 1 is still held, so getting 2 shows that destroying the
        // surface gave its slot back.
        assertEquals(2, DisplayIndexManager.getInstance().allocate());
    }

    @Test
    public void addRenderViewBindsTheHostViewToTheLowestFreeDisplay() {
        AvatarProcessImpl host = startedHost();
        TextureView view = new TextureView(activity);
        // a view whose surface is not there yet, or a config that is no JSON, fails and leaves nothing behind
        assertEquals(MetaKitStatus.FAILED, host.addRenderView(1001L, view, CONFIG));
        view.setSurfaceTexture(new SurfaceTexture(1));
        assertEquals(MetaKitStatus.FAILED, host.addRenderView(1001L, view, "{width"));
        // Unity gets viewIndex 0 and the handle as the decimal string viewAddress; width and
        // height become displayWidth and displayHeight, and extraInfo is passed along.
        assertEquals(0, host.addRenderView(1001L, view, "{\"width\":720,\"height\":1280,\"extraInfo\":\"x\"}"));
        assertEquals(Arrays.asList("addSceneView {\"viewIndex\":0,\"viewAddress\":\"1001\",\"displayWidth\":720,"
                + "\"displayHeight\":1280,\"extraInfo\":\"x\"}"), unityGot);
        UnityPlayer player = player();
        assertSame(view.getSurfaceTexture(), shadowOf(player.displays.get(0)).getSurfaceTexture());
        // Binding a view resumes the player once more, on top of the resume from trigger.
        assertEquals(2, player.resumeCount);
        MotionEvent touch = touch();
        // Touches on the host's own view are injected into the player as well.
        view.dispatchTouchEvent(touch);
        assertEquals(Arrays.asList(touch), player.injectedEvents);

        // Adding a view that is already bound returns 0 but sends Unity nothing new.
        assertEquals(0, host.addRenderView(1001L, view, CONFIG));
        assertEquals(1, unityGot.size());
    }

    @Test
    public void enableVideoFrameTellsUnityAndTheHost() {
        AvatarProcessImpl host = startedHost();
        TextureView first = textureView();
        TextureView view = textureView();
        host.addRenderView(1000L, first, CONFIG);
        host.addRenderView(1001L, view, CONFIG);
        host.removeRenderView(first);
        unityGot.clear();
        // Unity knows the view by its display index, which stays 1 once the first view is gone
        assertEquals(0, host.enableVideoFrame(view, true));
        assertEquals(Arrays.asList("enableSceneVideo {\"viewIndex\":1,\"enable\":true}"), unityGot);
        // The host is told which view index was enabled through notifyEnabledViewId.
        assertEquals(Arrays.asList(call("notifyEnabledViewId", HANDLE, 1, true)), hostGot());
        // A view that was never added has no index and fails.
        assertEquals(MetaKitStatus.FAILED, host.enableVideoFrame(textureView(), true));
    }

    @Test
    public void removeRenderViewFreesItsDisplay() {
        AvatarProcessImpl host = startedHost();
        TextureView first = textureView();
        TextureView second = textureView();
        host.addRenderView(1001L, first, CONFIG);
        host.addRenderView(1002L, second, CONFIG);
        unityGot.clear();
        assertEquals(0, host.removeRenderView(second));
        // Unity gets the freed index and the handle, and the player's display 1 is cleared.
        assertEquals(Arrays.asList("removeSceneView {\"viewIndex\":1,\"viewAddress\":\"1002\"}"), unityGot);
        assertNull(player().displays.get(1));
        // A view that is no longer bound gives INVALID_PARAM rather than FAILED.
        assertEquals(MetaKitStatus.INVALID_PARAM, host.removeRenderView(second));
    }

    @Test
    public void requestTextureTellsUnityAndTheHost() {
        AvatarProcessImpl host = startedHost();
        assertEquals(0, host.requestTexture("{\"index\":2,\"enable\":true}"));
        assertEquals(Arrays.asList("requestTexture {\"index\":2,\"enable\":true}"), unityGot);
        // The index and enable flag for notifyEnabledViewId come from the JSON; JSON that can't be
        // parsed fails.
        assertEquals(Arrays.asList(call("notifyEnabledViewId", HANDLE, 2, true)), hostGot());
        assertEquals(MetaKitStatus.FAILED, host.requestTexture("{index"));
    }

    @Test
    public void stopReleasesThePlayerUntilTheActivityIsSetAgain() {
        AvatarProcessImpl host = startedHost();
        UnityPlayer player = player();
        assertEquals(0, host.stop());
        idle();
        // stop sends release_live with 0, and once the looper runs the player has left the window.
        assertEquals(Arrays.asList("release_live 0"), unityGot);
        assertFalse(player.isAttachedToWindow());
        // After stop, trigger fails again until setActivityContext is called anew.
        assertEquals(MetaKitStatus.NOT_INITIALIZED, host.trigger());
        host.setActivityContext(activity);
        assertEquals(0, host.trigger());
    }

    @Test
    public void destroyUnloadsAndClearsTheViews() {
        AvatarProcessImpl host = startedHost();
        TextureView view = textureView();
        host.addRenderView(1001L, view, CONFIG);
        assertEquals(0, host.destroy());
        // destroy unloads the player; UnityPlayer.unload reports back at once, and that reaches
        // the host as uninitializeFinish.
        assertEquals(Arrays.asList(call("onEvent", HANDLE, "uninitializeFinish", "done")), hostGot());
        // Bound views are forgotten: the old view fails, and the next view added gets index 0
        // again.
        assertEquals(MetaKitStatus.FAILED, host.enableVideoFrame(view, true));
        unityGot.clear();
        host.addRenderView(1002L, textureView(), CONFIG);
        assertTrue(unityGot.get(0).startsWith("addSceneView {\"viewIndex\":0,"));
    }

    @Test
    public void releaseFailsEveryLaterCall() {
        AvatarProcessImpl host = AvatarProcessImpl.create(HANDLE);
        // enableAvatarItem answers OK even before anything has been started.
        assertEquals(MetaKitStatus.OK, host.enableAvatarItem(1, "hat"));
        host.release();
        TextureView view = textureView();
        // After release, every lifecycle, property and view call here returns NOT_INITIALIZED,
        // while the avatar item calls below return FAILED.
        List<Integer> codes = Arrays.asList(host.trigger(), host.start(activity), host.stop(), host.destroy(),
                host.setPropertyString("setAvatar", "{}"), host.getProperty("getAvatar", ""),
                host.setPropertyObject("set_activity", activity), host.addRenderView(1L, view, CONFIG),
                host.enableVideoFrame(view, true), host.removeRenderView(view), host.requestTexture("{}"));
        for (int code : codes) {
            assertEquals(MetaKitStatus.NOT_INITIALIZED, code);
        }
        assertEquals(MetaKitStatus.FAILED, host.enableAvatarItem(1, "hat"));
        assertEquals(MetaKitStatus.FAILED, host.disableAvatarItem(1, "hat"));
    }

    @Test
    public void objectsOfTheWrongTypeAreInvalidParams() {
        AvatarProcessImpl host = startedHost();
        Object notAView = "view";
        // A String where an Activity or view is expected, or an Activity given for set_window, is
        // INVALID_PARAM, and createRenderView returns null for a String.
        List<Integer> codes = Arrays.asList(host.start("activity"), host.setPropertyObject("set_activity", "activity"),
                host.setPropertyObject("set_window", activity), host.addRenderView(1L, notAView, CONFIG),
                host.enableVideoFrame(notAView, true), host.removeRenderView(notAView));
        for (int code : codes) {
            assertEquals(MetaKitStatus.INVALID_PARAM, code);
        }
        assertNull(host.createRenderView("context"));
    }
}
