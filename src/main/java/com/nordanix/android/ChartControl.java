/*
 * Holds, as a static singleton, the item panel's style values and per-instance state. The panel
 * size always equals the screen size, read fresh from GameUtil on each call. The corner drawable
 * is loaded once at construction, and an IAP URL is parked by GameLet.openUrlOrBrowser. The static
 * style fields are shared and mutable, so a change applies to every later draw by any user.
 */
package com.nordanix.android;

import android.graphics.drawable.Drawable;

import com.nordanix.android.lotr.R;

/**
 * Item panel controller: the panel size and style values InfoPanelView draws with, and the IAP
 * URL waiting for message 9.
 */
public class ChartControl
{
    public static ChartControl instance = null;

    // Panel gradient, top colour then bottom colour.
    public static int[] panelGradientColors = { 0xFFFFFFFF, 0xFFB0C4DE };
    public static float titleTextSize = 24.0f;
    public static float bodyTextSize = 16.0f;
    public static int padding = 10;

    /** An IAP URL caught by GameLet.openUrlOrBrowser, for processPendingPurchase. */
    public String pendingIapUrl = null;

    /** Drawn at the panel's top corners. */
    public Drawable cornerImage = null;

    public ChartControl()
    {
        instance = this;
        cornerImage = GameUtil.getDrawable(R.drawable.gns_about);
    }

    /**
     * The panel fills the screen width.
     */
    public int getPanelWidth()
    {
        return GameUtil.getScreenWidth();
    }

    /**
     * The panel fills the screen height.
     */
    public int getPanelHeight()
    {
        return GameUtil.getScreenHeight();
    }
}
