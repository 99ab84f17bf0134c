/*
 * Answers push queries from two vectors and a byte array, giving counts, the token and the oldest
 * payload; the constructor makes the new object the static instance.
 */
package com.nordanix.android;

import java.util.Vector;

/**
 * Push state that pushEvent answers from: the scheduled notifications, the received payloads
 * waiting for the game (byte[] each, oldest first) and the device token. Only a push service would
 * add to them; none is part of the program, so they stay empty until then.
 */
public class PushManager
{
    public static PushManager instance = null;

    public Vector scheduled = new Vector();

    public Vector pending = new Vector();

    /** Registration token, null while unregistered. */
    public byte[] token = null;

    public PushManager()
    {
        instance = this;
    }

    public int scheduleCount()
    {
        return scheduled.size();
    }

    public int pendingCount()
    {
        return pending.size();
    }

    public byte[] getToken()
    {
        return token;
    }

    /** The oldest waiting payload, or null. */
    public byte[] getPayload()
    {
        // Only reads the head: the payload stays queued until clear, so repeated calls return the
        // same array.
        return pending.isEmpty() ? null : (byte[]) pending.firstElement();
    }

    /** Drops the scheduled notifications and the waiting payloads. */
    public void clear()
    {
        scheduled.removeAllElements();
        // The token is left as is, so a registration survives clear.
        pending.removeAllElements();
    }
}
