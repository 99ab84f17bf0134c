/*
 * Keeps the last post text and answers requests 6 and 7 through FacebookBridge.answer, which logs
 * them and passes them to native code.
 */
package com.nordanix.android;

/**
 * Facebook session requests, called on the native thread (facebookEvent requests 6 and 7). With no
 * Facebook SDK there is no signed-in user, so both are answered 0 through
 * FacebookBridge.answer; a message native code asked to post is kept.
 */
public class FacebookHelper
{
    /**
     * Set by the constructor to the latest helper.
     */
    public static FacebookHelper instance = null;

    /** The last message native code asked to post (request 7). */
    public String lastMessage = null;

    public FacebookHelper()
    {
        instance = this;
    }

    public void onRequest()
    {
        FacebookBridge.answer(6, 0, null);
    }

    public void onMessage(String message)
    {
        lastMessage = message;
        // The message comes back to native code as the answer's text, with result 0.
        FacebookBridge.answer(7, 0, message);
    }
}
