/*
 * Holds process-wide state as a static singleton plus a first-in, first-out queue that lets
 * background threads hand work to the UI thread. post appends to the queue, and processPendingWork
 * drains it from the front until it is empty, so work posted by a running item runs in the same
 * drain. init clears the queue when a new activity starts.
 */
package com.nordanix.android;

import java.util.Vector;

/**
 * Application-lifetime state, created by GluApplication (or the first GameLet) and kept across
 * activities. Background work hands results that must run on the UI thread to post(); the
 * download screen runs them once per frame through hasPendingWork()/processPendingWork().
 */
public class AppState {

    public static AppState instance = null;

    /** Runnables queued by background threads, run in order on the UI thread. */
    private final Vector pending = new Vector();

    public AppState() {
        // Each new AppState replaces instance; an older object keeps its own queue.
        instance = this;
    }

    /**
     * Resets the per-activity state: work queued for an earlier activity's views is dropped.
     */
    public void init() {
        pending.removeAllElements();
    }

    /**
     * Called once the download screen is up (its first check of the game data).
     */
    public void start() {
        GameLog.log("AppState started");
    }

    /**
     * Queues work to run on the UI thread; safe from any thread.
     */
    public void post(Runnable work) {
        pending.addElement(work);
    }

    public boolean hasPendingWork() {
        return !pending.isEmpty();
    }

    /**
     * Runs, on the UI thread, the work queued so far, oldest first.
     */
    public void processPendingWork() {
        while (!pending.isEmpty()) {
            // Removing index 0 keeps posting order: posting A then B runs A, then B.
            Runnable work = (Runnable) pending.remove(0);
            work.run();
        }
    }
}
