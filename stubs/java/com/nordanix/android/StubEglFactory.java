// Stands in for the device's EGL, which Robolectric does not answer: EGLContext.getEGL() fails
// there (the platform EGL's natives are missing), and so does anything that initialises EGLContext
// or EGL10's object constants. Hand it to the GL thread before the surface callbacks fire:
//     gluView.eglHelperFactory = new StubEglFactory();
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL that keeps a display, a few configs and window surfaces in memory. The configs offer
 * RGB565 with and without a 16-bit depth buffer and RGBA8888 with 24-bit depth and 8-bit stencil.
 * Contexts can't be made as objects (EGLContext's class initialisation needs the platform EGL), so
 * eglCreateContext answers null and the renderer gets no GL. eglSwapBuffers waits one 60 Hz frame,
 * as the display would. Only the calls the GL code makes do work; the rest answer false or null.
 */
public class StubEglFactory implements EGLHelperFactory
{
    private final StubEgl egl = new StubEgl();

    @Override
    public EGL10 getEGL()
    {
        return egl;
    }

    static class StubDisplay extends EGLDisplay
    {
    }

    static class StubSurface extends EGLSurface
    {
    }

    /** A config's red, green, blue, alpha, depth and stencil sizes. */
    static class StubConfig extends EGLConfig
    {
        final int[] sizes;

        StubConfig(final int r, final int g, final int b, final int a, final int depth, final int stencil)
        {
            sizes = new int[] { r, g, b, a, depth, stencil };
        }
    }

    static class StubEgl implements EGL10
    {
        /** The attributes a StubConfig answers, in the order of its sizes. */
        private static final int[] KEYS = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
                EGL_DEPTH_SIZE, EGL_STENCIL_SIZE };

        private final StubDisplay display = new StubDisplay();
        private final StubConfig[] configs = { new StubConfig(5, 6, 5, 0, 16, 0), new StubConfig(5, 6, 5, 0, 0, 0),
                new StubConfig(8, 8, 8, 8, 24, 8) };

        @Override
        public EGLDisplay eglGetDisplay(final Object nativeDisplay)
        {
            return display;
        }

        @Override
        public boolean eglInitialize(final EGLDisplay d, final int[] majorMinor)
        {
            if (majorMinor != null)
            {
                majorMinor[0] = 1;
                majorMinor[1] = 0;
            }
            return true;
        }

        /** Configs whose sizes are at least the requested ones; other attributes are not checked. */
        @Override
        public boolean eglChooseConfig(final EGLDisplay d, final int[] attribs, final EGLConfig[] out,
                final int outSize, final int[] numConfig)
        {
            int n = 0;
            for (int c = 0; c < configs.length; ++c)
            {
                boolean match = true;
                // The EGL spec sorts matching configs and treats some attributes as exact; here
                // every known size is a minimum and matches come in array order. For example,
                // {EGL_DEPTH_SIZE, 16, EGL_NONE} passes the RGB565 config with depth 16, fails the
                // one with depth 0 (0 < 16), and passes RGBA8888 with depth 24, so n is 2.
                for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2)
                {
                    final int value = value(configs[c], attribs[i]);
                    if (value >= 0 && value < attribs[i + 1])
                    {
                        match = false;
                    }
                }
                if (match)
                {
                    if (out != null && n < outSize)
                    {
                        out[n] = configs[c];
                    }
                    ++n;
                }
            }
            if (numConfig != null)
            {
                numConfig[0] = (out == null) ? n : Math.min(n, outSize);
            }
            return true;
        }

        @Override
        public boolean eglGetConfigAttrib(final EGLDisplay d, final EGLConfig config, final int attribute,
                final int[] value)
        {
            final int v = value((StubConfig) config, attribute);
            if (v < 0)
            {
                return false;
            }
            value[0] = v;
            return true;
        }

        /** The config's size for the attribute, or -1 for an attribute it does not keep. */
        private static int value(final StubConfig config, final int attribute)
        {
            for (int i = 0; i < KEYS.length; ++i)
            {
                if (KEYS[i] == attribute)
                {
                    return config.sizes[i];
                }
            }
            return -1;
        }

        @Override
        public EGLContext eglCreateContext(final EGLDisplay d, final EGLConfig config, final EGLContext share,
                final int[] attribs)
        {
            return null;
        }

        @Override
        public EGLContext eglGetCurrentContext()
        {
            // Null, where the platform EGL answers EGL_NO_CONTEXT when no context is current.
            return null;
        }

        @Override
        public boolean eglDestroyContext(final EGLDisplay d, final EGLContext context)
        {
            return true;
        }

        @Override
        public EGLSurface eglCreateWindowSurface(final EGLDisplay d, final EGLConfig config, final Object window,
                final int[] attribs)
        {
            // Any window object is accepted, even null, where the platform EGL fails with
            // EGL_BAD_NATIVE_WINDOW for one that is not a valid native window.
            return new StubSurface();
        }

        @Override
        public boolean eglDestroySurface(final EGLDisplay d, final EGLSurface surface)
        {
            return true;
        }

        @Override
        public boolean eglMakeCurrent(final EGLDisplay d, final EGLSurface draw, final EGLSurface read,
                final EGLContext context)
        {
            return true;
        }

        @Override
        public boolean eglSwapBuffers(final EGLDisplay d, final EGLSurface surface)
        {
            try
            {
                Thread.sleep(16);
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            return true;
        }

        @Override
        public boolean eglReleaseThread()
        {
            return true;
        }

        @Override
        public boolean eglTerminate(final EGLDisplay d)
        {
            return true;
        }

        // Not called by the GL code.

        @Override
        public int eglGetError()
        {
            // Always EGL_SUCCESS, where EGL answers the error of the last failed call and then
            // resets it, so no failure can be read back here.
            return EGL_SUCCESS;
        }

        @Override
        public boolean eglCopyBuffers(final EGLDisplay d, final EGLSurface surface, final Object pixmap)
        {
            return false;
        }

        @Override
        public EGLSurface eglCreatePbufferSurface(final EGLDisplay d, final EGLConfig config, final int[] attribs)
        {
            return null;
        }

        @Override
        public EGLSurface eglCreatePixmapSurface(final EGLDisplay d, final EGLConfig config, final Object pixmap,
                final int[] attribs)
        {
            return null;
        }

        @Override
        public boolean eglGetConfigs(final EGLDisplay d, final EGLConfig[] out, final int outSize,
                final int[] numConfig)
        {
            return false;
        }

        @Override
        public EGLDisplay eglGetCurrentDisplay()
        {
            return null;
        }

        @Override
        public EGLSurface eglGetCurrentSurface(final int readdraw)
        {
            return null;
        }

        @Override
        public boolean eglQueryContext(final EGLDisplay d, final EGLContext context, final int attribute,
                final int[] value)
        {
            return false;
        }

        @Override
        public String eglQueryString(final EGLDisplay d, final int name)
        {
            return null;
        }

        @Override
        public boolean eglQuerySurface(final EGLDisplay d, final EGLSurface surface, final int attribute,
                final int[] value)
        {
            return false;
        }

        @Override
        public boolean eglWaitGL()
        {
            return false;
        }

        @Override
        public boolean eglWaitNative(final int engine, final Object bindTarget)
        {
            return false;
        }
    }
}
