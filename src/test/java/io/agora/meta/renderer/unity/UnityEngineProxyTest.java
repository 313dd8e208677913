/*
 * Tests how UnityEngineProxy rewrites and gates outgoing messages. Host view handles are swapped
 * for the lowest free display index from 0 to 7, and deleteAvatar is sent only once per confirmed
 * avatar. camTexture turns on a placeholder that claims frames of displays no view holds, and
 * sendMessageToUnity returns -3 while no player has loaded. sentViewIndex reads viewIndex back out
 * of the last addSceneView message so the index pool can be checked directly.
 */
package io.agora.meta.renderer.unity;

import android.view.TextureView;

import io.agora.meta.renderer.unity.api.AvatarProcessImpl;
import io.agora.meta.renderer.unity.base.MetaKitStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UnityEngineProxyTest extends BridgeTestBase {

    @Test
    public void viewsTakeTheLowestFreeDisplayIndexUpToEight() throws JSONException {
        AvatarProcessImpl host = startedHost();
        List<TextureView> views = new ArrayList<>();
        for (long handle = 1; handle <= 8; handle++) {
            views.add(textureView());
            // Handles 1 to 8 get indexes 0 to 7 in order.
            assertEquals(handle - 1, sentViewIndex(host, handle, views.get(views.size() - 1)));
        }
        host.removeRenderView(views.get(3));
        // Freeing index 3 makes it the lowest free one, so the ninth view takes 3.
        assertEquals(3, sentViewIndex(host, 9L, textureView()));
        int sent = unityGot.size();
        assertEquals(MetaKitStatus.FAILED, host.addRenderView(10L, textureView(), CONFIG));
        // With all eight indexes in use, a further view fails and sends Unity nothing.
        assertEquals(sent, unityGot.size());
    }

    private int sentViewIndex(AvatarProcessImpl host, long handle, TextureView view) throws JSONException {
        host.addRenderView(handle, view, CONFIG);
        String last = unityGot.get(unityGot.size() - 1);
        assertTrue(last.startsWith("addSceneView "));
        return new JSONObject(last.substring("addSceneView ".length())).getInt("viewIndex");
    }

    @Test
    public void deleteAvatarIsSentOnceAfterUnityConfirmedTheAvatar() {
        startedHost();
        // Before any cb_setAvatar success, deleteAvatar is refused with -1 and not sent.
        assertEquals(-1, proxy.sendMessageToUnity("deleteAvatar", ""));
        proxy.onReceiveUnityMessage("cb_setAvatar", "success");
        unityGot.clear();
        assertEquals(0, proxy.sendMessageToUnity("deleteAvatar", ""));
        // One confirmation allows one deleteAvatar; the message sent carries 0, not the empty
        // value passed in.
        assertEquals(-1, proxy.sendMessageToUnity("deleteAvatar", ""));
        assertEquals(Arrays.asList("deleteAvatar 0"), unityGot);
    }

    @Test
    public void camTexturePlaceholderTakesTheFramesOfDisplaysNoViewHolds() {
        AvatarProcessImpl host = startedHost();
        // Turns on the placeholder that takes the frames of displays no view is bound to.
        proxy.sendMessageToUnity("camTexture", "{}");
        host.addRenderView(1001L, textureView(), CONFIG);
        unityGot.clear();
        proxy.sendMessageToUnity("switchAvatarMode", "{\"mode\":1,\"viewAddress\":\"1001\",\"avatar\":\"girl\"}");
        proxy.onFrameResolved(1, 7, 720, 1280);
        proxy.onFrameResolved(0, 8, 720, 1280);
        // viewAddress 1001 is replaced by the view's viewIndex 0; mode and avatar pass through
        // unchanged.
        assertEquals(Arrays.asList("switchAvatarMode {\"mode\":1,\"viewIndex\":0,\"avatar\":\"girl\"}"), unityGot);
        // Display 1 has no view, so its frame goes to the host with handle 0.
        assertEquals(call("onVideoFrame", HANDLE, 1, 0L, 7, 720, 1280), hostGot().get(1));
        assertEquals(call("onVideoFrame", HANDLE, 0, 1001L, 8, 720, 1280), hostGot().get(2));
    }

    @Test
    public void nothingIsSentBeforeThePlayerLoads() {
        // With no player started, the message is refused with -3 and the sender is never called.
        assertEquals(-3, proxy.sendMessageToUnity("setAvatar", "{}"));
        assertTrue(unityGot.isEmpty());
    }
}
