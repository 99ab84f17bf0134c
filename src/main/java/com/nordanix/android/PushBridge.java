/*
 * Holds one flag recording that push set-up ran; the constructor makes the new object the static
 * instance.
 */
package com.nordanix.android;

/**
 * Sets up push notifications when native code asks (pushEvent 3, message 16 on the UI thread). No
 * push service is part of the program, so PushManager gets no token; the bridge records that
 * set-up was asked for.
 */
public class PushBridge
{
    public static PushBridge instance = null;

    /** True once initialize() has run. */
    public boolean initialized = false;

    public PushBridge()
    {
        instance = this;
    }

    public void initialize()
    {
        GameLog.log("PushBridge.initialize(): no push service, no token");
        // Set even though no token was obtained, so it does not mean registration succeeded.
        initialized = true;
    }
}
