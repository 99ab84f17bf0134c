/*
 * Lets a ModifiedGLSurfaceView give its GL thread an EGL other than the platform's.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;

/**
 * Hands the GL thread the EGL it works with.
 */
public interface EGLHelperFactory
{
	EGL10 getEGL();
}
