package io.agora.meta.renderer.unity;

/**
 * Callbacks from the Unity engine delivered through UnityPlayerManager and UnityAvatarWrapper.
 */
public interface IUnityAvatarListener {
    void OnPreparedOpenGL();

    /**
     * Carries the view object handle, unlike the IUnityEngineListener variant.
     */
    void OnUpdateFrameFromUnity(int displayId, long viewObjectHandle, int textureId, int width, int height);

    /**
     *
     * @param success true: avatar load success
     */
    void OnUnityFirstFrame(boolean success, int type, String errorMsg);

    void OnReceiveUnityMessage(String type, String msg);

    void OnError(int errorCode, String errorMsg);

    void OnRelease();

    void NotifyEnabledViewId(int viewId, boolean enable);
}
