/*
 * Stand-in for the GL driver: Robolectric's EGL14 shadow plus the current display and its
 * configs, a display with one config.
 */
package io.agora.meta.renderer.unity.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class ShadowEGLDriver extends ShadowEGL14 {
    /**
     * Default display with no current context; EGL returns EGL_NO_DISPLAY.
     */
    @Implementation
    protected static EGLDisplay eglGetCurrentDisplay() {
        return eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    }

    @Implementation
    protected static boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configsOffset,
                                           int configSize, int[] numConfig, int numConfigOffset) {
        return eglChooseConfig(display, null, 0, configs, configsOffset, configSize, numConfig, numConfigOffset);
    }
}
