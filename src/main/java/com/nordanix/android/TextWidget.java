/*
 * Keeps the text, its wrapped lines and the first line on screen. setBounds and setText rewrap
 * with the view's left-aligned paint, tick turns pages by elapsed time, and draw prints one page
 * from firstLine.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

/**
 * Wrapped white text inside its bounds. When the lines do not fit (e.g. the one-line box of the
 * download states with ads), it shows them a page at a time, turning the page every 2 seconds.
 */
public class TextWidget extends Widget {

    /** Milliseconds each page of a long text stays. */
    private static final int PAGE_TIME = 2000;

    private String text = null;

    private Vector lines = new Vector();

    private int firstLine = 0;

    private int pageTime = 0;

    public TextWidget(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
        // Wraps to the width from the last setBounds; the page shown stays unless it now lies past
        // the end.
        lines = GameUtil.wrapText(text, width, ResFileDownloadView.instance.leftTextPaint, Integer.MAX_VALUE);
        if (firstLine >= lines.size()) {
            firstLine = 0;
        }
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Wraps with the new w before super stores it, since width still holds the old value here.
        lines = GameUtil.wrapText(text, w, ResFileDownloadView.instance.leftTextPaint, Integer.MAX_VALUE);
        firstLine = 0;
        super.setBounds(x, y, w, h);
    }

    /**
     * Lines shown at once; at least one.
     */
    private int getPageLines() {
        // Example: height 50 and fontSize 20 give 2 lines; a box shorter than one line still shows
        // 1.
        return Math.max(1, height / ResFileDownloadView.fontSize);
    }

    @Override
    public void tick(int elapsedMs) {
        if (lines.size() <= getPageLines()) {
            firstLine = 0;
            pageTime = 0;
            return;
        }
        pageTime += elapsedMs;
        if (pageTime >= PAGE_TIME) {
            pageTime = 0;
            // Example: 5 lines at 2 per page: firstLine goes 0, 2, 4 and back to 0, and the last
            // page shows one line.
            firstLine += getPageLines();
            if (firstLine >= lines.size()) {
                firstLine = 0;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = ResFileDownloadView.instance.leftTextPaint;
        int end = Math.min(lines.size(), firstLine + getPageLines());
        int baseline = y + ResFileDownloadView.fontSize;
        for (int i = firstLine; i < end; i++) {
            canvas.drawText((String) lines.elementAt(i), x, baseline, paint);
            baseline += ResFileDownloadView.fontSize;
        }
    }
}
