/*
 * Stand-in for the phone's EGL context class (EGL10.EGL_NO_CONTEXT is one): the host's own makes
 * a native GL binding, which the host has not. Comes first on the Robolectric host's class path.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    final long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
