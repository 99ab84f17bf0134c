package com.nordanix.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.lotr.R;

import java.io.File;

/**
 * instance always refers to the most recently constructed view. Playback ends through stopMovie(),
 * whether triggered by completion, error, input or the window being hidden.
 */
public class GluVideoView extends ModifiedVideoView implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener
{
    public static GluVideoView instance = null;

    public boolean touchDown = false;
    public boolean movieReady = false;
    public String activeMoviePath = null;
    public boolean stopOnInput = true;
    public File tmpFile = null;
    public boolean layoutPending = false;

    /**
     * attrs is not used. The view registers itself for completion and error callbacks and starts
     * hidden.
     */
    public GluVideoView(Context context, AttributeSet attrs)
    {
        super(context);
        GameLog.log("Creating the video view...");
        setId(R.id.gluvideoview);
        instance = this;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnCompletionListener(this);
        setOnErrorListener(this);

        // GluView.instance may not exist yet at this point; hideView() checks for that.
        hideView();
    }

    /**
     * Consumes the keys that would cause an exit (BACK, MENU, HOME and
     * SEARCH), stopping the movie if stopOnInput is set.
     */
    private boolean handleKeyEvent(int keyCode)
    {
        // Both key down and key up are consumed for these four keys, so they never reach the
        // default handling. Playback ends only when stopOnInput is set.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)
            || (keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_SEARCH))
        {
            if (stopOnInput)
            {
                stopMovie();
            }
            return true;
        }
        return false;
    }

    /**
     * Displays the video view
     */
    private void showView()
    {
        if (GameUtil.hideGluViewForVideo())
        {
            GluView.instance.setVisibility(View.INVISIBLE);
        }
        else if (GameUtil.relayoutGluViewForVideo())
        {
            // layoutPending is set before requestLayout() and is cleared again in hideView().
            layoutPending = true;
            GluView.instance.requestLayout();
        }

        GluCanvasOverlayGroup.instance.setVisibility(View.INVISIBLE);
        this.setVisibility(VISIBLE);
        GameLog.log("setViewVisible");
        this.requestFocus();
    }

    /**
     * Hides the video view
     */
    private void hideView()
    {
        this.setVisibility(View.INVISIBLE);
        if (GluView.instance != null)
        {
            GameLog.log("setViewGone");
            if (GameUtil.hideGluViewForVideo())
            {
                GluView.instance.setVisibility(View.VISIBLE);
            }
            else if (GameUtil.relayoutGluViewForVideo())
            {
                layoutPending = false;
                GluView.instance.requestLayout();
            }

            // Draw all canvases on top of GluVideoView
            if (GluCanvasOverlayGroup.instance != null)
            {
                GluCanvasOverlayGroup.instance.setVisibility(View.VISIBLE);
                GameLet.instance.gameViewParent.bringChildToFront(GluCanvasOverlayGroup.instance);
            }

            GluView.instance.requestFocus();
        }
    }

    /**
     * Shows the view and starts playing the loaded movie, if any.
     */
    public boolean playMovie()
    {
        // Returns false without showing anything when no movie has been loaded.
        if (!movieReady)
        {
            return false;
        }

        showView();
        setVideoPath(activeMoviePath);
        start();
        return true;
    }

    public boolean loadMovie(String filename)
    {
        File actual = DeviceMovieActivity.resolveVideoFile(filename);

        // If the file is in app-private storage (under the app's data folder), copy it to a temp video file
        if (actual != null && actual.getAbsolutePath().startsWith(GameLet.instance.getApplicationInfo().dataDir + "/"))
        {
            if (!GameUtil.copyToTempVideo(actual))
            {
                return false;
            }

            actual = GameUtil.getTempVideoFile();
            tmpFile = actual;
        }

        if (actual != null && actual.exists())
        {
            movieReady = true;
            activeMoviePath = actual.getAbsolutePath();
            GameLog.log("Active movie filename: " + activeMoviePath);
        }
        else
        {
            movieReady = false;
            activeMoviePath = null;
        }

        // The result is true whenever a File was resolved, even if it does not exist. In that case
        // movieReady stays false and later playback calls do nothing.
        return actual != null;
    }

    /**
     * This method acts only while movieReady is set and then clears it. Repeated calls from
     * completion, error, touch or visibility changes do nothing after the first.
     */
    public void stopMovie()
    {
        if (movieReady)
        {
            stopPlayback();
            hideView();

            if (tmpFile != null && tmpFile.exists())
            {
                GameLog.log("GVV: Deleting tmp video file");
                tmpFile.delete();
                tmpFile = null;
            }
            movieReady = false;
        }
    }

    /**
     * Pauses only while a loaded movie is playing.
     */
    public void pauseMovie()
    {
        if (isPlaying() && movieReady)
        {
            pause();
        }
    }

    public void resumeMovie()
    {
        if (movieReady)
        {
            start();
        }
    }

    public boolean isMovieReady()
    {
        return movieReady;
    }

    /**
     * Called when the end of a media source has been reached during playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        GameLog.log("Video playback completed normally.");
        this.stopMovie();
    }

    /**
     * Called to indicate an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
    {
        GameLog.log("Video playback failed with error: framework_err=" + framework_err
            + "  impl_err=" + impl_err);

        stopMovie();
        // Returning true marks the error as handled.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return handleKeyEvent(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return handleKeyEvent(keyCode);
    }

    /**
     * Stops the movie when a touch is released, if stopOnInput is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A down only arms touchDown. The movie stops on the matching up, so an up with no prior
        // down is ignored. Every touch is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchDown)
        {
            touchDown = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP && touchDown)
        {
            touchDown = false;

            if (stopOnInput)
            {
                stopMovie();
            }
        }

        return true;
    }

    /**
     * Stops the movie when the window is hidden.
     */
    @Override
    public void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // Both GONE and INVISIBLE end playback; the super call runs first.
        if (visibility == GONE || visibility == INVISIBLE)
        {
            stopMovie();
        }
    }
}
