package io.agora.meta.renderer.unity;

/**
 * Engine-level callbacks; frame updates carry no view object handle.
 */
public interface IUnityEngineListener {
    void OnPreparedOpenGL();

    void OnUpdateFrameFromUnity(int displayId, int textureId, int width, int height);

    /**
     *
     * @param success true: avatar load success
     */
    void OnUnityFirstFrame(boolean success, int type, String errorMsg);

    void OnReceiveUnityMessage(String type, String msg);

    void OnError(int errorCode, String errorMsg);

    void OnRelease();
}
