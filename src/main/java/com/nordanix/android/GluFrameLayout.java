/*
 * Lays out its children as a normal FrameLayout. Then, once a GluVideoView exists, it repositions
 * the active video view over an 854:480 area, provided that view is a child of this layout:
 * DMAVideoView when GameUtil.useMovieActivity() is true, otherwise GluVideoView.
 */
package com.nordanix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GluFrameLayout extends FrameLayout
{

    public GluFrameLayout(Context context)
    {
        super(context);
    }
    
    public GluFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (GluVideoView.instance != null)
        {
            int x = 0, y = 0;
            int w = GameUtil.getScreenHeight();
            int h = GameUtil.getScreenWidth();
            if (GameUtil.isWideScreen())
            {
                // Width follows height at 854:480: a 1280x720 screen gives h = 720, w = 720 * 854
                // / 480 = 1281 and centered x = (1280 - 1281) / 2 = 0. Unless stretched, a
                // rounding mismatch falls back to the full screen.
                h = Math.min(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
                w = h * 854 / 480;
                x = GameUtil.isCentered() ? (GameUtil.getScreenWidth() - w) / 2 : 0;
                if (!GameUtil.isStretched() && (GameUtil.roundPixels(h * 854) / 480 != GameUtil.roundPixels(w)))
                {
                    h = GameUtil.getScreenHeight();
                    w = GameUtil.getScreenWidth();
                }
            }
            else
            {
                w = GameUtil.getScreenWidth();
                h = w * 480 / 854;
                y = (GameUtil.getScreenHeight() - h) / 2;
                // Recomputing h from y keeps both margins equal and absorbs rounding: 800x600
                // gives h = 449, y = 75, then h = 600 - 150 = 450.
                h = GameUtil.getScreenHeight() - y - y;
            }


    		GameLog.log("dma="+GameUtil.useMovieActivity()+"    x="+x+"  y="+y+"   w="+w +"   h="+h);

            if (GameUtil.useMovieActivity() && DMAVideoView.instance != null)
            {
                if (indexOfChild(DMAVideoView.instance) != -1)
                    DMAVideoView.instance.layout(x, y, x + w, y + h);
            }
            else if ((!GameUtil.useMovieActivity() && (GluVideoView.instance != null) && indexOfChild(GluVideoView.instance) != -1))
                GluVideoView.instance.layout(x, y, x + w, y + h);
        
        }
    }
    
    
}
