/*
 * Owns the single UnityPlayer and routes render surfaces to its displays. initActivity builds the
 * player around a FakeActivity, attaches it to the activity's window as an invisible 1x1 view and
 * marks the state initialized. Before that, displayChanged only caches the latest Surface per
 * display; setting INITIALIZED replays the cache. Afterwards each display keeps an ordered list of
 * Surfaces, and Unity is given the last one. Unloading the player ends in release, which detaches
 * it and clears both maps.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.MultiWindowSupport;
import com.unity3d.player.UnityPlayer;

import io.agora.meta.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manage UnityPlayer Lifecycle
 */
public class UnityPlayerManager implements IUnityPlayerLifecycleEvents {
    private static UnityPlayerManager sInstance;

    public static final int UNITY_PLAYER_STATE_NOT_INIT = 0;
    public static final int UNITY_PLAYER_STATE_INITIALIZING = 1;
    public static final int UNITY_PLAYER_STATE_INITIALIZED = 2;
    private UnityPlayer mUnityPlayer;
    private final AtomicReference<Integer> mCurrentState = new AtomicReference<>(UNITY_PLAYER_STATE_NOT_INIT);
    private FakeActivity mFakeActivity;
    /**
     * mCaches holds at most one pending Surface per display id until initialization; mSurfaces
     * holds, per display id, the Surfaces in the order they were added, the last being the one
     * Unity shows.
     */
    private final Map<Integer, Surface> mCaches = new ConcurrentHashMap<>();
    private final Map<Integer, ArrayList<Surface>> mSurfaces = new ConcurrentHashMap<>();
    private IUnityAvatarListener mAvatarListener = null;

    private UnityPlayerManager(){}

    public static synchronized UnityPlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new UnityPlayerManager();
        }
        return sInstance;
    }

    @Override
    public void onUnityPlayerUnloaded() {
        LogUtil.d("onUnityPlayerUnloaded");
        if (null != mAvatarListener){
            mAvatarListener.OnReceiveUnityMessage("uninitializeFinish", "done");
        }
        release();
    }

    public void setState(int state) {
        // The cache is replayed only on a change into INITIALIZED, and before the new state is
        // stored, so a repeated set does not replay it; mUnityPlayer must exist by then if
        // anything is cached.
        if (mCurrentState.get() != UNITY_PLAYER_STATE_INITIALIZED && state == UNITY_PLAYER_STATE_INITIALIZED) {
            updateDisplayChangedCache();
        }
        mCurrentState.set(state);
    }

    public void setAvatarListener(IUnityAvatarListener avatarListener) {
        mAvatarListener = avatarListener;
    }

    public int getState() {
        return mCurrentState.get();
    }

    @Override
    public void onUnityPlayerQuitted() {
        LogUtil.d("onUnityPlayerQuitted");
    }

    public UnityPlayer getUnityPlayer(){
        return mUnityPlayer;
    }


    public void initActivity(Activity activity) {
        LogUtil.d("UnityPlayerManager init state:"+ mCurrentState.get());
        // A later call keeps the existing player: the FakeActivity is pointed at the new activity
        // and the player is added to that activity's window.
        if (mCurrentState.get() != UNITY_PLAYER_STATE_NOT_INIT) {
            if (mFakeActivity != null) {
                mFakeActivity.reset(activity);
            }

            addDefaultView(activity);
            return;
        }

        mFakeActivity = new FakeActivity(activity);
        // The player is given the FakeActivity, not the real activity, so reset can change the
        // activity behind it later; this object receives the player's lifecycle events.
        mUnityPlayer = new UnityPlayer(mFakeActivity, this);
        addDefaultView(activity);
        setState(UNITY_PLAYER_STATE_INITIALIZED);
    }

    private void addDefaultView(Activity activity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A 1x1, fully transparent window that takes no focus and lets touches outside it pass on,
        // so the player stays attached but unseen; touches reach it through injectEvent.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.TOP | Gravity.LEFT;

        params.width = 1;
        params.height = 1;
        params.alpha = 0.0f;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;

        // isDestroyed needs API 17; on older versions, or for a finishing or destroyed activity,
        // the player is neither added nor resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                activity.getWindowManager().addView(mUnityPlayer, params);
                mUnityPlayer.windowFocusChanged(true);
                mUnityPlayer.resume();
            }
        }
    }

    public void pause(){
        if (mUnityPlayer != null){
            mUnityPlayer.pause();
        }
    }

    public void resume(){
        if (mUnityPlayer != null){
            mUnityPlayer.resume();
        }
    }

    public void release(){
        LogUtil.d("UnityPlayerManager release");
        // Only a player that is in a window is removed: one never added, or removed already, has
        // no parent.
        if (mFakeActivity != null && mUnityPlayer != null && mUnityPlayer.getParent() != null){
            mFakeActivity.getWindowManager().removeView(mUnityPlayer);
        }
        mCaches.clear();
        mSurfaces.clear();
    }

    public void unloadUnity(){
        LogUtil.d("UnityPlayerManager unloadUnity");
        if (null != mUnityPlayer){
            mUnityPlayer.unload();
        }
    }

    /**
     * For any display other than 0 the given surface is ignored and null is sent; display 0
     * returns true without reaching the player.
     */
    public boolean displayChanged(int displayId, Surface surface) {
        if (displayId != 0){
            return mUnityPlayer.displayChanged(displayId, null);
        }

        return  true;
    }

    /**
     *  打开view 入SurfaceView 加入队列， 将最新的一个Surface 设置给Unity
     关闭view 出SurfaceView 从数组中删除， 重新计算数组中空不为空，选择最后一个设置给Unity,若为空则设置null
     * @param displayId
     * @param surface
     * @param isRemove
     */
    public boolean displayChanged(int displayId, Surface surface, boolean isRemove){
        if (null == surface){
            isRemove = true;
        }

        if (getState() != UNITY_PLAYER_STATE_INITIALIZED){
            // Before initialization a removal only takes the surface out of mCaches, if it is the
            // one cached for that display.
            if (!isRemove) {
                // A later add for the same display replaces the earlier cached Surface.
                mCaches.put(displayId, surface);
            } else {
                mCaches.remove(displayId, surface);
            }
            return true;
        }

        return _displayChanged(displayId, surface, isRemove);
    }

    /**
     * Keeps a stack per display. Adding moves the surface to the end; removing drops it and falls
     * back to the new last entry, or null when none is left. Example: add A, then B gives [A, B]
     * and Unity gets B; remove B gives [A] and Unity gets A; remove A gives [] and Unity gets
     * null.
     */
    private boolean _displayChanged(int displayId, Surface surface, boolean isRemove){
        if (!isRemove){
            if (!mSurfaces.containsKey(displayId)) {
                mSurfaces.put(displayId, new ArrayList<>());
            }
            ArrayList<Surface> list = mSurfaces.get(displayId);
            if (list.contains(surface)){
                list.remove(surface);
            }
            list.add(list.size(), surface);
        }else {
            if (!mSurfaces.containsKey(displayId)) {
                mSurfaces.put(displayId, new ArrayList<>());
            }
            ArrayList<Surface> list = mSurfaces.get(displayId);
            list.remove(surface);
            surface = list.size() > 0 ? list.get(list.size() - 1) : null;
        }

        boolean res  = mUnityPlayer.displayChanged(displayId, surface);
        LogUtil.d("[metalive] _displayChanged, index:"+displayId +" size:"+ mSurfaces.get(displayId).size() +" result:"+ res +" surface:"+ (surface ==null ? "null":surface.toString()));
        for (Surface item: mSurfaces.get(displayId)) {
            LogUtil.d("[metalive] _displayChanged, item hashcode:"+ item.hashCode());
        }

        return res;
    }

    private void updateDisplayChangedCache(){
        for (Map.Entry<Integer, Surface> entry : mCaches.entrySet()) {
            _displayChanged(entry.getKey(), entry.getValue(), false);
        }
        mCaches.clear();
    }

    public void onStop(WeakReference<Activity> weakRefActivity) {
        // When resizable windows are allowed the player is paused on stop and resumed on start;
        // otherwise onPause and onResume do it, so the two pairs never both act.
        if (!MultiWindowSupport.getAllowResizableWindow(weakRefActivity.get())) {
            return;
        }
        LogUtil.d("unity onStop");
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
    }

    public void onStart(WeakReference<Activity> weakRefActivity) {
        if (!MultiWindowSupport.getAllowResizableWindow(weakRefActivity.get())) {
            return;
        }
        if (mUnityPlayer != null){
            mUnityPlayer.resume();
        }
    }

    public void onPause(WeakReference<Activity> weakRefActivity) {
        // The multi-window mode is saved before the check so that onResume can later ask whether
        // it changed to true.
        MultiWindowSupport.saveMultiWindowMode(weakRefActivity.get());
        if (MultiWindowSupport.getAllowResizableWindow(weakRefActivity.get())) {
            return;
        }
        LogUtil.d("unity onPause");
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
        }
    }

    public void onResume(WeakReference<Activity> weakRefActivity) {
        // With resizable windows allowed, the player is resumed here only when multi-window mode
        // changed to true; otherwise onStart resumes it.
        if (MultiWindowSupport.getAllowResizableWindow(weakRefActivity.get())) {
            if (!MultiWindowSupport.isMultiWindowModeChangedToTrue(weakRefActivity.get())) {
                return;
            }
        }
        LogUtil.d("unity onResume");
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
        }
    }

    public void injectEvent(InputEvent inputEvent) {
        if (mUnityPlayer != null) {
            mUnityPlayer.injectEvent(inputEvent);
        }
    }

    public void windowFocusChanged(boolean hasFocus) {
        if (mUnityPlayer != null) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    /**
     * Sends the surface straight to the player, bypassing both maps, and returns false only while
     * no player exists.
     */
    public boolean addRenderView(int displayId, Surface surface) {
        if (mUnityPlayer != null){
            mUnityPlayer.displayChanged(displayId, surface);
            return true;
        }
        return false;
    }

}
