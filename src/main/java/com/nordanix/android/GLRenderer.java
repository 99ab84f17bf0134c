/*
 * GLThread calls onSurfaceCreated once per new context, onSurfaceChanged for each new surface or
 * size, and onDrawFrame on every pass.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread's renderer: told when a context exists, when the surface size is known and when
 * to draw a frame. All three hooks run on the GL thread.
 */
public interface GLRenderer
{
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);
}
