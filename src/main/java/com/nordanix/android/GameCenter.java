/*
 * Always answers 0, whatever the request and arguments, after logging them together with the
 * bridge's open state.
 */
package com.nordanix.android;

/**
 * Answers native game-center requests (GluJNICallback.gameCenterEvent). With no game-center
 * service, nothing can be shown, sent or fetched, so each request is logged and answered 0 (not
 * done).
 */
public class GameCenter
{
    public static int handleEvent(int request, int arg1, int arg2)
    {
        GameLog.log("GameCenter request " + request + " (" + arg1 + ", " + arg2 + "), bridge "
                + (GameCenterBridge.open ? "open" : "closed") + ": not available");
        return 0;
    }
}
