/*
 * Callbacks the renderer reports through: first frame, events, errors, texture frames, OpenGL
 * readiness, release and enabled view ids.
 */
package io.agora.meta.renderer.unity.api;

public interface IAvatarRendererListener {
    void notifyFirstFrame(boolean firstRendered, int texWidth, String uuid);
    void onEvent(String key, String msg);
    void onError(int errorCode, String errorMsg);

    void onVideoFrame(int texId, long viewObjectHandle, int texWidth , int texHeight, int scaleWidth);

    void onPreparedOpengl();
    void onRelease();

    void notifyEnabledViewId(int viewId, boolean enableTextureView);
}
