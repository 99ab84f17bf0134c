/*
 * Two sound paths share the muted flag. In the PCM path, track, feeder thread and bytesWritten
 * together pace native's writes. In the music path, one MediaPlayer's volume is recomputed from
 * mute, fade level and pan whenever any of them changes. Fades run as a Runnable stepping on a
 * main-looper Handler, so every reset, resume or pause of the music cancels it first. play, pause,
 * stop and writeAudioData do nothing until initPlayback has built a track. pauseAll records what
 * was playing so that resumeAll restarts only that.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.io.File;
import java.util.Arrays;

/**
 * The game's sound output, driven by native code through GluJNICallback: a streaming AudioTrack for
 * the engine's PCM mix (soundEvent), a MediaPlayer for music files (mp3Event) and the vibrator.
 * While the track plays, a feeder thread asks native for data (GluJNI.requestAudioData); native
 * fills the buffer from getAudioData and hands it back through writeAudioData. AudioUtils creates it.
 */
public class DeviceSound
{
    /**
     * Set by the AudioUtils constructor and cleared by AudioUtils.release; isAvailable and
     * AudioUtils.isMuted read it.
     */
    public static DeviceSound instance = null;

    /** Set by soundEvent 4; silences the PCM mix at once, music and videos from their next start. */
    public boolean muted = false;

    /** Steps and step time of a fade (one second in all). */
    private static final int FADE_STEPS = 10;
    private static final int FADE_STEP_MS = 100;

    /** Time the feeder waits when native gave no data. */
    private static final int FEED_IDLE_MS = 20;

    private final Context context;
    /**
     * Bound to the main looper, so fade steps run on the main thread whatever thread called fadeIn
     * or fadeOut.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // PCM
    private AudioTrack track = null;
    /**
     * The byte writeAudioData fills the buffer with while muted; initPlayback sets it for each
     * sample format.
     */
    private byte silence = 0;
    private byte[] audioBuffer = null;
    /**
     * Kept across tracks, so initPlayback applies the last setVolume to a new track.
     */
    private float volume = 1.0f;
    /**
     * Read and written only inside synchronized methods, so the feeder thread and its callers
     * agree on it.
     */
    private boolean feeding = false;
    /**
     * Non-null while a feeder thread runs or is about to exit; keepFeeding clears it when the loop
     * ends, which lets startFeeder make a new thread.
     */
    private Thread feeder = null;
    /**
     * Volatile because writeAudioData adds to it while the feeder loop reads it on its own thread.
     */
    private volatile long bytesWritten = 0;

    // Music
    private MediaPlayer music = null;
    /**
     * Music gain from fades, from 0 to 1, applied through applyMusicVolume.
     */
    private float fadeLevel = 1.0f;
    /**
     * fadeDelta is the per-step change, +0.1 or -0.1; fadeStepsLeft counts down from FADE_STEPS in
     * fadeTask.
     */
    private float fadeDelta = 0.0f;
    private int fadeStepsLeft = 0;
    /**
     * Not cleared by reset, so a pan set before playMp3 applies when the music starts.
     */
    private int pan = 0;
    /**
     * Pitch and rate are kept across players and applied only while playing; see
     * applyPlaybackParams.
     */
    private int pitch = 100;
    private int rate = 100;

    // Set by pauseAll for resumeAll.
    private boolean pcmPaused = false;
    private boolean musicPaused = false;

    public DeviceSound(Context context)
    {
        this.context = context;
    }

    /**
     * True once a PCM track has been built and initialised.
     */
    public static boolean isAvailable()
    {
        return instance != null && instance.track != null
            && instance.track.getState() == AudioTrack.STATE_INITIALIZED;
    }

    // ---- PCM ----

    /**
     * Builds the streaming track for 8- or 16-bit samples, mono or stereo, replacing any earlier one.
     */
    public void initPlayback(int sampleRate, int bitsPerSample, int channels)
    {
        // Stops the old feeder and frees the old track first, so a second call never leaves two
        // tracks.
        releaseTrack();

        // Any channel count other than 2 gets mono, and any bit depth other than 8 gets 16-bit.
        int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = (bitsPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // Unsigned 8-bit samples are silent at 128.
        silence = (bitsPerSample == 8) ? (byte) 0x80 : 0;

        // Twice the platform minimum; e.g. a minimum of 3528 bytes gives a 7056-byte buffer.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding) * 2;
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize,
            AudioTrack.MODE_STREAM);
        // Applies the volume stored by any earlier setVolume, including one made before the track
        // existed.
        track.setStereoVolume(volume, volume);
        GameLog.log("initPlayback " + sampleRate + " Hz, " + bitsPerSample + " bit, " + channels + " ch, buffer " + bufferSize);
    }

    /**
     * The buffer native fills before soundEvent 6; at least length bytes, reused between calls.
     */
    public byte[] getAudioData(int length)
    {
        // Grows only: asking for 4096 and then 2048 bytes returns the same 4096-byte array both
        // times, so the length passed to writeAudioData, not the array size, says how many bytes
        // count.
        if (audioBuffer == null || audioBuffer.length < length)
        {
            audioBuffer = new byte[length];
        }
        return audioBuffer;
    }

    /**
     * Queues length bytes on the track; silence instead while muted.
     */
    public void writeAudioData(byte[] data, int length)
    {
        // Without a track the data is dropped and bytesWritten is unchanged.
        if (track == null)
        {
            return;
        }
        if (muted)
        {
            // Overwrites the caller's own array in place, up to length, with the format's silence
            // byte.
            Arrays.fill(data, 0, length, silence);
        }
        track.write(data, 0, length);
        // Counts the bytes passed in, not the count that write returns.
        bytesWritten += length;
    }

    public void play()
    {
        if (track == null)
        {
            return;
        }
        // The track plays first, then feeding resumes or a new feeder starts.
        track.play();
        startFeeder();
    }

    public void pause()
    {
        if (track == null)
        {
            return;
        }
        // The feeder is only told to stop; it leaves its loop at its next check, after any request
        // in progress.
        stopFeeder();
        track.pause();
    }

    public void stop()
    {
        if (track == null)
        {
            return;
        }
        stopFeeder();
        track.stop();
    }

    /**
     * Volume of the PCM mix in percent (100 = full).
     */
    public void setVolume(int percent)
    {
        // E.g. 50 gives 0.5 for each channel.
        volume = percent / 100.0f;
        if (track != null)
        {
            track.setStereoVolume(volume, volume);
        }
    }

    private synchronized void startFeeder()
    {
        // feeding is set before feeder is checked, so a restart that comes while the old thread
        // has not yet left its loop keeps that thread running instead of starting a second one.
        feeding = true;
        if (feeder == null)
        {
            feeder = new Thread(new Runnable()
            {
                public void run()
                {
                    feed();
                }
            }, "AudioFeeder");
            feeder.start();
        }
    }

    private synchronized void stopFeeder()
    {
        feeding = false;
    }

    private synchronized boolean keepFeeding()
    {
        // Clearing feeder here, under the same lock startFeeder takes, is how startFeeder learns
        // the old thread has quit and a new one is needed.
        if (!feeding)
        {
            feeder = null;
        }
        return feeding;
    }

    /**
     * Feeder loop: each request lets native write its next chunk. A write blocks while the track's
     * buffer is full, which paces the loop; when native had nothing to write, it waits a little.
     */
    private void feed()
    {
        while (keepFeeding())
        {
            // Compares the count before and after a request to tell whether native wrote anything
            // during it.
            long before = bytesWritten;
            GluJNI.requestAudioData();
            if (bytesWritten == before)
            {
                try
                {
                    // The idle wait keeps the loop from spinning while native has nothing to give;
                    // otherwise a blocking write is its only brake.
                    Thread.sleep(FEED_IDLE_MS);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    private void releaseTrack()
    {
        if (track == null)
        {
            return;
        }
        stopFeeder();
        // Copied into a local, since keepFeeding on the feeder thread may set the field to null
        // meanwhile.
        Thread t = feeder;
        if (t != null)
        {
            try
            {
                // Waits at most 500 ms for the feeder to leave its loop before the track is
                // stopped and released.
                t.join(500);
            }
            catch (InterruptedException e)
            {
            }
        }
        track.stop();
        track.release();
        track = null;
    }

    // ---- Music ----

    /**
     * Plays the music file FileResolver finds for path, from the start; any earlier music stops.
     */
    public void playMp3(String path, boolean loop)
    {
        // Frees any earlier player and cancels its fade before anything else, so even a failed
        // call leaves no music playing.
        reset();

        // Without a FileResolver, or when it finds no file, nothing plays and music stays null.
        File file = (FileResolver.instance != null) ? FileResolver.instance.resolve(path) : null;
        if (file == null)
        {
            GameLog.log("playMp3: no file for " + path);
            return;
        }

        try
        {
            music = new MediaPlayer();
            music.setAudioStreamType(AudioManager.STREAM_MUSIC);
            music.setDataSource(file.getAbsolutePath());
            music.setLooping(loop);
            music.prepare();
            // Full level, since the fade state of the previous player does not carry over.
            fadeLevel = 1.0f;
            startMusic();
        }
        catch (Exception e)
        {
            GameLog.logError("playMp3 failed: " + file, e);
            // Frees a half-built player, so music is null again after a failure.
            reset();
        }
    }

    /**
     * Continues paused or faded-out music at full level.
     */
    public void resume()
    {
        // Only when not playing, so music that is already playing keeps its current fade.
        if (music != null && !music.isPlaying())
        {
            // Cancels a pending fade step, or a fade-out in flight would pause the music again.
            handler.removeCallbacks(fadeTask);
            fadeLevel = 1.0f;
            startMusic();
        }
    }

    public void rewind()
    {
        if (music != null)
        {
            music.seekTo(0);
        }
    }

    public void seek(int ms)
    {
        if (music != null)
        {
            music.seekTo(ms);
        }
    }

    /**
     * Fades the music in from silence, starting it if it is not playing.
     */
    public void fadeIn()
    {
        if (music == null)
        {
            return;
        }
        // A stopped player starts silent, since startMusic applies this level before start. Music
        // already playing keeps its old level until the first step, 100 ms later, sets 0.1.
        fadeLevel = 0.0f;
        if (!music.isPlaying())
        {
            startMusic();
        }
        // +0.1 per step: levels 0.1 to 0.9 over nine steps, then exactly 1.0 on the tenth, one
        // second in all.
        startFade(1.0f / FADE_STEPS);
    }

    /**
     * Fades the music out to silence, then pauses it.
     */
    public void fadeOut()
    {
        if (music == null)
        {
            return;
        }
        // From full, the level runs 0.9 down to 0.1, then reaches 0 and pauses on the tenth step.
        // From 0.5 it reaches 0 after five steps but pauses only at the tenth.
        startFade(-1.0f / FADE_STEPS);
    }

    /**
     * Stops the music and frees its player.
     */
    public void reset()
    {
        // Cancels fade steps first; any step that still ran would find music null and return.
        handler.removeCallbacks(fadeTask);
        if (music != null)
        {
            music.reset();
            music.release();
            music = null;
        }
    }

    /**
     * Balance from -100 (left only) through 0 (centre) to 100 (right only).
     */
    public void setPan(int pan)
    {
        // Stored even without music, for the next startMusic.
        this.pan = pan;
        applyMusicVolume();
    }

    public void setLoop(int loop)
    {
        if (music != null)
        {
            music.setLooping(loop != 0);
        }
    }

    /**
     * Pitch in percent of the original (100 = unchanged).
     */
    public void setPitch(int percent)
    {
        // Takes effect now only if music is playing; otherwise it applies on the next start.
        pitch = percent;
        applyPlaybackParams();
    }

    /**
     * Playback speed in percent of the original (100 = unchanged).
     */
    public void setRate(int percent)
    {
        rate = percent;
        applyPlaybackParams();
    }

    /**
     * A music player has no priority of its own, so there is nothing to set.
     */
    public void setPriority(int priority)
    {
    }

    public boolean isPlaying()
    {
        return music != null && music.isPlaying();
    }

    private void startMusic()
    {
        // Volume is set before start, so the first samples already carry mute, fade and pan.
        // Playback parameters come after start because they are applied only while playing.
        applyMusicVolume();
        music.start();
        applyPlaybackParams();
    }

    private void applyMusicVolume()
    {
        if (music == null)
        {
            return;
        }
        // Mute overrides the fade level.
        float level = muted ? 0.0f : fadeLevel;
        // Pan lowers only the far side: pan 40 gives left = 0.6 × level and right = level, and pan
        // -100 silences the right.
        float left = (pan > 0) ? level * (100 - pan) / 100.0f : level;
        float right = (pan < 0) ? level * (100 + pan) / 100.0f : level;
        music.setVolume(left, right);
    }

    private void applyPlaybackParams()
    {
        // Set only while playing: a non-zero speed would start a paused player.
        if (music != null && music.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // E.g. pitch 120 and rate 80 give 1.2 and 0.8; below Android M nothing is set.
            music.setPlaybackParams(new PlaybackParams().setPitch(pitch / 100.0f).setSpeed(rate / 100.0f));
        }
    }

    private void startFade(float delta)
    {
        // Cancels any fade in progress, so a new fade always runs the full ten steps from the
        // current level.
        handler.removeCallbacks(fadeTask);
        fadeDelta = delta;
        fadeStepsLeft = FADE_STEPS;
        // The first step runs one step time later, not at once.
        handler.postDelayed(fadeTask, FADE_STEP_MS);
    }

    /**
     * One step of a fade on the main thread: moves the level by fadeDelta; the last step lands on
     * full or silence, and a fade-out then pauses the music.
     */
    private final Runnable fadeTask = new Runnable()
    {
        public void run()
        {
            if (music == null)
            {
                return;
            }
            // Decrements first: of the ten runs, nine change the level and reschedule, and the
            // tenth sets the end value.
            fadeStepsLeft--;
            if (fadeStepsLeft > 0)
            {
                // Clamped to 0..1 for fades that start partway, e.g. a fade-out from 0.3.
                fadeLevel = Math.max(0.0f, Math.min(1.0f, fadeLevel + fadeDelta));
                handler.postDelayed(this, FADE_STEP_MS);
            }
            else
            {
                fadeLevel = (fadeDelta > 0) ? 1.0f : 0.0f;
            }
            applyMusicVolume();
            // Pauses only after the last step of a fade that ended at silence; a fade-in ends at
            // 1.0 and never pauses.
            if (fadeStepsLeft == 0 && fadeLevel == 0.0f)
            {
                music.pause();
            }
        }
    };

    // ---- Whole device ----

    /**
     * Pauses what plays (PCM and music) and remembers it for resumeAll.
     */
    public void pauseAll()
    {
        // Records only what is actually playing, so a stopped or paused track stays that way after
        // resumeAll.
        pcmPaused = track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (pcmPaused)
        {
            pause();
        }
        musicPaused = isPlaying();
        if (musicPaused)
        {
            // Cancels any fade so it cannot change the level or pause the music while paused;
            // resume later restarts it at full level.
            handler.removeCallbacks(fadeTask);
            music.pause();
        }
    }

    /**
     * Resumes what pauseAll paused.
     */
    public void resumeAll()
    {
        if (pcmPaused)
        {
            // Restarts the track and its feeder.
            play();
            pcmPaused = false;
        }
        if (musicPaused)
        {
            resume();
            musicPaused = false;
        }
    }

    /**
     * Stops and frees the track and the music player, and any vibration.
     */
    public void release()
    {
        // Track first, then music, then vibration; waiting for the feeder can take up to 500 ms.
        releaseTrack();
        reset();
        vibrate(false, 0);
    }

    /**
     * Vibrates for durationMs, or stops vibrating.
     */
    public void vibrate(boolean on, int durationMs)
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (on)
        {
            // durationMs is in milliseconds.
            vibrator.vibrate(durationMs);
        }
        else
        {
            vibrator.cancel();
        }
    }
}
