/*
 * Drives movie, PCM sound and music playback through the static GluJNICallback entry points
 * against a resumed GameLet, checking visibility, play state, volume and temporary copies. setUp
 * installs a media-info provider and then builds the activity and game view. endThreads releases
 * audio and detaches GluView after every case. Time moves only when a case calls idle, which runs
 * the main looper forward, so clip completions and scheduled errors fire only when a case idles
 * past them. play and assertEnded bracket each movie: movieEvent 5 reports 1 while a movie plays
 * and 0 once it has ended.
 */
package com.nordanix.android;

import static com.nordanix.android.GluJNICallback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Movies, PCM sound and music as the engine drives them through GluJNICallback, with the media
 * shadows as the host: every data source is a one-second clip, its error (if set) at 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MediaTest
{
    /**
     * Kept so cases can pause the activity later and check that audio follows it.
     */
    private ActivityController<GameLet> controller;
    private GameLet game;
    /**
     * Read by the provider each time a player gets a data source, so setting it partway through a
     * case affects only later plays.
     */
    private boolean clipFails;

    @Before
    public void setUp()
    {
        // Every clip lasts 1000 ms, which is why idle(1000) in a case reaches its completion.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            public MediaInfo get(DataSource source)
            {
                MediaInfo info = new MediaInfo(1000, 0);
                if (clipFails)
                {
                    // The error fires 100 ms into playback, so a later idle(200) is enough to
                    // reach it.
                    info.scheduleErrorAtOffset(100, 1, 0);
                }
                return info;
            }
        });
        startGame();
    }

    private void startGame()
    {
        controller = Robolectric.buildActivity(GameLet.class).create().start().resume();
        game = GameLet.instance;
        // movieEvent 1 returns 0 until this game view exists, as the second movie case shows.
        game.createGameView();
        new FileResolver(); // as initSecondRound does
    }

    @After
    public void endThreads()
    {
        // Runs after every case so audio and the GluView do not carry over into the next case.
        AudioUtils.instance.release();
        GluView.instance.onDetachedFromWindow();
    }

    private static void idle(int ms)
    {
        // idleFor runs every main-looper task that falls due within ms of virtual time; idle(0)
        // runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static File file(String folder, String name) throws Exception
    {
        File f = new File(folder, name);
        // mkdirs creates the folder on a fresh sandbox; the 64 zero bytes only make the file
        // exist, since the clip length comes from the provider.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[64]);
        out.close();
        return f;
    }

    private static byte[] nat(String s)
    {
        // Appends a NUL so the bytes end the way native strings do; getBytes uses the platform
        // charset.
        return (s + "\0").getBytes();
    }

    private static void fireSurface(View v)
    {
        // Robolectric never creates a surface by itself, so calling each callback's surfaceCreated
        // is what lets the video view start, and idle(0) then runs anything it posted.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks())
        {
            c.surfaceCreated(holder);
        }
        idle(0);
    }

    /** Loads name in the game view, shows and plays it. */
    private GluVideoView play(String name)
    {
        // movieEvent 1 loads the named file and returns 1 when it is found.
        assertEquals(1, movieEvent(1, 0, nat(name)));
        idle(0);
        GluVideoView v = GluVideoView.instance;
        assertEquals(View.VISIBLE, v.getVisibility());
        fireSurface(v);
        assertTrue(v.isPlaying());
        assertEquals(1, movieEvent(5, 0, null));
        return v;
    }

    private void assertEnded(GluVideoView v)
    {
        assertFalse(v.isPlaying());
        assertEquals(View.INVISIBLE, v.getVisibility());
        assertEquals(View.VISIBLE, GluView.instance.getVisibility());
        // movieEvent 5 has dropped to 0 because the movie has ended.
        assertEquals(0, movieEvent(5, 0, null));
    }

    private static void tap(View v)
    {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void movieInGameViewPlaysLetterboxedAndEndsOnTapDeletingItsCopy() throws Exception
    {
        File original = file(GameUtil.getInternalFolderPath(), "intro.mp4");
        // movieEvent 6 with 1 lets a tap or key end the movie; with 0, taps and back are
        // swallowed, as the second case shows.
        movieEvent(6, 1, null);
        GluVideoView v = play("intro.mp4");
        // A movie from the internal folder plays from a separate temporary copy.
        File copy = GameUtil.getTempVideoFile();
        assertTrue(copy.exists());
        assertNotEquals(original, copy);
        assertEquals(View.INVISIBLE, GluView.instance.getVisibility());

        // Event 2 pauses the movie and event 3 resumes it.
        movieEvent(2, 0, null);
        assertFalse(v.isPlaying());
        movieEvent(3, 0, null);
        assertTrue(v.isPlaying());

        // 800x480 is narrower than 854:480: full width, 450 high, centred.
        game.gameViewParent.layout(0, 0, 800, 480);
        // 800*480/854 is 449.6, giving 450; the 30 spare pixels split evenly to leave a top of 15.
        assertEquals(800, v.getWidth());
        assertEquals(450, v.getHeight());
        assertEquals(15, v.getTop());

        tap(v);
        assertEnded(v);
        // Ending the movie deletes the copy and leaves the original in place.
        assertFalse(copy.exists());
        assertTrue(original.exists());
    }

    @Test
    public void movieEndsOnCompletionErrorStopAndKeysButNotOnInputWhenTurnedOff() throws Exception
    {
        file(GameUtil.getSdFolderPath(), "a.mp4");
        // A name with no file behind it returns 0.
        assertEquals(0, movieEvent(1, 0, nat("missing.mp4")));
        GluView.instance.onDetachedFromWindow();
        // The fresh activity has no game view, so movieEvent 1 fails even though a.mp4 exists.
        Robolectric.buildActivity(GameLet.class).create(); // no video view before the game view
        assertEquals(0, movieEvent(1, 0, nat("a.mp4")));
        startGame();

        GluVideoView v = play("a.mp4");
        // 1000 ms is the provider's clip length, so the movie completes here.
        idle(1000);
        assertEnded(v);

        movieEvent(6, 0, null);
        play("a.mp4");
        tap(v);
        // With input ending off, back is consumed (returns true) but playback goes on.
        assertTrue(v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(v.isPlaying());
        // Event 4 stops the movie; idle(0) runs the end it posts.
        movieEvent(4, 0, null);
        idle(0);
        assertEnded(v);

        movieEvent(6, 1, null);
        play("a.mp4");
        // With input ending on, a key-up alone ends the movie.
        v.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertEnded(v);

        clipFails = true;
        play("a.mp4");
        // 200 ms passes the error scheduled at 100 ms, which ends the movie.
        idle(200);
        assertEnded(v);
    }

    @Test
    public void movieActivityPlaysItsCopyAndFinishesKeepingTheOriginal() throws Exception
    {
        GluView.instance.onDetachedFromWindow();
        // With this model set, movieEvent 1 sends the movie to DeviceMovieActivity rather than the
        // game view.
        ShadowBuild.setModel("MB810");
        startGame();
        File original = file(GameUtil.getInternalFolderPath(), "intro.mp4");

        assertEquals(1, movieEvent(1, 0, nat("intro.mp4")));
        assertEquals(1, movieEvent(5, 0, null));
        File copy = DeviceMovieActivity.tempVideoFile;
        assertTrue(copy.exists());
        idle(0);
        ShadowActivity.IntentForResult result = shadowOf(game).getNextStartedActivityForResult();
        // 104 lies outside 101 to 103, the codes GameLet keeps for itself in NativeCallbackTest.
        assertEquals(104, result.requestCode);
        Intent started = result.intent;
        assertEquals(DeviceMovieActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<DeviceMovieActivity> movie = Robolectric.buildActivity(DeviceMovieActivity.class, started)
                .create().start().resume();
        fireSurface(DMAVideoView.instance);
        assertTrue(DMAVideoView.instance.isPlaying());
        idle(1000);
        // The activity finishes once the 1000 ms clip completes.
        assertTrue(movie.get().isFinishing());
        assertEquals(0, movieEvent(5, 0, null));
        // Destroying the movie activity deletes the temporary copy.
        movie.pause().stop().destroy();
        assertFalse(copy.exists());
        assertTrue(original.exists());

        // A file outside the app's data folder plays as it is and is kept.
        File sd = file(GameUtil.getSdFolderPath(), "a.mp4");
        assertEquals(1, movieEvent(1, 0, nat("a.mp4")));
        // The same intent is reused; creating and destroying the activity for an SD-folder file
        // leaves that file alone.
        Robolectric.buildActivity(DeviceMovieActivity.class, started).create().destroy();
        assertTrue(sd.exists());
    }

    @Test
    public void pcmTrackPlaysWhatNativeWritesAndFollowsTheGame()
    {
        // One-element arrays let the anonymous listener hand the track and bytes back to the case.
        final AudioTrack[] track = new AudioTrack[1];
        final byte[] heard = new byte[4];
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener()
        {
            public void onAudioDataWritten(AudioTrack t, byte[] data, AudioFormat format)
            {
                track[0] = t;
                // Only four bytes are copied because every buffer written here is four bytes long.
                System.arraycopy(data, 0, heard, 0, 4);
            }
        });
        initAudioPlayback(22050, 16, 2);
        assertEquals(1, soundEvent(7, 0, null));
        soundEvent(1, 0, null);
        // getAudioDataArray hands out the buffer, and soundEvent 6 with length 4 writes it to the
        // track.
        byte[] buffer = getAudioDataArray(4);
        buffer[0] = 7;
        soundEvent(6, 4, buffer);
        assertEquals(7, heard[0]);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());

        game.nativeReady = true; // as the renderer's first frame sets it
        // Pausing the activity pauses the track, and resumeNative sets it playing again.
        controller.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track[0].getPlayState());
        game.resumeNative();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());

        // After event 4 the 7 written into the buffer arrives as 0, so muting silences the data
        // itself.
        soundEvent(4, 0, null);
        buffer = getAudioDataArray(4);
        buffer[0] = 7;
        soundEvent(6, 4, buffer);
        assertEquals(0, heard[0]);
        assertTrue(AudioUtils.isMuted());

        // Event 3 stops the track.
        soundEvent(3, 0, null);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track[0].getPlayState());
    }

    @Test
    public void mutedGameShowsMoviesSilently() throws Exception
    {
        initAudioPlayback(22050, 16, 1);
        soundEvent(4, 0, null);
        file(GameUtil.getSdFolderPath(), "a.mp4");
        GluVideoView v = play("a.mp4");
        // Muting before the movie starts leaves its player at zero volume.
        assertEquals(0.0f, shadowOf(v.mediaPlayer).getLeftVolume(), 0.0f);
    }

    @Test
    public void musicPlaysResolvedFileAndFollowsMp3EventsAndTheGame() throws Exception
    {
        file(GameUtil.getInternalFolderPath(), "theme.mp3");
        // No file resolves for this name, so mp3Event 16 reports 0.
        mp3Event(1, 1, nat("nothing.mp3"));
        assertEquals(0, mp3Event(16, 0, null));

        mp3Event(1, 1, nat("theme.mp3"));
        assertEquals(1, mp3Event(16, 0, null));
        game.nativeReady = true;
        controller.pause();
        // Pausing the activity stops the music, and resumeNative restarts it.
        assertEquals(0, mp3Event(16, 0, null));
        game.resumeNative();
        assertEquals(1, mp3Event(16, 0, null));

        // After event 6 the track stops at the clip's 1000 ms end: it is still playing at 900 ms
        // and has stopped at 1000 ms.
        mp3Event(6, 0, null);
        idle(900);
        assertEquals(1, mp3Event(16, 0, null));
        idle(100);
        assertEquals(0, mp3Event(16, 0, null));
        // Event 2 starts the music again and event 7 stops it.
        mp3Event(2, 0, null);
        assertEquals(1, mp3Event(16, 0, null));
        mp3Event(7, 0, null);
        assertEquals(0, mp3Event(16, 0, null));
    }
}
