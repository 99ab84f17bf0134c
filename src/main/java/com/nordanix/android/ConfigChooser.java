/*
 * Lets the GL setup change how a frame buffer config is picked; an implementation returns one
 * EGLConfig for the given display.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL frame buffer configuration the GL thread creates its context and surface with.
 */
public interface ConfigChooser
{
	EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
