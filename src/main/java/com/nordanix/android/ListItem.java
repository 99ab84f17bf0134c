/*
 * Shared state and drawing helpers for dialog rows. Subclasses implement draw and onTouch and can
 * call drawBackground and drawLabel, which both read the row's bounds and StoreBridge's static
 * styles. A static field points at the list currently expanded.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Base of a row in a GNS dialog screen: its bounds, its pressed and open state, and the id last
 * chosen in it. Styling comes from StoreBridge.
 */
public abstract class ListItem
{
    /** The list currently expanded, so touches can be routed to it. */
    public static ListItem activeList = null;

    /**
     * Screen rectangle of the row; both drawing helpers read it, so it must be set before the row
     * is drawn.
     */
    public Rect bounds = new Rect();
    public boolean pressed = false;
    public boolean open = false;
    /** The id last chosen, or -1 while nothing has been chosen. */
    public int selectedId = -1;

    /**
     * The screen names each row and gives it a type and a priority; nothing reads them back, so
     * they are not kept.
     */
    public ListItem(final String name, final int type, final int priority)
    {
    }

    /**
     * Fills the row, highlighted while pressed or open.
     */
    public void drawBackground(final Canvas canvas)
    {
        // Pressed and open both pick the selected gradient; the final true and the four edges go
        // unchanged to GameUtil.
        GameUtil.drawItemBackground(canvas,
                (pressed || open) ? StoreBridge.selectedHighlight
                        : StoreBridge.normalHighlight, true, bounds.left,
                bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Draws the label centred in the row.
     */
    public void drawLabel(final Canvas canvas, final String label)
    {
        final Paint paint = StoreBridge.theme.textPaint;
        // The theme paint is centre-aligned, so x is the row's middle; y adds half the text size
        // to the vertical middle, e.g. top 100 and bottom 140 with 20px text give baseline 130.
        canvas.drawText(label, bounds.left + ((bounds.right - bounds.left) >> 1),
                bounds.top + ((bounds.bottom - bounds.top) >> 1)
                        + paint.getTextSize() / 2, paint);
    }

    /**
     * Keeps the chosen id.
     */
    public void notifySelected(final int id)
    {
        selectedId = id;
    }

    public abstract void draw(Canvas canvas);

    /**
     * Returns true when the touch was consumed.
     */
    public abstract boolean onTouch(int action, int x, int y);
}
