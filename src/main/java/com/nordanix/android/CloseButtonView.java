/*
 * Draws a dark grey box with its label centred in white, and closes overlay overlayId through
 * GluCanvasOverlayGroup.instance when a touch ends inside its bounds. The text size follows the
 * view height, so the label scales with however the overlay sizes the button.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay 3: a button with a label. A tap (press and release on it) closes its overlay through
 * GluCanvasOverlayGroup.closeOverlays.
 */
public class CloseButtonView extends View
{
    private final String label;
    private final int overlayId;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButtonView(Context context, String label, int overlayId)
    {
        super(context);
        this.label = label;
        this.overlayId = overlayId;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        // E.g. a height of 90 gives text size 30 and a baseline at (90 + 30) / 2 = 60, which puts
        // the text near the vertical centre.
        paint.setTextSize(getHeight() / 3);
        canvas.drawText(label, getWidth() / 2, (getHeight() + paint.getTextSize()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A touch that starts on the button but ends outside it closes nothing.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() < getWidth()
                && event.getY() >= 0 && event.getY() < getHeight())
        {
            GluCanvasOverlayGroup.instance.closeOverlays(overlayId);
        }
        // Consumes every event, including ACTION_DOWN; without that the view would not receive the
        // later ACTION_UP.
        return true;
    }
}
