package com.nordanix.android;

import android.graphics.Canvas;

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
        canvas.drawText(text, x + (width >> 1), y + ResFileDownloadView.fontSize,
                ResFileDownloadView.instance.centerWhitePaint);
    }
}
