/*
 * Wraps DeviceSound.instance for the activity, checking it for null in every method. Before
 * construction or after release, pause and resume do nothing and isMuted returns false. Only the
 * constructor makes a DeviceSound, so sound comes back after release only through a new
 * AudioUtils.
 */
package com.nordanix.android;

/**
 * The game's sound as the activity sees it. Created just in time with the game view; its
 * constructor creates DeviceSound.instance, which native code then drives. pause and resume follow
 * the activity, release ends all sound.
 */
public class AudioUtils
{
    public static AudioUtils instance = null;

    public AudioUtils()
    {
        instance = this;
        // GameLet.instance must already be set, since it becomes the context DeviceSound gets the
        // vibrator service from.
        DeviceSound.instance = new DeviceSound(GameLet.instance);
    }

    /**
     * True once native has muted the sound (soundEvent 4); videos then play silent.
     */
    public static boolean isMuted()
    {
        return DeviceSound.instance != null && DeviceSound.instance.muted;
    }

    /**
     * Pauses the PCM mix and the music.
     */
    public void pause()
    {
        if (DeviceSound.instance != null)
        {
            DeviceSound.instance.pauseAll();
        }
    }

    /**
     * Resumes what pause paused.
     */
    public void resume()
    {
        if (DeviceSound.instance != null)
        {
            DeviceSound.instance.resumeAll();
        }
    }

    /**
     * Stops and frees the PCM track and the music; DeviceSound is gone afterwards.
     */
    public void release()
    {
        if (DeviceSound.instance != null)
        {
            DeviceSound.instance.release();
            DeviceSound.instance = null;
        }
    }
}
