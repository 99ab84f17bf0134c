/*
 * Registers its hosting activity as completion and error listener as soon as it is built, and
 * overwrites both static fields. The most recently constructed view is therefore the one laid out
 * and played.
 */
package com.nordanix.android;

import android.content.Context;

/**
 * The video view of DeviceMovieActivity. The newest one is published as instance (laid out by
 * GluFrameLayout) and as player (given the path and started by the activity). The activity that
 * creates it hears of completion and errors, and finishes on either.
 */
public class DMAVideoView extends ModifiedVideoView
{
    public static DMAVideoView instance = null;
    public static DMAVideoView player = null;

    /**
     * context is the DeviceMovieActivity that shows this view.
     */
    public DMAVideoView(Context context)
    {
        super(context);
        instance = this;
        player = this;

        // The cast throws ClassCastException for any other context.
        DeviceMovieActivity activity = (DeviceMovieActivity) context;
        setOnCompletionListener(activity);
        setOnErrorListener(activity);
    }
}
