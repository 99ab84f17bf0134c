package com.nordanix.android;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates EGL contexts with a client version taken from the view.
 */
class EglContextFactory implements ContextFactory
{
	final ModifiedGLSurfaceView view;
	private int clientVersionKey;

	EglContextFactory(ModifiedGLSurfaceView view)
	{
		this.view = view;
		clientVersionKey = EGL14.EGL_CONTEXT_CLIENT_VERSION;
	}
	
	@Override
	public EGLContext  createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	{
		// EGL attributes are key/value pairs ended by EGL_NONE. view.eglContextClientVersion
		// supplies the version value, and when it is 0 a null list leaves EGL at its default.
		int[] attrib_list =
		{ clientVersionKey, view.eglContextClientVersion, EGL10.EGL_NONE };

		// No context is shared. Nothing is current yet on the GL thread, so eglGetCurrentContext
		// gives this EGL's EGL_NO_CONTEXT (the constant itself is not read, see GLThread).
		return egl.eglCreateContext(display, eglConfig, egl.eglGetCurrentContext(),
				view.eglContextClientVersion != 0 ? attrib_list : null
				);
	}
	
	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		egl.eglDestroyContext(display, context);
	}
	
}
