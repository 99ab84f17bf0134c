/*
 * Web view shown as an overlay over the game. It draws a progress indicator over its page and logs
 * key and touch events before the base class handles them. Overlay 4 of GluCanvasOverlayGroup is
 * the one it hides on exit and the one isBackOverlayVisible checks, and GluView uses that check to
 * keep touches away from the game.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GluWebView extends BaseWebView
{
    public static GluWebView instance = null;

    public Paint paint = null;

    public GluWebView(Context context, AttributeSet attrs)
    {
        super(context);

        // Only the most recently created web view can be reached through instance.
        instance = this;

        GameLog.log("Initializing web subview.");

        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStrokeWidth(1.0f);
        paint.setColor(Color.WHITE);

        setWebViewClient(new WebViewClientImpl(this));
    }

    @Override
    protected void onExit()
    {
        GameLog.log("back pressed with empty history");
        GluCanvasOverlayGroup.instance.setOverlayVisible(4, false);
        // The blank page and cleared history keep the next page's Back from returning here.
        closePage();
    }

    public final boolean isBackOverlayVisible()
    {
        return GluCanvasOverlayGroup.instance != null
                && GluCanvasOverlayGroup.instance.isOverlayVisible(4);
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        drawProgress(canvas, true);

        // Invalidating on every draw requests another frame, so the progress indicator keeps
        // redrawing while the view is shown.
        invalidate();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        GameLog.log("web view pressed=" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        GameLog.log("web view released=" + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        GameLog.log("web view ", event);

        return super.onTouchEvent(event);
    }
}
