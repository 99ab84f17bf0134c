/*
 * Plays one video URI on a SurfaceView through a MediaPlayer, tracked by two integer states:
 * currentState for what the player has reached and targetState for what the caller asked for. A
 * player is created only when both a URI and a surface exist. setVideoURI and surfaceCreated each
 * call openVideo, so whichever comes second opens the video. Requests made before preparation are
 * kept in targetState and seekTarget, and the prepared or surface-changed listener carries them
 * out. The listener objects write the view's fields directly, and destroying the surface releases
 * the player.
 */
package com.nordanix.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class ModifiedVideoView extends SurfaceView
{
    private Uri videoUri;
    int videoWidth;
    int videoHeight;
    int surfaceWidth;
    int surfaceHeight;
    /**
     * Callbacks set by the caller; the internal listeners call them after updating state.
     */
    MediaPlayer.OnCompletionListener onCompletionCallback;
    MediaPlayer.OnPreparedListener onPreparedCallback;
    int startSeekPosition;
    MediaPlayer.OnErrorListener onErrorCallback;
    /**
     * Pending seek position in milliseconds, applied by the prepared or surface-changed listener;
     * 0 means no seek is pending.
     */
    int seekTarget;
    String tag = "VideoView";
    /**
     * Values set in this class: -1 error, 0 no player or reset, 1 preparing, 2 prepared, 3
     * started, 4 paused, 5 completed.
     */
    int currentState = 0;
    /**
     * Uses the same values and records what start, pause, completion or an error asked for, so it
     * can be reached later.
     */
    int targetState = 0;
    SurfaceHolder surfaceHolder = null;
    MediaPlayer mediaPlayer = null;
    private int bufferPercent;
    boolean canPause;
    boolean canSeekForward;
    private Context context;
    /**
     * One listener object of each kind per view, registered on every new player in openVideo.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);
    MediaPlayer.OnPreparedListener internalPreparedListener = new PreparedListener(this);
    private MediaPlayer.OnCompletionListener internalCompletionListener = new CompletionListener(this);
    private MediaPlayer.OnErrorListener internalErrorListener = new ErrorListener(this);
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new BufferingListener(this);
    SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);
    /**
     * Shared by all instances. start applies it to both channels, or 0 while AudioUtils reports
     * mute.
     */
    public static float volumeScale = 0.3f;

    public ModifiedVideoView(final Context context)
    {
        super(context);

        this.context = context;

        initVideoView();
    }

    public ModifiedVideoView(final Context context, final AttributeSet attrs)
    {
        // The delegated constructor already sets context and runs initVideoView, so both happen
        // again here.
        this(context, attrs, 0);

        this.context = context;

        initVideoView();
    }

    public ModifiedVideoView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        this.context = context;

        initVideoView();
    }

    private void initVideoView()
    {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        // A push-buffer surface lets the MediaPlayer write decoded frames to it.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setFocusable(true);
        setFocusableInTouchMode(true);

        requestFocus();

        currentState = 0;
        targetState = 0;
    }

    private void openVideo()
    {
        // If either is missing, a later setVideoURI or surfaceCreated call retries.
        if (videoUri == null || surfaceHolder == null)
        {
            return;
        }

        // Tell music playback service to pause
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);

        // Releases any earlier player but keeps targetState, so a start requested before the
        // reopen still runs once the new player is prepared.
        releaseMediaPlayer(false);

        try
        {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);

            // -1 means no buffering update has arrived yet for this player.
            bufferPercent = -1;

            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
            startSeekPosition = 0;
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once; PreparedListener moves the state from 1 to 2 later.
            mediaPlayer.prepareAsync();
            currentState = 1;

            noop();
        }
        catch (IOException ex)
        {
            // Setting both states to error makes isInPlaybackState false, so start, pause and
            // seekTo leave the player alone afterwards.
            Log.w(tag, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        catch (IllegalArgumentException ex)
        {
            Log.w(tag, "Unable to open content: " + videoUri, ex);
            currentState = -1;
            targetState = -1;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public static void setVolume(int tenths)
    {
        // Example: 3 gives 0.3f. The value is read at the next start, not applied to a player that
        // is already playing.
        volumeScale = tenths / 10.0f;
    }

    private void noop()
    {
    }

    private boolean isInPlaybackState()
    {
        // True for states 2 to 5, and only while a player exists.
        return (mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1);
    }

    private void releaseMediaPlayer(boolean clearTargetState)
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;

            // A lost surface passes true and drops any pending start; openVideo passes false.
            if (clearTargetState)
            {
                targetState = 0;
            }
        }
    }

    private static float getVolume()
    {
        return AudioUtils.isMuted() ? 0.0f : volumeScale;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Fits the video's aspect ratio inside the default size. Example: a 640x360 video in
        // 800x600 gives 640*600 > 360*800, so height becomes 360*800/640 = 450, for 800x450.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0)
        {
            if (videoWidth * height > videoHeight * width)
            {
                height = videoHeight * width / videoWidth;
            }
            else if (videoWidth * height < videoHeight * width)
            {
                width = videoWidth * height / videoHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    public boolean isPlaying()
    {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void pause()
    {
        // If the video is not yet playable, only targetState changes, and that stops the prepared
        // listener from starting playback later.
        if (isInPlaybackState() && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            currentState = 4;
        }

        targetState = 4;
    }

    public int getCurrentPosition()
    {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(final int msec)
    {
        // Before preparation the position is stored for PreparedListener to apply; a seek that
        // goes through clears any pending one.
        if (isInPlaybackState())
        {
            mediaPlayer.seekTo(msec);
            seekTarget = 0;
        }
        else
        {
            seekTarget = msec;
        }
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l)
    {
        onCompletionCallback = l;
    }

    public void setOnErrorListener(final MediaPlayer.OnErrorListener l)
    {
        onErrorCallback = l;
    }

    public void setVideoURI(final Uri uri)
    {
        // Drops any pending seek left from the previous video before opening this one.
        videoUri = uri;
        seekTarget = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setVideoPath(final String path)
    {
        setVideoURI(Uri.parse(path));
    }

    public void stopPlayback()
    {
        // Unlike releaseMediaPlayer, this stops the player without a reset and always clears
        // targetState.
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;
            targetState = 0;
        }
    }

    public void start()
    {
        if (isInPlaybackState())
        {
            // Volume is set on every start, so a new volumeScale or mute state takes effect at the
            // next start or resume.
            mediaPlayer.setVolume(getVolume(), getVolume());
            mediaPlayer.start();
            currentState = 3;
        }

        // Kept even when the video is not yet playable, so PreparedListener or the surface-changed
        // callback can start playback later.
        targetState = 3;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        boolean isKeySupported = keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL;

        if (isInPlaybackState() && isKeySupported)
        {
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (isInPlaybackState())
        {
        }
        // This view never consumes touch or trackball events.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        if (isInPlaybackState())
        {
        }
        return false;
    }

    /**
     * Keeps the video size and sizes the surface to it.
     */
    static class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener
    {
        private final ModifiedVideoView view;

        VideoSizeListener(ModifiedVideoView view)
        {
            this.view = view;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {
            // Reads the size from the player, not from the callback arguments. A zero dimension
            // leaves the surface size unchanged.
            view.videoWidth = mp.getVideoWidth();
            view.videoHeight = mp.getVideoHeight();

            if (view.videoWidth != 0 && view.videoHeight != 0)
            {
                view.getHolder().setFixedSize(view.videoWidth, view.videoHeight);
                view.requestLayout();
            }
        }
    }

    /**
     * Marks the player prepared (state 2), applies a seek made before, and starts playback when
     * start was requested before preparation finished.
     */
    static class PreparedListener implements MediaPlayer.OnPreparedListener
    {
        private final ModifiedVideoView view;

        PreparedListener(ModifiedVideoView view)
        {
            this.view = view;
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            view.currentState = 2;
            view.canPause = true;
            view.canSeekForward = true;

            if (view.onPreparedCallback != null)
            {
                // The caller's callback runs before the size is read and before any pending seek
                // or start.
                view.onPreparedCallback.onPrepared(view.mediaPlayer);
            }

            view.videoWidth = mp.getVideoWidth();
            view.videoHeight = mp.getVideoHeight();

            // seekTo now sees a playback state, so it seeks and clears seekTarget.
            if (view.seekTarget != 0)
            {
                view.seekTo(view.seekTarget);
            }

            if (view.videoWidth != 0 && view.videoHeight != 0)
            {
                view.getHolder().setFixedSize(view.videoWidth, view.videoHeight);
            }

            if (view.targetState == 3)
            {
                view.start();
            }
        }
    }

    /**
     * Marks playback completed (state 5) and tells the completion callback.
     */
    static class CompletionListener implements MediaPlayer.OnCompletionListener
    {
        private final ModifiedVideoView view;

        CompletionListener(ModifiedVideoView view)
        {
            this.view = view;
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // targetState also becomes 5, so a later surface change won't restart playback.
            view.currentState = 5;
            view.targetState = 5;

            if (view.onCompletionCallback != null)
            {
                view.onCompletionCallback.onCompletion(view.mediaPlayer);
            }
        }
    }

    /**
     * Puts both states to error and hands the error to the error callback. Also called by
     * openVideo when the player cannot be opened, with mediaPlayer possibly null.
     */
    static class ErrorListener implements MediaPlayer.OnErrorListener
    {
        private final ModifiedVideoView view;

        ErrorListener(ModifiedVideoView view)
        {
            this.view = view;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Log.w(view.tag, "Error: " + what + "," + extra);
            view.currentState = -1;
            view.targetState = -1;

            if (view.onErrorCallback != null)
            {
                // The caller's callback decides the return value; without one, the error is
                // treated as handled.
                return view.onErrorCallback.onError(view.mediaPlayer, what, extra);
            }
            return true;
        }
    }

    /**
     * Keeps the buffered percentage.
     */
    static class BufferingListener implements MediaPlayer.OnBufferingUpdateListener
    {
        private final ModifiedVideoView view;

        BufferingListener(ModifiedVideoView view)
        {
            this.view = view;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {
            view.bufferPercent = percent;
        }
    }

    /**
     * Opens the player once the surface exists and releases it when the surface goes. surfaceWidth
     * and surfaceHeight hold the surface's width and height.
     */
    static class SurfaceCallback implements SurfaceHolder.Callback
    {
        private final ModifiedVideoView view;

        SurfaceCallback(ModifiedVideoView view)
        {
            this.view = view;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            view.surfaceHolder = holder;
            view.openVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
            view.surfaceWidth = w;
            view.surfaceHeight = h;

            // Starts a requested playback once the surface has the video's size.
            if (view.mediaPlayer != null && view.targetState == 3 && view.videoWidth == w && view.videoHeight == h)
            {
                if (view.seekTarget != 0)
                {
                    view.seekTo(view.seekTarget);
                }
                view.start();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // With no holder, openVideo does nothing until a new surface is created.
            view.surfaceHolder = null;
            view.releaseMediaPlayer(true);
        }
    }
}
