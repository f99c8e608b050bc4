/*
 * Reads the device's GL_MAX_TEXTURE_SIZE by building a throwaway EGL setup (default display, an ES
 * 2 pbuffer config, a 1x1 pbuffer surface and an ES 2 context), querying while that context is
 * current, then tearing it all down. If any step fails, the value stays zero and 2048 is returned
 * instead.
 */
package com.alipay.android.multimediaext;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public class AppUtils {

    /**
     * 无法从 GL 读取时使用的纹理上限
     */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    /**
     * 通过临时的 EGL14 pbuffer 上下文读取 GL_MAX_TEXTURE_SIZE
     * @return 最大纹理边长，GL 无结果时为 2048
     */
    public static int getMaxTextureSize() {
        int[] maxSize = new int[1];
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor version into slots 0 and 1 of the same array,
        // and no later call can run on a display that is not initialised.
        if (display != null && EGL14.eglInitialize(display, version, 0, version, 1)) {
            int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    && numConfigs[0] > 0) {
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                // A 1x1 surface is enough because the query only needs a current context; nothing
                // is drawn.
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
                    // Unbinding first lets the following destroy calls free the surface and
                    // context, and leaves this thread with no current context.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                }
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
        }
        // Zero means the query never ran; for example, a failed eglMakeCurrent gives 2048.
        return maxSize[0] > 0 ? maxSize[0] : DEFAULT_MAX_TEXTURE_SIZE;
    }
}
