/*
 * Holds the input mode that native code last chose; constructing one makes it the static handler
 * and replaces any earlier object.
 */
package com.nordanix.android;

/**
 * Keeps the input mode native code selects with systemEvent 5. GameLet.onCreate creates it.
 */
public class InputController
{
    /** The receiver of systemEvent 5. */
    public static InputController handler = null;

    /** The last mode native code selected. */
    public int inputMode = 0;

    public InputController()
    {
        // The newest instance always becomes the handler, so later mode changes reach the object
        // made last.
        handler = this;
    }

    public void setInputMode(int mode)
    {
        GameLog.log("Input mode: " + mode);
        inputMode = mode;
    }
}
