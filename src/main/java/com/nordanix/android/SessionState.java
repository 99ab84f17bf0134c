/*
 * An empty class whose only member is a static slot, null at start.
 */
package com.nordanix.android;

/**
 * Per-session state slot. GameLet.clearStaticHandles drops it so that a new activity does not
 * reuse an earlier session's object.
 */
public class SessionState
{
    public static SessionState instance = null;
}
