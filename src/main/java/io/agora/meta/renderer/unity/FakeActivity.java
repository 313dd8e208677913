/*
 * Stands in as an Activity for UnityPlayer, so the real activity behind it can be swapped. It is
 * built with new rather than started by the system, so its base context is the application.
 * Window, window manager, focus, loader manager and system services are fetched from the wrapped
 * activity on each call. getIntent returns a new empty Intent, and setIntent and the
 * lifecycle-callback methods only log.
 */
package io.agora.meta.renderer.unity;

import android.app.Activity;
import android.app.Application;
import android.app.LoaderManager;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.agora.meta.utils.LogUtil;

import java.lang.reflect.Field;

public class FakeActivity extends Activity {
    private Activity mActivity;

    public FakeActivity(Activity activity) {
        mActivity = activity;
        attachBaseContext(activity.getApplication());

        // workaround mApplication.
        try {
            // Activity keeps its application in this private field, which is written by reflection
            // because this instance is never attached by the framework; a failure is only printed.
            Field applicationField = Activity.class.getDeclaredField("mApplication");
            applicationField.setAccessible(true);
            applicationField.set(this, activity.getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Activity get() {
        return mActivity;
    }

    @Override
    public View getCurrentFocus() {
        return mActivity.getCurrentFocus();
    }

    @Override
    public Intent getIntent() {
        return new Intent();
    }

    @Override
    public LoaderManager getLoaderManager() {
        return mActivity.getLoaderManager();
    }

    @Override
    public Object getSystemService(String name) {
        return mActivity.getSystemService(name);
    }

    @Override
    public WindowManager getWindowManager() {
        return mActivity.getWindowManager();
    }

    @Override
    public Window getWindow() {
        return mActivity.getWindow();
    }

    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        LogUtil.d("registerActivityLifecycleCallbacks");
    }

    public boolean reset(Activity activity) {
        // Returns true only when a different, non-null activity is taken over; null or the same
        // activity leaves the target as it was.
        if (activity != null && mActivity != activity) {
            mActivity = activity;
            return true;
        }
        return false;
    }

    public void setIntent(Intent newIntent) {
        LogUtil.d("setIntent");
    }

    public void unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        LogUtil.d("unregisterActivityLifecycleCallbacks");
    }
}
