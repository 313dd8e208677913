/*
 * Places one UnityAvatarView inside a FrameLayout so an avatar can be laid out like any other
 * view. Every constructor ends in init, which builds the child, runs its one-time setup and adds
 * it. pause, resume and displayChanged are passed to that child, which hands them on to the shared
 * UnityPlayerManager.
 */
package io.agora.meta.renderer.unity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AgoraAvatarView extends FrameLayout {
    private UnityAvatarView mUnityView;

    public AgoraAvatarView(Context context) {
        super(context);
        init();
    }

    public AgoraAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AgoraAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    public AgoraAvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Uses getContext, so the same code serves each constructor once super has run.
     */
    private void init(){
        mUnityView = new UnityAvatarView(getContext());
        mUnityView.init();
        addView(mUnityView);
    }

    public void pause() {
        if (mUnityView != null){
            mUnityView.pause();
        }
    }

    public void resume() {
        if (mUnityView != null){
            mUnityView.resume();
        }
    }

    public void displayChanged(int displayIndex, boolean isRemove){
        if (mUnityView != null){
            mUnityView.displayChanged(displayIndex, isRemove);
        }
    }
}
