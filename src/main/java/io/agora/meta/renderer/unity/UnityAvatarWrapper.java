/*
 * Implements the renderer API on Unity by passing each call to the UnityEngineProxy singleton and
 * returning its result. As an IUnityAvatarListener it also receives the Unity callbacks and relays
 * each one to the IAvatarRendererListener given to registerListener. init hands this object to the
 * proxy as the callback target. Callbacks that arrive while no listener is set are dropped.
 * Unsupported input to init(Object) or setPropertyObject returns -5 without reaching the proxy.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.content.Context;
import android.view.TextureView;

import io.agora.meta.renderer.unity.api.IAvatarRenderer;
import io.agora.meta.renderer.unity.api.IAvatarRendererListener;
import io.agora.meta.renderer.unity.internal.UnityEngineProxy;
import io.agora.meta.utils.LogUtil;

/**
 * UnityAvatarWrapper implementation of specific engine
 */
public class UnityAvatarWrapper implements IAvatarRenderer, IUnityAvatarListener {
    /**
     * Only one listener is held; registerListener replaces any earlier one, and null turns
     * relaying off.
     */
    private IAvatarRendererListener mAvatarListener;

    @Override
    public int init() {
        return UnityEngineProxy.getInstance().init(this);
    }

    @Override
    public int init(Object object) {
        // Only an Activity can start Unity here; any other object, null included, fails with -5.
        if (object instanceof Activity)
        {
            //Start unity with current activity
            return UnityEngineProxy.getInstance().init((Activity) object, this);
        }
        //current object is not an instance of activity, error code
        LogUtil.e("UnityAvatarWrapper init error: input object is not an instance of " + Activity.class);
        return -5;
    }

    @Override
    public int release() {
        return UnityEngineProxy.getInstance().release();
    }

    @Override
    public int destroy() {
        return UnityEngineProxy.getInstance().destroy();
    }

    @Override
    public int setPropertyString(String key, String value) {
        // Returns 0 whatever happens in the send.
        UnityEngineProxy.getInstance().sendMessageToUnity(key, value);
        return 0;
    }

    @Override
    public int getProperty(String key, String value)
    {
        return UnityEngineProxy.getInstance().getInfoFromUnity(key, value);
    }

    @Override
    public int setPropertyObject(String key, Object object) {
        LogUtil.d("UnityAvatarWrapper setPropertyObject");

        // key must not be null, since equals is called on it. Only set_activity paired with an
        // Activity reaches the proxy; every other case returns -5.
        if (key.equals("set_activity") && object instanceof Activity)
        {
            LogUtil.d("UnityAvatarWrapper setPropertyObject to set activity");
            return UnityEngineProxy.getInstance().setActivity((Activity) object);
        }

        return -5;  //set failed
    }

    @Override
    public AgoraAvatarView createRenderView(Context context) {
        // Each call makes a new view whose inner TextureView adds its own Surface to
        // UnityPlayerManager once the surface exists.
        return new AgoraAvatarView(context);
    }

    @Override
    public int addRenderView(int displayIndex, AgoraAvatarView avatarView)
    {
        return UnityEngineProxy.getInstance().addRenderView(displayIndex, avatarView);
    }

    @Override
    public int addRenderView(long viewObjectHandle, TextureView textureView, String config)
    {
        // This variant takes a view object handle, which OnUpdateFrameFromUnity reports back with
        // each frame so the listener can match frames to views.
        return UnityEngineProxy.getInstance().addRenderView(viewObjectHandle, textureView, config);
    }

    @Override
    public int enableVideoFrame(Object renderView, final boolean enable)
    {
        return UnityEngineProxy.getInstance().enableVideoFrame(renderView, enable);
    }

    @Override
    public int removeRenderView(Object renderView) {
        return UnityEngineProxy.getInstance().removeRenderView(renderView);
    }

    @Override
    public void registerListener(IAvatarRendererListener engineListener)
    {
        mAvatarListener = engineListener;
    }

    @Override
    public void OnPreparedOpenGL() {
        if (mAvatarListener != null){
            mAvatarListener.onPreparedOpengl();
        }
    }

    @Override
    public void OnUpdateFrameFromUnity(int displayId, long viewObjectHandle, int textureId, int width, int height) {
        if (mAvatarListener != null){
            mAvatarListener.onVideoFrame(displayId, viewObjectHandle, textureId, width, height);
        }
    }

    /**
     * @param success true: avatar load success
     */
    @Override
    public void OnUnityFirstFrame(boolean success, int code, String msg) {
        if (mAvatarListener != null) {
            mAvatarListener.notifyFirstFrame(success, code, msg);
        }
    }

    @Override
    public void OnReceiveUnityMessage(String type, String msg) {
        if (mAvatarListener != null) {
            mAvatarListener.onEvent(type, msg);
        }
    }

    @Override
    public void OnError(int error, String message) {
        if (mAvatarListener != null){
            mAvatarListener.onError(error, message);
        }
    }

    @Override
    public void OnRelease() {
        if (mAvatarListener != null){
            mAvatarListener.onRelease();
        }
    }

    @Override
    public void NotifyEnabledViewId(int viewId, boolean enable){
        if (mAvatarListener != null){
            mAvatarListener.notifyEnabledViewId(viewId, enable);
        }
    }

    @Override
    public int requestTexture(String config)
    {
        return UnityEngineProxy.getInstance().requestTexture(config);
    }
}
