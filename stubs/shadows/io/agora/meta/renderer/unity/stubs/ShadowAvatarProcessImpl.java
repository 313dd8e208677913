/*
 * Stand-in for the native host's receiving side: a Robolectric shadow of AvatarProcessImpl's
 * native callbacks that keeps each call, as [name, handle, arguments...], in the order made.
 */
package io.agora.meta.renderer.unity.stubs;

import io.agora.meta.renderer.unity.api.AvatarProcessImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(AvatarProcessImpl.class)
public class ShadowAvatarProcessImpl {
    public static final List<List<Object>> callbacks = new ArrayList<>();

    /**
     * Records each call in the shared static list instead of running native code, as the real
     * native methods would; records from every instance go to the same list.
     */
    private static void keep(Object... call) {
        callbacks.add(Arrays.asList(call));
    }

    @Implementation
    protected void nativeOnEvent(long handle, String key, String msg) {
        keep("onEvent", handle, key, msg);
    }

    @Implementation
    protected void nativeOnError(long handle, int errorCode, String errorMsg) {
        keep("onError", handle, errorCode, errorMsg);
    }

    @Implementation
    protected void nativeNotifyFirstFrame(long handle, boolean firstRendered, int texWidth, String uuid) {
        keep("notifyFirstFrame", handle, firstRendered, texWidth, uuid);
    }

    @Implementation
    protected void nativeOnVideoFrame(long handle, int textureId, long viewObjectHandle, int texWidth, int texHeight,
                                      int scaleWidth) {
        keep("onVideoFrame", handle, textureId, viewObjectHandle, texWidth, texHeight, scaleWidth);
    }

    @Implementation
    protected static void nativeOnPreparedOpengl(long handle) {
        keep("onPreparedOpengl", handle);
    }

    @Implementation
    protected void nativeOnRelease(long handle) {
        keep("onRelease", handle);
    }

    @Implementation
    protected void nativeNotifyEnabledViewId(long handle, int viewId, boolean enableTextureView) {
        keep("notifyEnabledViewId", handle, viewId, enableTextureView);
    }
}
