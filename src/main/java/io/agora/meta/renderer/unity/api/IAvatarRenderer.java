package io.agora.meta.renderer.unity.api;

import android.content.Context;
import android.view.TextureView;

import io.agora.meta.renderer.unity.AgoraAvatarView;

/**
 * Status-returning methods return 0 on success or a negative code such as those in MetaKitStatus.
 */
public interface IAvatarRenderer {
    /*
      Initializes the avatar renderer.
      @param context The activity context.
      @return 0 if the method call success. An error code if the method call fails.
    */
    int init();
    /**
     * Takes the host Activity as a plain Object so the same call works for native callers.
     */
    int init(Object context);

    /*
      Stops the avatar renderer.
    */
    int release();

    /**
     * Separate from release(); the bridge clears its Activity after either one.
     */
    int destroy();

    /*
    Set parameter for avatar renderer.
    @param key parameter key.
    @param value parameter value.
    @return 0 if the method call success. An error code if the method call fails.
    */
    int setPropertyString(String key, String value);

    int getProperty(String key, String value);

    int setPropertyObject(String key, Object value);

    AgoraAvatarView createRenderView(Context context);

    int addRenderView(int displayId, AgoraAvatarView agoraAvatarView);

    int addRenderView(long viewObjectHandle, TextureView textureView, String config);

    int enableVideoFrame(Object textureView, final boolean enable);

    int removeRenderView(Object textureView);

    void registerListener(IAvatarRendererListener listener);

    int requestTexture( String cmdAsserts);
}
