package io.agora.meta.renderer.unity;

/**
 * Engine-level callbacks; frame updates carry no userId.
 */
public interface IUnityEngineListener {
    void OnPreparedOpenGL();

    void OnUpdateFrameFromUnity(int avatarId, int textureId, int width, int height);

    /**
     *
     * @param success true: avatar load success
     */
    void OnUnityFirstFrame(boolean success, int type, String errorMsg);

    void OnReceiveUnityMessage(String type, String msg);

    void OnError(int type, String errorCode);

    void OnRelease();
}
