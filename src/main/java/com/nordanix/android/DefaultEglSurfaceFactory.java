/*
 * Creates EGL window surfaces from the native window object it is given and destroys them on the
 * same display, so the GL thread releases exactly what this factory made.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Makes window surfaces on the view's holder, with no extra attributes.
 */
class DefaultEglSurfaceFactory implements EglSurfaceFactory
{
	@Override
	public EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
	{
		// A null attribute list asks for EGL's default window surface attributes.
		return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
	{
		egl.eglDestroySurface(display, surface);
	}
}
