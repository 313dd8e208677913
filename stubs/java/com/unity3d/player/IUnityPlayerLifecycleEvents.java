/*
 * Stand-in for the Unity engine's player lifecycle callbacks, with only the members this library uses.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
