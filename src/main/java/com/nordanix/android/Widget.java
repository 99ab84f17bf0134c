/*
 * Base for the laid-out, tappable rectangles of the download screen. The owner places each widget
 * with setBounds, advances it with tick and paints it with draw. contains is the hit test for
 * touches, and getResult names the choice a widget stands for. The press methods keep only the
 * pressed flag, so a subclass that overrides them must keep the flag itself if it still wants it.
 */
package com.nordanix.android;

import android.graphics.Canvas;

/**
 * A rectangle of the download screen (ResFileDownloadView) that draws itself with the view's
 * paints and drawables and takes taps. setBounds() with a height of 0 lets the widget compute its
 * own height, which the view reads from the height field.
 */
public abstract class Widget {

    public int x = 0;

    public int y = 0;

    public int width = 0;

    public int height = 0;

    /** True between a press over the widget and the release or cancel. */
    public boolean pressed = false;

    /**
     * h is a height; 0 means the widget's own height for width w.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        // measureHeight runs after x, y and width are stored, so an override may read them.
        this.height = h == 0 ? measureHeight(w) : h;
    }

    /**
     * Height for setBounds(..., 0): one line of text with a gap. Example: fontSize 24, gap 20
     * gives 44.
     */
    protected int measureHeight(int w) {
        return ResFileDownloadView.fontSize + ResFileDownloadView.gap;
    }

    /**
     * Advances time-based drawing by elapsedMs. Widgets that do not change with time keep this.
     */
    public void tick(int elapsedMs) {
    }

    public abstract void draw(Canvas canvas);

    public boolean contains(int px, int py) {
        // Left and top edges are inside, right and bottom edges outside. A widget at x 0 with
        // width 100 takes px 0 to 99, so two touching widgets never both claim a point. A width or
        // height of 0 contains nothing.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public void onPress(int px, int py) {
        pressed = true;
    }

    public void onRelease(int px, int py) {
        pressed = false;
    }

    public void onCancel() {
        pressed = false;
    }

    /**
     * Id of the choice this widget stands for; -2 (no choice) unless a subclass says otherwise.
     */
    public int getResult() {
        return -2;
    }
}
