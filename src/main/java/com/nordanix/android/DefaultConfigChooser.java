/*
 * Passes 5, 6, 5, 0 and a depth of 16 or 0 to ColorDepthConfigChooser, which then requires an
 * exact 565 colour match.
 */
package com.nordanix.android;

/**
 * The fallback chooser: RGB565, with a 16-bit depth buffer when withDepth is set, no stencil.
 */
class DefaultConfigChooser extends ColorDepthConfigChooser
{
	DefaultConfigChooser(ModifiedGLSurfaceView view, boolean withDepth)
	{
		super(view, 5, 6, 5, 0, withDepth ? 16 : 0, 0);
	}
}
