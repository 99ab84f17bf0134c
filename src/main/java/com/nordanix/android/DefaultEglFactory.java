/*
 * Returns the platform's EGL object, cast to EGL10, for the GL thread's display, context and
 * surface calls.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * The platform's EGL, used by the GL thread when the view has no eglHelperFactory.
 */
class DefaultEglFactory implements EGLHelperFactory
{
	@Override
	public EGL10 getEGL()
	{
		return (EGL10) EGLContext.getEGL();
	}
}
