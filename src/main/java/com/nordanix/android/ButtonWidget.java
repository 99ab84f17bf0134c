/*
 * Draws the about icon at the widget's bounds, with the view's tint filter while pressed. On
 * release it registers itself through ResFileDownloadView.instance.setDialog, so the view can read
 * getText, getTitle and result 12. ResFileDownloadView.instance must be set whenever the widget is
 * drawn or released.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.nordanix.android.lotr.R;

/**
 * The info button of the download screen: the about icon, tinted while pressed. Released over it,
 * it becomes the view's chosen dialog (result 12), and the view shows its text in a dialog titled
 * with the app name.
 */
public class ButtonWidget extends Widget {

    private String text = null;

    public ButtonWidget(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return GameUtil.getString(R.string.app_name);
    }

    @Override
    public void onRelease(int px, int py) {
        super.onRelease(px, py);
        ResFileDownloadView.instance.setDialog(this);
    }

    @Override
    public int getResult() {
        return 12;
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable icon = ResFileDownloadView.instance.aboutIcon;
        icon.setColorFilter(pressed ? ResFileDownloadView.instance.tintFilter : null);
        icon.setBounds(x, y, x + width, y + height);
        icon.draw(canvas);
        // Cleared after drawing because aboutIcon is the view's shared drawable, and the filter
        // would otherwise carry over into its next use.
        icon.setColorFilter(null);
    }
}
