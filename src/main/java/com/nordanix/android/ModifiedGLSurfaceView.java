/*
 * SurfaceView that renders GL on a separate GLThread and forwards surface, size, focus, pause,
 * resume and detach events to it. Configuration comes first: setConfigChooser, or setColorDepth,
 * must be called before setRenderer. setRenderer fills in the default config, context and surface
 * factories for any left null, then starts the thread, and after that both setters throw
 * IllegalStateException. The lifecycle and surface methods dereference glThread, so they need
 * setRenderer to have run.
 */
package com.nordanix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ModifiedGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * One default EGL factory shared by every instance.
     */
    static final DefaultEglFactory defaultEGLFactory = new DefaultEglFactory();
    private GLThread glThread;
    EGLHelperFactory eglHelperFactory;
    ConfigChooser configChooser;
    ContextFactory contextFactory;
    EglSurfaceFactory surfaceFactory;
    int lastWidth;
    int eglContextClientVersion;
    boolean isActive = true;

    public ModifiedGLSurfaceView(final Context context)
    {
        super(context);

        setupHolder();
    }

    public ModifiedGLSurfaceView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setupHolder();
    }

    private void setupHolder()
    {
        final SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    private void ensureNoRenderer()
    {
        if (glThread != null)
        {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    public void setColorDepth(final int rSize, final int gSize, final int bSize,
            final int aSize, final int depthSize, final int stencilSize)
    {
        setConfigChooser(new ColorDepthConfigChooser(this, rSize, gSize, bSize,
                aSize, depthSize, stencilSize));
    }

    public void setRenderer(final GLRenderer renderer)
    {
        ensureNoRenderer();
        // Each default is created only if nothing was set earlier, so a chooser from setColorDepth
        // is kept.
        if (this.configChooser == null)
        {
            this.configChooser = new DefaultConfigChooser(this, true);
        }
        if (this.contextFactory == null)
        {
            this.contextFactory = new EglContextFactory(this);
        }
        if (this.surfaceFactory == null)
        {
            this.surfaceFactory = new DefaultEglSurfaceFactory();
        }
        this.glThread = new GLThread(this, renderer);
        this.glThread.start();
    }

    public void setConfigChooser(final ConfigChooser configChooser)
    {
        ensureNoRenderer();
        this.configChooser = configChooser;
    }

    public void onResume()
    {
        this.glThread.onResume();
    }

    public void onPause()
    {
        this.glThread.onPause();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The superclass detaches first, then the GL thread is asked to exit.
        this.glThread.requestExitAndWait();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        this.glThread.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int w,
            final int h)
    {
        // Only the new width and height reach the thread; the pixel format is not passed on.
        glThread.onWindowResize(w, h);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder)
    {
        glThread.surfaceCreated();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder)
    {
        glThread.surfaceDestroyed();
    }
}
