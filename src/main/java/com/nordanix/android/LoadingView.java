/*
 * A bare View subclass; its constructor only passes the context on to View.
 */
package com.nordanix.android;

import android.content.Context;
import android.view.View;

/**
 * Overlay 5, a loading indicator over the game. Nothing shows it yet, so it draws nothing.
 */
public class LoadingView extends View
{
    public LoadingView(Context context)
    {
        super(context);
    }
}
