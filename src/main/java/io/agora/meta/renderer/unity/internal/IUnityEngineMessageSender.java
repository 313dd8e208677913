package io.agora.meta.renderer.unity.internal;

/**
 * An interface used to send messages to Unity engine.
 */
public interface IUnityEngineMessageSender {

  /**
   * A function to send messages to unity engine.
   * @param msg An instance of unity engine message send to Unity
   */
  void sendMessageToUnity(final UnityEngineMessage msg);

  /**
   * A class used to represent a message from or send to unity engine.
   */
  class UnityEngineMessage {
    /**
     * key param of messages.
     */
    public String key;
    /**
     * arguments needed for this message, represented as String.
     */
    public String jsonMessage;

    /**
     * Package-private, so only code in this package builds messages; getInfoFromUnityPrivately
     * reads jsonMessage back after sending, so a sender may overwrite it with a reply.
     */
    UnityEngineMessage(String key, String msg) {
      this.key = key;
      this.jsonMessage = msg;
    }
  }
}
