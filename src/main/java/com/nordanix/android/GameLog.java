/*
 * A static front over android.util.Log: every overload comes down to Log.i or Log.e under the one
 * tag, so lines from all threads appear together under it.
 */
package com.nordanix.android;

import android.util.Log;
import android.view.MotionEvent;

import java.io.File;

/**
 * The game's log. Every line goes to android.util.Log under one fixed tag, so it works before
 * init(), without a GameLet, and from any thread (native callbacks, fetch threads).
 */
public final class GameLog {

    /** Tag of every line. */
    private static final String TAG = "Game";

    private GameLog() {
    }

    /**
     * Writes a header line once the game view is being built; logging itself needs no set-up.
     */
    public static void init() {
        log("Log started: model " + android.os.Build.MODEL + ", SDK " + android.os.Build.VERSION.SDK_INT);
    }

    public static void log(String message) {
        // Joining with an empty string turns a null message into the text "null" instead of
        // passing null to Log.
        Log.i(TAG, "" + message);
    }

    /**
     * The message plus the event's action and position.
     */
    public static void log(String message, MotionEvent event) {
        // event must not be null; getAction gives the raw value, pointer bits included.
        log(message + " action=" + event.getAction() + " x=" + event.getX() + " y=" + event.getY());
    }

    /**
     * The message plus the stack trace.
     */
    public static void log(String message, Throwable t) {
        Log.i(TAG, "" + message, t);
    }

    public static void logError(String message, Exception e) {
        Log.e(TAG, "" + message, e);
    }

    /**
     * Logs the entries of a folder with their sizes; a missing folder is logged as such.
     */
    public static void logDirectory(String path) {
        // listFiles returns null for a missing path and also for a path that is not a readable
        // folder.
        File[] files = new File(path).listFiles();
        if (files == null) {
            log("Directory " + path + " not found.");
            return;
        }
        log("Directory " + path + ": " + files.length + " entries");
        for (int i = 0; i < files.length; ++i) {
            // Folders get a trailing slash instead of a size.
            log("  " + files[i].getName() + (files[i].isDirectory() ? "/" : " " + files[i].length()));
        }
    }
}
