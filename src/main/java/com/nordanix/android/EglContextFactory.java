package com.nordanix.android;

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
	private int clientVersion;

	EglContextFactory(ModifiedGLSurfaceView game)
	{
		view = game;
		// EGL_CONTEXT_CLIENT_VERSION
		clientVersion = 12440;
	}
	
	@Override
	public EGLContext  createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	{
		// EGL attributes are key/value pairs ended by EGL_NONE. view.lastHeight supplies the
		// version value, and when it is 0 a null list leaves EGL at its default.
		int[] attrib_list =
		{ clientVersion, view.lastHeight, EGL10.EGL_NONE };

		// No context is shared. Nothing is current yet on the GL thread, so eglGetCurrentContext
		// gives this EGL's EGL_NO_CONTEXT (the constant itself is not read, see GLThread).
		return egl.eglCreateContext(display, eglConfig, egl.eglGetCurrentContext(),
				view.lastHeight != 0 ? attrib_list : null
				);
	}
	
	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		egl.eglDestroyContext(display, context);
	}
	
}
