/*
 * Draws a fixed string at the widget's horizontal middle with the download view's shared white
 * paint.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One line of white text centred across its bounds; the download screen's note that tapping an
 * ad is safe.
 */
public class SafeTextWidget extends Widget {

    private String text = null;

    public SafeTextWidget(String text) {
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        // The baseline sits the descent above the bottom, so no letter reaches below the bounds.
        Paint paint = ResFileDownloadView.instance.centerWhitePaint;
        // Example: y 100, fontSize 20 and descent 5 give baseline 115.
        canvas.drawText(text, x + (width >> 1), y + ResFileDownloadView.fontSize - paint.descent(), paint);
    }
}
