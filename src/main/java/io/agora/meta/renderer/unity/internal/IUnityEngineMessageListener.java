package io.agora.meta.renderer.unity.internal;

/**
 * callback used to receive message from unity engine.
 * @param <T> return type
 */
public interface IUnityEngineMessageListener<T> {

  /**
   * callback function.
   * @param result result informed by avatar engine.
   */
  void onResult(T result);
}
