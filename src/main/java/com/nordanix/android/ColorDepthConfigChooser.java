/*
 * Asks EGL for every config that meets the depth and stencil floors, plus ES 2 rendering when the
 * view's client version is 2. It then returns the first config whose colour and alpha sizes equal
 * the requested ones exactly. EGL treats sizes in a spec as minimums, so the exact colour check is
 * done here, and EGL's order of results decides which exact match wins.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses a config with exactly the given red, green, blue and alpha sizes and at least the given
 * depth and stencil sizes. A client version of 2 in the view (eglContextClientVersion, see
 * EglContextFactory) also asks for ES 2 rendering.
 */
class ColorDepthConfigChooser implements ConfigChooser
{
	// EGL_RENDERABLE_TYPE and its EGL_OPENGL_ES2_BIT (EGL 1.4, not in EGL10).
	private static final int EGL_RENDERABLE_TYPE = 0x3040;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final ModifiedGLSurfaceView view;
	private final int redSize;
	private final int greenSize;
	private final int blueSize;
	private final int alphaSize;
	private final int depthSize;
	private final int stencilSize;

	ColorDepthConfigChooser(ModifiedGLSurfaceView view, int r, int g, int b, int a, int depth, int stencil)
	{
		this.view = view;
		redSize = r;
		greenSize = g;
		blueSize = b;
		alphaSize = a;
		depthSize = depth;
		stencilSize = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		int[] spec;
		// Read when the config is chosen, so the client version must be set on the view before the
		// GL thread picks a config.
		if (view.eglContextClientVersion == 2)
		{
			spec = new int[] { EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize,
					EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		}
		else
		{
			spec = new int[] { EGL10.EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize,
					EGL10.EGL_NONE };
		}

		// First ask how many configs match, then fetch them all.
		int[] count = new int[1];
		// A null array with size 0 only fills count; the second call then fetches that many
		// configs.
		egl.eglChooseConfig(display, spec, null, 0, count);
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, spec, configs, configs.length, count);

		for (int i = 0; i < count[0]; ++i)
		{
			EGLConfig config = configs[i];
			// Depth and stencil are checked again as floors. E.g. for RGB565 with depth 16, a
			// 5-6-5-0 config with depth 24 matches, but an 8-8-8-8 config is skipped.
			if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depthSize
					&& attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencilSize
					&& attrib(egl, display, config, EGL10.EGL_RED_SIZE) == redSize
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == greenSize
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blueSize
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alphaSize)
			{
				return config;
			}
		}
		// Also thrown when EGL reports no configs at all. The four sizes are joined with no
		// separator, so 5, 6, 5, 0 reads as 5650.
		throw new IllegalArgumentException("No EGL config matches " + redSize + greenSize + blueSize
				+ alphaSize + " with depth " + depthSize + " and stencil " + stencilSize);
	}

	/** The config's value for the attribute, or 0 when EGL gives none. */
	private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
	{
		int[] value = new int[1];
		// A failed query counts as 0, which fails any non-zero exact colour check and passes a
		// floor of 0.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
