/*
 * Fills its whole canvas with translucent black on every draw and does nothing else, so whatever
 * lies beneath shows through darkened.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Overlay 1: the full-screen backdrop shown behind the fullscreen ad and its close button. It
 * darkens the game below.
 */
public class BannerView extends View
{
    public BannerView(Context context)
    {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Alpha 0xC0 is 192 of 255, about 75% opaque.
        canvas.drawColor(0xC0000000);
    }
}
