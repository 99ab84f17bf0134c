/*
 * Answers each Facebook request at once, on the calling thread, through the static answer method,
 * which logs it and passes it to native code. Only two pieces of state survive between calls: the
 * recipient of the open request and the last selection text. instance always refers to the bridge
 * built most recently.
 */
package com.nordanix.android;

/**
 * Facebook game requests and friend selection, run on the UI thread as GameMessageHandler
 * messages 4 to 8 (facebookEvent requests 1 to 5; the text of requests 3 to 5 waits in
 * GameLet.pendingFacebookText). No Facebook SDK is part of the program, so nothing can be sent
 * or picked: the bridge keeps what native code named and answers each request with
 * GluJNI.sendFacebookEvent(request, result, text), where result is 1 when the request took
 * effect and 0 when it could not.
 */
public class FacebookBridge
{
    /**
     * Set by the constructor, so it points at the most recently created bridge.
     */
    public static FacebookBridge instance = null;

    /** Recipient named by the open game request (request 4), or null. */
    public String recipient = null;

    /** Text native code gave with the last friend selection (request 3). */
    public String friendQuery = null;

    public FacebookBridge()
    {
        instance = this;
    }

    /** Sends native code the result of a facebookEvent request; text may be null. */
    public static void answer(int request, int result, String text)
    {
        GameLog.log("Facebook request " + request + " answered " + result);
        // The text goes to native code as NUL-terminated UTF-8 from GameUtil.toBytes; a null text
        // stays null.
        GluJNI.sendFacebookEvent(request, result, (text == null) ? null : GameUtil.toBytes(text));
    }

    public void showGameRequest()
    {
        // No request screen can open, so request 1 always answers 0.
        answer(1, 0, null);
    }

    public void closeGameRequest()
    {
        recipient = null;
        // Closing always answers 1 and forgets the recipient, even when no request was open.
        answer(2, 1, null);
    }

    public void selectFriends()
    {
        // No friend list exists, so the selection stays empty.
        friendQuery = GameLet.instance.pendingFacebookText;
        // Needs GameLet.instance, since the selection text is taken from it.
        answer(3, 0, null);
    }

    public void showGameRequestTo(String to)
    {
        recipient = to;
        // The recipient is kept although the answer is 0, so a later closeGameRequestTo with the
        // same name clears it and answers 1.
        answer(4, 0, to);
    }

    public void closeGameRequestTo(String to)
    {
        int result = 0;
        // A null name throws here; any other name, or no kept recipient, answers 0 and leaves
        // recipient unchanged.
        if (to.equals(recipient))
        {
            recipient = null;
            result = 1;
        }
        answer(5, result, to);
    }
}
