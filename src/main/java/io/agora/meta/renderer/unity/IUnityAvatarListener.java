package io.agora.meta.renderer.unity;

/**
 * Callbacks from the Unity engine delivered through UnityPlayerManager and UnityAvatarWrapper.
 */
public interface IUnityAvatarListener {
    void OnPreparedOpenGL();

    /**
     * Carries userId, unlike the IUnityEngineListener variant.
     */
    void OnUpdateFrameFromUnity(int avatarId, long userId, int textureId, int width, int height);

    /**
     *
     * @param success true: avatar load success
     */
    void OnUnityFirstFrame(boolean success, int type, String errorMsg);

    void OnReceiveUnityMessage(String type, String msg);

    void OnError(int type, String errorCode);

    void OnRelease();

    void NotifyEnabledViewId(int avatarId, boolean enable);
}
