/*
 * Connects native code to a Unity-backed avatar renderer. Native code first calls create with its
 * handle, then supplies an Activity through setActivityContext. It then calls trigger or start,
 * manages views, and ends with stop, destroy or release; each call is forwarded to a
 * UnityAvatarWrapper and answered with a MetaKitStatus code. Renderer callbacks arrive through the
 * IAvatarRendererListener methods and are passed back to native functions together with the stored
 * handle. Once release has cleared the wrapper, most entry points return NOT_INITIALIZED.
 */
package io.agora.meta.renderer.unity.api;

import android.app.Activity;
import android.content.Context;
import android.view.TextureView;

import io.agora.base.internal.CalledByNative;
import io.agora.meta.renderer.unity.AgoraAvatarView;
import io.agora.meta.renderer.unity.UnityAvatarWrapper;
import io.agora.meta.renderer.unity.base.MetaKitStatus;
import io.agora.meta.utils.LogUtil;

import java.lang.ref.WeakReference;

public class AvatarProcessImpl implements IAvatarRendererListener {
    private static final String TAG = "AvatarProcessImpl";
    /**
     * Built in the constructor and set to null only by release; a null value is the "not
     * initialized" marker that entry points check before doing anything.
     */
    private IAvatarRenderer mAvatarWrapper;
    /**
     * Static, so every instance shares it and each call to create replaces it; all callbacks pass
     * whatever handle was stored last, and it stays 0 until create runs.
     */
    private static long mNativeMetaKitImplAndroid;
    /**
     * A weak reference, so holding the Activity here does not keep it alive; it is null until
     * setActivityContext is called and again after stop or destroy.
     */
    private WeakReference<Activity> activityWeakRef = null;

    /**
     * Builds a view straight from a Context and never touches the wrapper, so it works before
     * create or after release.
     */
    public static synchronized AgoraAvatarView createAgoraAvatarView(Context context) {
        LogUtil.d("createAgoraAvatarView at avatar process impl");
        return new AgoraAvatarView(context);
    }

    @CalledByNative
    public static AvatarProcessImpl create(long nativeMetaKitImplAndroid) {
        LogUtil.d("AvatarProcessImpl create");
        mNativeMetaKitImplAndroid = nativeMetaKitImplAndroid;
        return new AvatarProcessImpl();
    }

    private AvatarProcessImpl() {
        mAvatarWrapper = new UnityAvatarWrapper();
        // Registering here makes the wrapper's callbacks land in the listener methods below, which
        // relay them to native code.
        mAvatarWrapper.registerListener(this);
    }

    @CalledByNative
    public void release() {
        LogUtil.d("AvatarProcessImpl release");
        // Only drops the reference and does not call the wrapper's release or destroy; afterwards
        // the guarded methods return NOT_INITIALIZED or FAILED.
        mAvatarWrapper = null;
    }

    @CalledByNative
    public int setActivityContext(Activity activity) {
        LogUtil.d("setActivityContext activity:" + activity);
        activityWeakRef = new WeakReference<>(activity);
        return MetaKitStatus.OK;
    }

    @CalledByNative
    public int trigger() {
        LogUtil.d("AvatarProcessImpl trigger,mAvatarWrapper=" + mAvatarWrapper);
        if (mAvatarWrapper == null) {
            return MetaKitStatus.NOT_INITIALIZED;
        }
        // Needs setActivityContext to have run earlier. If the Activity was never set, was
        // garbage-collected, or was cleared by stop or destroy, this returns NOT_INITIALIZED
        // without initializing.
        if (activityWeakRef != null && activityWeakRef.get() != null)
            return mAvatarWrapper.init(activityWeakRef.get());
        else {
            LogUtil.d("non setting activity yet");
            return MetaKitStatus.NOT_INITIALIZED;
        }
    }

    @CalledByNative
    public int start(Object activity) {
        if (mAvatarWrapper == null) {
            return MetaKitStatus.NOT_INITIALIZED;
        }
        // Unlike trigger, this passes the caller's object to init unchanged, with no type check
        // and no use of the stored Activity.
        return mAvatarWrapper.init(activity);
    }

    @CalledByNative
    public int stop() {
        if (mAvatarWrapper == null) {
            return MetaKitStatus.NOT_INITIALIZED;
        }
        mAvatarWrapper.release();
        // The wrapper is kept, so the renderer can be started again. However, trigger then needs a
        // fresh setActivityContext call, because the reference is cleared here.
        activityWeakRef = null;
        return MetaKitStatus.OK;
    }

    @CalledByNative
    public int destroy() {
        if (mAvatarWrapper == null) {
            return MetaKitStatus.NOT_INITIALIZED;
        }
        // Same shape as stop, but calls the wrapper's destroy instead of its release.
        mAvatarWrapper.destroy();
        activityWeakRef = null;
        return MetaKitStatus.OK;
    }
    @CalledByNative
    public int enableAvatarItem(int itemId, String item) {
        if (mAvatarWrapper == null) return MetaKitStatus.FAILED;


        return MetaKitStatus.OK;
    }

    @CalledByNative
    public int disableAvatarItem(int itemId, String item) {
        if (mAvatarWrapper == null) return MetaKitStatus.FAILED;


        return MetaKitStatus.OK;
    }

    @CalledByNative
    public int setPropertyString(String key, String value) {
        if (mAvatarWrapper == null) return MetaKitStatus.NOT_INITIALIZED;
        return mAvatarWrapper.setPropertyString(key, value);
    }

    @CalledByNative
    public int getProperty(String key, String value) {
        if (mAvatarWrapper == null) return MetaKitStatus.NOT_INITIALIZED;
        return mAvatarWrapper.getProperty(key, value);
    }


    @CalledByNative
    public int setPropertyObject(String key, Object value) {
        if (mAvatarWrapper == null) return MetaKitStatus.NOT_INITIALIZED;
        return mAvatarWrapper.setPropertyObject(key, value);
    }

    @CalledByNative
    public AgoraAvatarView createRenderView(Object context) {
        // Returns null for anything that is not an Android Context, and does not depend on the
        // wrapper being present.
        if (context instanceof Context) {
            return new AgoraAvatarView((Context) context);
        }
        return null;
    }

    @CalledByNative
    public int addRenderView(long viewObjectHandle, Object object, String config) {
        // The wrapper check comes before the type check, so when both fail the caller gets
        // NOT_INITIALIZED rather than INVALID_PARAM. Only a TextureView reaches the wrapper.
        if (mAvatarWrapper == null) return MetaKitStatus.NOT_INITIALIZED;
        LogUtil.d("addRenderView, view object handle : "+ viewObjectHandle + ", object: "+object +", config: "+config);
        int res = MetaKitStatus.FAILED;
        if (object instanceof TextureView) {
            res = mAvatarWrapper.addRenderView(viewObjectHandle, (TextureView)object, config);
        }
        else res = MetaKitStatus.INVALID_PARAM;
        return res;
    }

    @CalledByNative
    public int enableVideoFrame(Object view, final boolean enable) {
        if (mAvatarWrapper == null) {
            return MetaKitStatus.NOT_INITIALIZED;
        }
        int res = MetaKitStatus.FAILED;
        // As in addRenderView, a non-TextureView argument yields INVALID_PARAM and is not
        // forwarded.
        if (view instanceof TextureView) {
            res = mAvatarWrapper.enableVideoFrame(view, enable);
        }
        else res = MetaKitStatus.INVALID_PARAM;
        return res;
    }

    @CalledByNative
    public int removeRenderView(Object view) {
        if (mAvatarWrapper == null) return MetaKitStatus.NOT_INITIALIZED;
        int res = MetaKitStatus.FAILED;
        if (view instanceof TextureView) {
            res = mAvatarWrapper.removeRenderView(view);
        }
        else res = MetaKitStatus.INVALID_PARAM;
        return res;
    }

    @Override
    public void notifyFirstFrame(boolean firstRendered, int texWidth, String uuid) {
        // Null strings in the callbacks below are replaced with "" so the native side never
        // receives null.
        if (uuid == null) uuid = "";
        nativeNotifyFirstFrame(mNativeMetaKitImplAndroid,firstRendered, texWidth, uuid);
    }

    @Override
    public void onEvent(String key, String msg) {
        if (key == null) key = "";
        if (msg == null) msg = "";
        nativeOnEvent(mNativeMetaKitImplAndroid, key, msg);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (errorMsg == null) errorMsg = "";
        nativeOnError(mNativeMetaKitImplAndroid, errorCode, errorMsg);
    }

    @Override
    public void onVideoFrame(int textureId, long viewObjectHandle, int texWidth , int texHeight, int scaleWidth) {
        nativeOnVideoFrame(mNativeMetaKitImplAndroid, textureId,  viewObjectHandle, texWidth , texHeight, scaleWidth);
    }

    @Override
    public void onPreparedOpengl() {
        // Skipped while the stored handle is still 0, that is, before create has run.
        if (mNativeMetaKitImplAndroid != 0)
            nativeOnPreparedOpengl(mNativeMetaKitImplAndroid);
    }

    @Override
    public void onRelease() {
        nativeOnRelease(mNativeMetaKitImplAndroid);
    }

    @Override
    public void notifyEnabledViewId(int viewId, boolean enableTextureView) {
        nativeNotifyEnabledViewId(mNativeMetaKitImplAndroid,viewId, enableTextureView);
    }

    @CalledByNative
    public int requestTexture(String cmdAsserts) {
        if (mAvatarWrapper == null) {
            return MetaKitStatus.NOT_INITIALIZED;
        }
        return mAvatarWrapper.requestTexture( cmdAsserts);
    }

    /**
     * Each function takes the handle stored by create as its first argument;
     * nativeOnPreparedOpengl is static and needs no instance.
     */
    private native void nativeOnEvent(long mNativeMetaKitImplAndroid, String key, String msg);
    private native void nativeOnError(long mNativeMetaKitImplAndroid, int errorCode, String errorMsg);
    private native void nativeNotifyFirstFrame(long mNativeMetaKitImplAndroid, boolean firstRendered, int texWidth, String uuid);
    private native void nativeOnVideoFrame(long mNativeMetaKitImplAndroid, int textureId, long viewObjectHandle, int texWidth , int texHeight, int scaleWidth);
    private static native void nativeOnPreparedOpengl(long mNativeMetaKitImplAndroid);
    private native void nativeOnRelease(long mNativeMetaKitImplAndroid);
    private native void nativeNotifyEnabledViewId(long mNativeMetaKitImplAndroid,int viewId, boolean enableTextureView);
}
