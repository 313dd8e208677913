/*
 * Runs the host side of the bridge once, end to end, and prints what each side sees: every
 * AvatarProcessImpl return code, every message the registered Unity sender receives, and every
 * host callback recorded in ShadowAvatarProcessImpl.callbacks. The sender lambda keeps the last
 * setAvatar payload and writes it back as the answer to getAvatar, so getProperty shows a full
 * round trip. The order matters: the host needs an Activity and a trigger, with the main looper
 * idled, before render views are created or added. step and printHostCallbacks share mPrinted so
 * each callback is printed once, right after the call that caused it.
 */
package io.agora.meta.renderer.unity.example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import io.agora.meta.renderer.unity.AgoraAvatarView;
import io.agora.meta.renderer.unity.api.AvatarProcessImpl;
import io.agora.meta.renderer.unity.internal.UnityEngineProxy;
import io.agora.meta.renderer.unity.stubs.ShadowAvatarProcessImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The whole flow once: the host's calls into AvatarProcessImpl and the Unity side's replies
 * through UnityEngineProxy, printing each return code, each message Unity got and each callback
 * the host got. Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final long HOST_HANDLE = 42L;
    private static final long VIEW_HANDLE = 1001L;
    /**
     * Index of the next entry of ShadowAvatarProcessImpl.callbacks to print; it only moves
     * forward, so a callback printed once is never printed again.
     */
    private int mPrinted;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityEngineProxy unity = UnityEngineProxy.getInstance();
        // A one-element array so the sender lambda can store the avatar; a plain local variable
        // would have to be effectively final.
        final String[] lastAvatar = {null};
        unity.registerUnityMessageSender(msg -> {
            System.out.println("  Unity got " + msg.key + " " + msg.jsonMessage);
            if (msg.key.equals("setAvatar")) {
                lastAvatar[0] = msg.jsonMessage;
            } else if (msg.key.equals("getAvatar")) {
                // The sender answers by writing into msg.jsonMessage; getProperty hands that field
                // to the host's onEvent, as HostCallsTest checks.
                msg.jsonMessage = lastAvatar[0];
            }
        });

        AvatarProcessImpl host = AvatarProcessImpl.create(HOST_HANDLE);
        step("setActivityContext", host.setActivityContext(activity));
        step("trigger", host.trigger());
        // Idling the main looper runs the work trigger queued there, so the player exists before
        // the render views below bind to it.
        shadowOf(Looper.getMainLooper()).idle();

        AgoraAvatarView avatarView = host.createRenderView(activity);
        activity.setContentView(avatarView);
        TextureView child = (TextureView) avatarView.getChildAt(0);
        // Calling the listener by hand makes the view's 720x1280 surface available, which hands it
        // to the player's display 0.
        child.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 720, 1280);
        System.out.println("createRenderView gave an AgoraAvatarView holding "
                + child.getClass().getSimpleName() + ", whose surface is now available");

        TextureView hostView = new TextureView(activity);
        hostView.setSurfaceTexture(new SurfaceTexture(2));
        step("addRenderView", host.addRenderView(VIEW_HANDLE, hostView, "{\"width\":720,\"height\":1280}"));

        step("setPropertyString setAvatar", host.setPropertyString("setAvatar", "{\"avatar\":\"girl\"}"));
        System.out.println("Unity answers cb_setAvatar success");
        // Plays Unity's reply; a cb_ message with value success reaches the host as onEvent.
        unity.onReceiveUnityMessage("cb_setAvatar", "success");
        printHostCallbacks();
        System.out.println("Unity renders frame 7 on display 0");
        // Frames on display 0 are reported with the handle of the view that addRenderView put at
        // index 0, here VIEW_HANDLE.
        unity.onFrameResolved(0, 7, 720, 1280);
        printHostCallbacks();

        step("enableVideoFrame", host.enableVideoFrame(hostView, true));
        // Forwards the JSON to Unity and tells the host index 0 with enable false through
        // notifyEnabledViewId.
        step("requestTexture", host.requestTexture("{\"index\":0,\"enable\":false}"));
        // Answered by the sender's getAvatar branch with the payload it stored at setAvatar.
        step("getProperty getAvatar", host.getProperty("getAvatar", ""));
        step("removeRenderView", host.removeRenderView(hostView));
        step("stop", host.stop());
        step("destroy", host.destroy());
    }

    /** Prints a call's return code, then the host callbacks that came since the last step. */
    private void step(String call, int returnCode) {
        System.out.println(call + " returned " + returnCode);
        printHostCallbacks();
    }

    private void printHostCallbacks() {
        for (; mPrinted < ShadowAvatarProcessImpl.callbacks.size(); mPrinted++) {
            System.out.println("  host got " + ShadowAvatarProcessImpl.callbacks.get(mPrinted));
        }
    }
}
