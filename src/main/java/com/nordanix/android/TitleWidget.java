/*
 * Draws the download screen's title bar: the titleBar drawable stretched over the widget's bounds,
 * then the title near its left edge, centred vertically. All sizes, paints and drawables come from
 * ResFileDownloadView.instance, which must exist before the widget is laid out or drawn.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The title bar at the top of the download screen: the titleBar image across its width with the
 * title in bold white. Its own height is the image's height.
 */
public class TitleWidget extends Widget {

    private String title = null;

    public TitleWidget(String title) {
        this.title = title;
    }

    @Override
    protected int measureHeight(int w) {
        return ResFileDownloadView.instance.titleBar.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        ResFileDownloadView view = ResFileDownloadView.instance;
        Drawable bar = view.titleBar;
        bar.setBounds(x, y, x + width, y + height);
        bar.draw(canvas);
        // The baseline is half of height plus fontSize, less margin. Example: height 60, fontSize
        // 24 and margin 6 give y + 42 - 6, which is y + 36.
        int baseline = y + ((height + ResFileDownloadView.fontSize) >> 1) - ResFileDownloadView.margin;
        canvas.drawText(title, x + ResFileDownloadView.margin, baseline, view.leftWhitePaint);
    }
}
