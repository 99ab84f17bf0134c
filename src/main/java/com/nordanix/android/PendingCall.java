/*
 * Stores the four arguments of a deferred gnsEvent call so they can be replayed unchanged.
 */
package com.nordanix.android;

/**
 * A gnsEvent call made while GlobalNavActivity did not exist. The activity replays the queue in
 * onCreate, once its instance is set.
 */
public class PendingCall
{
    public int eventType;
    public int data1;
    public byte[] data2;
    public char[] data3;

    public PendingCall(int eventType, int data1, byte[] data2, char[] data3)
    {
        this.eventType = eventType;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
    }

    /**
     * Leaves the queue first (GlobalNavActivity.onCreate loops until it is empty), then makes the
     * call again.
     */
    public void execute()
    {
        // removeElement drops the first equal element; equals is not overridden here, so that is
        // this very entry.
        GlobalNavActivity.pendingCalls.removeElement(this);
        GluJNICallback.gnsEvent(eventType, data1, data2, data3);
    }
}
