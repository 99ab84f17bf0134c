/*
 * The UI thread writes surface, size, focus and pause changes into fields under lock and wakes the
 * loop. The loop takes a snapshot under lock and does the EGL work outside it. onPause and
 * surfaceDestroyed block until the loop has destroyed its window surface, so the platform never
 * removes a surface that EGL still draws to. requestExitAndWait ends the loop and joins the
 * thread; run's finally always marks exited, which releases any caller still waiting.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The render loop of a ModifiedGLSurfaceView. It waits until the view has a surface with a size,
 * is not paused and has window focus, then sets up EGL through the view's configChooser,
 * contextFactory and surfaceFactory, with the EGL from the view's eglHelperFactory (the platform's
 * when none is set), and calls the renderer's hooks, swapping after each frame. A pause or a lost
 * surface releases the window surface; the context lives until the thread ends.
 *
 * EGL10's object constants (EGL_DEFAULT_DISPLAY, EGL_NO_SURFACE, ...) are not read here: their
 * class initialisation creates the platform's EGL, which a handed-in EGL must not need.
 *
 * The other methods are called from the UI thread; the state they share with the loop is guarded
 * by lock.
 */
class GLThread extends Thread
{
    private final ModifiedGLSurfaceView view;
    private final GLRenderer renderer;
    private final Object lock = new Object();

    private boolean shouldExit = false;
    private boolean exited = false;
    private boolean paused = false;
    private boolean hasSurface = false;
    /**
     * Starts true, so a window that never reports focus still renders.
     */
    private boolean hasFocus = true;
    /**
     * Set by each resize and cleared by the loop, so onSurfaceChanged runs once per size change.
     */
    private boolean sizeChanged = false;
    private int width = 0;
    private int height = 0;

    // EGL state, used on this thread only, except that holdsSurface is read under lock.
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;
    private GL10 gl;
    private boolean holdsSurface = false;

    GLThread(final ModifiedGLSurfaceView view, final GLRenderer renderer)
    {
        super("GLThread");
        this.view = view;
        this.renderer = renderer;
    }

    @Override
    public void run()
    {
        try
        {
            try
            {
                renderLoop();
            }
            finally
            {
                // The context is destroyed and the display terminated even when the loop ends
                // through an exception.
                finishEgl();
            }
        }
        catch (final InterruptedException e)
        {
            // Ends the thread like an exit request.
        }
        finally
        {
            // Also after an Error, so that requestExitAndWait, onPause and surfaceDestroyed never
            // wait for a thread that is gone.
            synchronized (lock)
            {
                exited = true;
                holdsSurface = false;
                lock.notifyAll();
            }
        }
    }

    private void renderLoop() throws InterruptedException
    {
        while (true)
        {
            int w;
            int h;
            boolean changed;

            synchronized (lock)
            {
                while (true)
                {
                    if (shouldExit)
                    {
                        return;
                    }
                    // The release happens inside the wait loop, so a pause or a lost surface is
                    // handled before the thread sleeps. notifyAll then wakes a UI thread waiting
                    // in waitForRelease.
                    if (holdsSurface && (paused || !hasSurface))
                    {
                        releaseSurface();
                        lock.notifyAll();
                    }
                    // A width or height of 0 means no resize has arrived yet, so nothing is drawn
                    // before the first onWindowResize.
                    if (!paused && hasSurface && hasFocus && width > 0 && height > 0)
                    {
                        break;
                    }
                    // wait gives up lock, so the UI-side methods can change the state; each of
                    // them calls notifyAll.
                    lock.wait();
                }

                w = width;
                h = height;
                changed = sizeChanged;
                // Cleared so the next frame does not send the same size again; a resize during
                // drawing sets it once more.
                sizeChanged = false;
            }

            // EGL is set up once per thread; each new surface reuses the same context.
            if (egl == null)
            {
                startEgl();
            }

            if (!holdsSurface)
            {
                // Done outside lock, so UI-side calls are not held up by EGL work.
                surface = view.surfaceFactory.createSurface(egl, display, config, view.getHolder());
                egl.eglMakeCurrent(display, surface, surface, context);
                synchronized (lock)
                {
                    // Set only once the surface is current.
                    holdsSurface = true;
                }
                // A new surface always gets its size.
                changed = true;
            }

            if (changed)
            {
                renderer.onSurfaceChanged(gl, w, h);
            }

            renderer.onDrawFrame(gl);
            // A pause that arrives during the frame is handled on the next pass through the wait
            // loop.
            egl.eglSwapBuffers(display, surface);
        }
    }

    /** Gets the EGL and display, chooses the config and creates the context. */
    private void startEgl()
    {
        final EGLHelperFactory factory = (view.eglHelperFactory != null) ? view.eglHelperFactory
                : ModifiedGLSurfaceView.defaultEGLFactory;
        egl = factory.getEGL();

        // EGL10.EGL_DEFAULT_DISPLAY is null.
        display = egl.eglGetDisplay(null);
        // The two-element array receives the EGL version numbers, which are not used.
        egl.eglInitialize(display, new int[2]);
        config = view.configChooser.chooseConfig(egl, display);
        context = view.contextFactory.createContext(egl, display, config);
        // An EGL that makes no context objects gives no GL.
        gl = (context != null) ? (GL10) context.getGL() : null;

        // Called once per context, before any onSurfaceChanged.
        renderer.onSurfaceCreated(gl, config);
    }

    /** Unbinds and destroys the window surface. */
    private void releaseSurface()
    {
        // Releasing the thread's EGL state unbinds the context and surface.
        egl.eglReleaseThread();
        // Destroys the surface in the field; once the field is cleared, a later pass creates a
        // fresh surface.
        view.surfaceFactory.destroySurface(egl, display, surface);
        surface = null;
        // The loop calls this while holding lock; finishEgl calls it after the loop has ended.
        holdsSurface = false;
    }

    private void finishEgl()
    {
        if (egl != null)
        {
            if (holdsSurface)
            {
                releaseSurface();
            }
            // The context is destroyed only here, when the thread ends.
            view.contextFactory.destroyContext(egl, display, context);
            egl.eglTerminate(display);
            egl = null;
        }
    }

    public void onPause()
    {
        synchronized (lock)
        {
            paused = true;
            lock.notifyAll();
            // Returns once the loop has given up its surface; returns at once when it holds none.
            waitForRelease();
        }
    }

    public void onResume()
    {
        synchronized (lock)
        {
            paused = false;
            // If hasSurface is still true, the loop creates a new surface on its next pass.
            lock.notifyAll();
        }
    }

    public void onWindowFocusChanged(final boolean focus)
    {
        synchronized (lock)
        {
            hasFocus = focus;
            lock.notifyAll();
        }
    }

    public void onWindowResize(final int w, final int h)
    {
        synchronized (lock)
        {
            width = w;
            height = h;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    public void surfaceCreated()
    {
        synchronized (lock)
        {
            hasSurface = true;
            lock.notifyAll();
        }
    }

    public void surfaceDestroyed()
    {
        synchronized (lock)
        {
            hasSurface = false;
            lock.notifyAll();
            // The UI thread must not return from surfaceDestroyed while EGL still uses the
            // surface, so it waits here.
            waitForRelease();
        }
    }

    /** Blocks until the thread has exited. */
    public void requestExitAndWait()
    {
        synchronized (lock)
        {
            shouldExit = true;
            lock.notifyAll();
        }
        try
        {
            // join runs outside lock, so the loop can take lock to see shouldExit and to mark
            // exited.
            join();
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt flag for the caller; the thread may still be running.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits, holding lock, until the loop has let go of its surface or has exited. */
    private void waitForRelease()
    {
        // exited ends the wait even when the thread stopped while it held a surface.
        while (holdsSurface && !exited)
        {
            try
            {
                lock.wait();
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
