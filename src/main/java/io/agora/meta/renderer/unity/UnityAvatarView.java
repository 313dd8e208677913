/*
 * A TextureView that hands its surface to the shared Unity player to draw the avatar, and forwards
 * touches to the player. init must run once before the view is shown, because it installs the view
 * as its own surface listener. When a surface appears, the view takes a slot from
 * DisplayIndexManager, wraps the SurfaceTexture in a Surface and adds it to Unity display 0. A
 * size change swaps in a new Surface; destruction removes and releases it and returns the slot.
 * The slot only gates these steps; the Surface always goes to display 0.
 */
package io.agora.meta.renderer.unity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import io.agora.meta.utils.LogUtil;

public class UnityAvatarView extends TextureView implements TextureView.SurfaceTextureListener {
    private boolean mAvatarSurfaceAvailable = false;
    private int mAvatarSurfaceHeight = -1;
    private int mAvatarSurfaceWidth = -1;
    /**
     * Slot from DisplayIndexManager, or -1 while the view has none; size changes and teardown act
     * only when a slot is held.
     */
    private int mDisplayIndex  = -1;//Display ID in Unity
    private boolean mInited;
    private static final String UNITY_GAME_OBJECT = "GameManager"; // avatar game object name in Unity
    /**
     * The SurfaceTexture that mCurrentSurface wraps. Comparing against it keeps a texture from
     * being wrapped twice and lets destruction recognise its own surface.
     */
    private SurfaceTexture mCurrentST;
    private Surface mCurrentSurface;

    public UnityAvatarView(Context context) {
        super(context);
    }

    public UnityAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnityAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public UnityAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void displayChanged(int displayId, boolean isRemove){
        // Does nothing until a Surface exists; the given display id is passed on together with the
        // current Surface.
        if (mAvatarSurfaceAvailable && mCurrentSurface != null){
            UnityPlayerManager.getInstance().displayChanged(displayId, mCurrentSurface, isRemove);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mAvatarSurfaceAvailable = true;
        mAvatarSurfaceWidth = width;
        mAvatarSurfaceHeight = height;
        int index = DisplayIndexManager.getInstance().allocate();
        LogUtil.d("onSurfaceTextureAvailable displayIndex: "+ index);
        // When slots 1 to 7 are all taken, no slot and no Surface are kept, so later size changes
        // and teardown skip the Surface steps.
        if (index == -1) {
            LogUtil.d("DisplayIndex Error, index:"+ index);
            return;
        }
        mDisplayIndex = index;
        notifyViewCreated();
        // Only a texture not yet wrapped gets a new Surface. UnityPlayerManager shows the most
        // recently added Surface of display 0, so this view takes over the display.
        if (mCurrentST != surface){
            mCurrentSurface = new Surface(surface);
            UnityPlayerManager.getInstance().displayChanged(0, mCurrentSurface, false);
            mCurrentST = surface;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogUtil.d("onSurfaceTextureSizeChanged width:"+ width +", height:"+ height);
        if (mDisplayIndex == -1) return;
        if (mAvatarSurfaceWidth != width || mAvatarSurfaceHeight != height){
            // The previous Surface leaves Unity and is released before its replacement is made.
            UnityPlayerManager.getInstance().displayChanged(0, mCurrentSurface, true);
            mCurrentSurface.release();
            mCurrentSurface = new Surface(surface);
            UnityPlayerManager.getInstance().displayChanged(0, mCurrentSurface, false);
            mCurrentST = surface;
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtil.d("onSurfaceTextureDestroyed, displayIndex:"+ mDisplayIndex);
        notifyViewDestroyed();
        if (mDisplayIndex != -1 && surface == mCurrentST){
            UnityPlayerManager.getInstance().displayChanged(0, mCurrentSurface, true);
            mCurrentSurface.release();
            mCurrentST = null;
            mCurrentSurface = null;
        }

        // Runs even without a slot; recycle ignores -1.
        DisplayIndexManager.getInstance().recycle(mDisplayIndex);
        mDisplayIndex = -1;
        mAvatarSurfaceAvailable = false;
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void init() {
        if (mInited) {
            LogUtil.e("UnityAvatarView already Initialized");
            return;
        }

        setSurfaceTextureListener(this);
        setOpaque(false);
        // 设置触摸响应(模型添加触摸支持)
        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on this view goes to the Unity player and is reported as consumed.
                UnityPlayerManager.getInstance().injectEvent(event);
                return true;
            }
        });

        mInited = true;
    }

    public void pause() {
        UnityPlayerManager.getInstance().pause();
    }

    public void resume() {
        UnityPlayerManager.getInstance().resume();
    }
    private void notifyViewCreated(){
        if (mDisplayIndex > 0 && mAvatarSurfaceAvailable){
        }
    }

    private void notifyViewDestroyed(){
        if (mDisplayIndex > 0 && mAvatarSurfaceAvailable){
        }
    }
    public void displayEditPoint(String part) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "ShowCtrlPt", "uifacectrl");
    }
    public void hideEditPoint() {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "CloseCtrlPt", "");
    }
}
