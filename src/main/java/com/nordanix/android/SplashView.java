/*
 * Shows the logo and, once per view, posts the hand-off to the resource screen on the view's own
 * queue with postDelayed. The runnable is a single field, so removeCallbacks in onPause finds
 * exactly the posted object.
 */
package com.nordanix.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nordanix.android.lotr.R;

/**
 * First screen: the logo, centred on black and scaled to fit. About a second after the view is
 * attached to the window it calls GameLet.postLoadResourceMenu() once, which loads the resource
 * screen; onPause() cancels that call if it has not run yet.
 */
public class SplashView extends View {

    /** Milliseconds the splash stays before message 13. */
    private static final int SPLASH_TIME = 1000;

    private Drawable logo = null;

    /**
     * Stays true after onPause, so attaching the view again does not post the hand-off anew.
     */
    private boolean scheduled = false;

    private final Runnable endSplash = new Runnable() {
        public void run() {
            GameLet.instance.postLoadResourceMenu();
        }
    };

    public SplashView(GameLet game) {
        super(game);
        logo = GameUtil.getDrawable(R.drawable.glu_logo_muted);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!scheduled) {
            scheduled = true;
            postDelayed(endSplash, SPLASH_TIME);
        }
    }

    public void onPause() {
        removeCallbacks(endSplash);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        int w = getWidth();
        int h = getHeight();
        int lw = logo.getIntrinsicWidth();
        int lh = logo.getIntrinsicHeight();
        // Fit the logo inside the view, keeping its aspect ratio.
        if (lw * h > lh * w) {
            // Example: a 400x100 logo in a 200x300 view: 400*300 > 100*200, so the width fits, lh
            // becomes 50 and lw 200, and the bounds are 0,125 to 200,175.
            lh = lh * w / lw;
            lw = w;
        } else {
            lw = lw * h / lh;
            lh = h;
        }
        logo.setBounds((w - lw) >> 1, (h - lh) >> 1, (w + lw) >> 1, (h + lh) >> 1);
        logo.draw(canvas);
    }
}
