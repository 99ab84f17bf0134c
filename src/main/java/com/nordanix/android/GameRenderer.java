/*
 * GLThread calls these hooks in order. A pause that GameLet.onPause records under pauseLock before
 * native code runs is held in pauseEventPending and sent with the first frame. The time between
 * frames is measured here and passed to native code in milliseconds.
 */
package com.nordanix.android;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the native engine from the GL thread. The first surface size starts the native library
 * (it needs the GL context) and sets GameLet.nativeReady; every frame then ticks and draws it.
 * A pause that GameLet.onPause records before the first frame is sent from that frame.
 */
public class GameRenderer implements GLRenderer
{
    /**
     * Set by the constructor, so other classes can reach the renderer.
     */
    public static GameRenderer instance = null;

    /** Guards rendererStarted and pauseEventPending against GameLet.onPause. */
    public Object pauseLock = new Object();

    /** Set by the first frame. */
    public boolean rendererStarted = false;

    /** A pause event (9) for the first frame to send. GameLet.onDestroy polls it. */
    public volatile boolean pauseEventPending = false;

    /** Time of the previous frame, 0 before the first. */
    private long lastFrameTime = 0;

    public GameRenderer()
    {
        instance = this;
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config)
    {
        GameLog.log("~~ onSurfaceCreated()");
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height)
    {
        GameLog.log("~~ onSurfaceChanged(" + width + ", " + height + ")");

        // nativeReady keeps later resizes and new surfaces from starting the library a second
        // time.
        if (!GameLet.instance.nativeReady)
        {
            initNative();
            // Set after initNative returns, whatever result it logged.
            GameLet.instance.nativeReady = true;
        }
    }

    @Override
    public void onDrawFrame(final GL10 gl)
    {
        // Setting rendererStarted and taking pauseEventPending in one locked step means a pause
        // recorded under pauseLock is either picked up by this frame or recorded after
        // rendererStarted is true.
        synchronized (pauseLock)
        {
            rendererStarted = true;

            if (pauseEventPending)
            {
                GluJNI.sendSystemEvent(9);
                pauseEventPending = false;
            }
        }

        final long now = System.currentTimeMillis();
        // The first frame reports 0 ms; for example, frames at 1000 and 1033 ms report 33.
        final int elapsedMs = (lastFrameTime == 0) ? 0 : (int) (now - lastFrameTime);
        lastFrameTime = now;

        // Native work is skipped during shutdown, but GLThread still swaps after this returns.
        if (!GameLet.instance.isShuttingDown())
        {
            GluJNI.tickAndDraw(elapsedMs, 0);
        }
    }

    /**
     * Hands native code the screen size, the paths and the resource files with their sizes and
     * checksums, and the device. Lists are comma-separated text.
     */
    private void initNative()
    {
        final GameLet game = GameLet.instance;

        // The resource file sits in phone memory or on the SD card, where the download put it.
        final String folder = new File(GameUtil.getInternalFilePath()).exists()
                ? GameUtil.getInternalFolderPath() : GameUtil.getSdFolderPath();

        // The special (music) files are downloaded beside it.
        String urlFiles = "";
        // sizes starts with the resource file's size and adds one size per special file. For
        // example, a 1000-byte data file and special files of 300 and 500 bytes give
        // "1000,300,500", while urlFiles holds the two full paths.
        String sizes = "" + GameLet.dataFileSize;
        if (GameLet.specialFileNames != null)
        {
            for (int i = 0; i < GameLet.specialFileNames.length; ++i)
            {
                // folder ends in a slash, so the names are appended directly.
                urlFiles += (i == 0 ? "" : ",") + folder + GameLet.specialFileNames[i];
                sizes += "," + GameLet.specialFileSizes[i];
            }
        }

        final String resUrl = GameUtil.withTrailingSlash((String) game.appProperties.get(GameLet.resFileUrlKey));

        // The device's code name serves as its nickname; the game has no audio merge options.
        final int result = GluJNI.initNativeLibrary(GameUtil.getScreenWidth(), GameUtil.getScreenHeight(),
                game.sdkVersion, GameUtil.toBytes(folder), GameUtil.toBytes(GameUtil.getDataPath()),
                GameUtil.toBytes(folder + GameLet.dataFileName), GameUtil.toBytes(urlFiles),
                GameUtil.toBytes(sizes), GameUtil.toBytes("" + GameLet.dataFileChecksum),
                GameUtil.toBytes(game.deviceModel), GameUtil.toBytes(android.os.Build.MANUFACTURER),
                GameUtil.toBytes(android.os.Build.DEVICE), GameUtil.toBytes(""), GameUtil.toBytes(resUrl));

        GameLog.log("initNativeLibrary returned " + result);
    }
}
