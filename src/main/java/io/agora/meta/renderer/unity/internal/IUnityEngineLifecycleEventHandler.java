package io.agora.meta.renderer.unity.internal;

/**
 * Receives lifecycle notifications of the Unity engine; implementations are told when the engine
 * is unloaded or has quit.
 */
public interface IUnityEngineLifecycleEventHandler {

    /**
     * callback on unity engine unloaded.
     */
    void onUnityEngineUnloaded();

    /**
     * callback on unity engine quitted.
     */
    void onUnityEngineQuitted();

}
