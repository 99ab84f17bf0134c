/*
 * A plain View subclass with no drawing or state; its constructor only passes the context on.
 */
package com.nordanix.android;

import android.content.Context;
import android.view.View;

/**
 * Overlay 6, a splash over the game (not GameLet's start splash). Nothing shows it yet, so it
 * draws nothing.
 */
public class SplashView2 extends View
{
    public SplashView2(Context context)
    {
        super(context);
    }
}
