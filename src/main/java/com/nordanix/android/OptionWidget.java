/*
 * Option box on the download screen. A release makes it the view's dialog and its result is the id
 * it was built with; drawing reuses the view's shared paints and sizes.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A choice of the download screen: a white box with its label in black, yellow while pressed.
 * Released over it, it becomes the view's chosen dialog and getResult() gives its id.
 */
public class OptionWidget extends Widget {

    private String label = null;

    private int id = 0;

    public OptionWidget(String label, int id) {
        this.label = label;
        this.id = id;
    }

    @Override
    public void onRelease(int px, int py) {
        super.onRelease(px, py);
        ResFileDownloadView.instance.setDialog(this);
    }

    @Override
    public int getResult() {
        return id;
    }

    @Override
    public void draw(Canvas canvas) {
        ResFileDownloadView view = ResFileDownloadView.instance;
        // centerWhitePaint fills the box; tintFilter turns it yellow while pressed.
        Paint box = view.centerWhitePaint;
        if (pressed) {
            box.setColorFilter(view.tintFilter);
        }
        canvas.drawRect(x, y, x + width, y + height, box);
        // The paint is shared with other widgets such as SafeTextWidget, so the filter is cleared
        // after each draw or they would be tinted too.
        box.setColorFilter(null);
        // Example: height 60, fontSize 20 and margin 4 put the baseline at y + 40 - 4.
        int baseline = y + ((height + ResFileDownloadView.fontSize) >> 1) - ResFileDownloadView.margin;
        canvas.drawText(label, x + (width >> 1), baseline, view.blackPaint);
    }
}
