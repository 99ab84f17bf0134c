/*
 * Turns Android key and touch events into calls into native code through GluJNI, and hosts the
 * game's GL renderer. onTouchEvent splits touch events per pointer. handlePointer clamps them to
 * the screen, filters small drags and keeps a pointer count that decides touchActive, which
 * handleSoftKey then uses to swallow system keys during a touch. Key events reach the overlay
 * group first, then handleSoftKey, then the per-key down table, and only a fixed key set is
 * forwarded. initHolder sets the static instance and installs the renderer, and it can succeed
 * only once per view because setRenderer throws on a second call.
 */
package com.nordanix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.nordanix.android.lotr.R;

public class GluView extends ModifiedGLSurfaceView
{
    /**
     * Set in initHolder, not in the constructors, so it is null until some view has been
     * initialised.
     */
    public static GluView instance = null;
    public GameRenderer gameRenderer = null;
    /**
     * Indexed by key code. A key already marked down makes onKeyDown return true without reaching
     * native code again, so auto-repeat presses are filtered until onKeyUp clears the mark.
     */
    public boolean[] keysDown = new boolean[255];
    /**
     * Marks key codes whose press handleSoftKey swallowed, so the matching release is swallowed
     * too. It is cleared in initHolder and on every window visibility change.
     */
    private boolean[] keysConsumed = new boolean[256];
    public static int pixelScaleX = 1;
    public static int pixelScaleY = 1;
    /**
     * True only while pointers are down on a device for which DeviceQuirks.isAriesDevice() returns
     * true. It is recomputed at the end of every handlePointer call.
     */
    private boolean touchActive = false;
    /**
     * Presses minus releases seen by handlePointer, clamped to the range 0 to 2.
     */
    private int pointerCount = 0;
    /**
     * Last reported position of pointer 0, or -1 when there is no baseline for the drag filter.
     */
    private int lastTouchX = -1;
    private int lastTouchY = -1;
    /**
     * Shared by all instances and computed on the first pointer event; -1 means not computed yet.
     */
    private static int touchSlop = -1;

    public GluView(Context context)
    {
        super(context);
    }

    public GluView(Context context, AttributeSet attrs)
    {
        // Unlike the one-argument constructor, this one assigns the layout id. attrs is not passed
        // to the superclass.
        super(context);

        this.setId(R.id.gameview);
    }

    // Swallows system keys pressed while a touch is active, together with
    // their matching release.
    private boolean handleSoftKey(final int keyCode, final boolean keyDown)
    {
        final boolean ignore =
                touchActive
                        && (keyCode == KeyEvent.KEYCODE_MENU
                                || keyCode == KeyEvent.KEYCODE_HOME
                                || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);

        // Example: Back pressed during a touch sets keysConsumed[BACK] and returns true. Its
        // release then returns true through the flag, even if the touch has ended by then.
        if (keyCode >= 0 && keyCode < keysConsumed.length)
        {
            if (keyDown && ignore)
            {
                keysConsumed[keyCode] = true;
            }
            else if (!keyDown && keysConsumed[keyCode])
            {
                keysConsumed[keyCode] = false;
                return true;
            }
        }

        // Key codes outside the table fall back to the ignore result alone.
        return ignore;
    }

    public void initHolder()
    {
        instance = this;

        // Drops swallowed-key marks left from an earlier setup.
        GameUtil.clearBooleans(keysConsumed);

        gameRenderer = new GameRenderer();
        // Asks for 5-6-5 colour with a 16-bit depth buffer. This must come before setRenderer,
        // because setConfigChooser throws once the GL thread exists.
        setColorDepth(5, 6, 5, 0, 16, 0);
        GluJNI.initGLAttributes(565, 1, 1, 16, 0);
        // Starts the GL thread; calling it again on the same view throws IllegalStateException.
        setRenderer(gameRenderer);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void handlePointer(final int type, int x, int y, final int pointerId)
    {
        // Pointer ids above 2 are dropped before any state changes, so they never affect
        // pointerCount.
        if (pointerId > 2)
        {
            return;
        }

        if (touchSlop == -1)
        {
            touchSlop = GameUtil.scaleToDevice(10);
        }

        // Clamps to the last pixel, so x = 800 on an 800-wide screen becomes 799.
        if (x < 0)
        {
            x = 0;
        }
        else if (x >= GameUtil.getScreenWidth())
        {
            x = GameUtil.getScreenWidth() - 1;
        }

        if (y < 0)
        {
            y = 0;
        }
        else if (y >= GameUtil.getScreenHeight())
        {
            y = GameUtil.getScreenHeight() - 1;
        }

        // ignore small drags of the primary pointer

        if (type == MotionEvent.ACTION_MOVE)
        {
            // Example with touchSlop 10: a press at (100,100) followed by a move to (105,108) is
            // dropped. A move to (112,100) is sent and becomes the new baseline. Pointers other
            // than 0 are always forwarded.
            if (lastTouchX != -1 && lastTouchY != -1 && pointerId == 0)
            {
                if (Math.abs(x - lastTouchX) < touchSlop
                        && Math.abs(y - lastTouchY) < touchSlop)
                {
                    return;
                }
                else
                {
                    lastTouchX = -1;
                    lastTouchY = -1;
                }
            }

            GluJNI.pointerDragged(x, y, pointerId);

            if (pointerId == 0)
            {
                lastTouchX = x;
                lastTouchY = y;
            }
        }
        else if (type == MotionEvent.ACTION_DOWN)
        {
            if (pointerId == 0)
            {
                lastTouchX = x;
                lastTouchY = y;
            }

            GluJNI.pointerPressed(x, y, pointerId);
            pointerCount++;
        }
        else if (type == MotionEvent.ACTION_UP)
        {
            if (pointerId == 0)
            {
                lastTouchX = -1;
                lastTouchY = -1;
            }

            GluJNI.pointerReleased(x, y, pointerId);
            pointerCount--;
        }

        // The clamp keeps the count in range when downs and ups arrive unpaired, for example a
        // release whose press was never seen.
        if (pointerCount > 2)
        {
            pointerCount = 2;
        }
        else if (pointerCount < 0)
        {
            pointerCount = 0;
        }

        touchActive = DeviceQuirks.isAriesDevice() && (pointerCount != 0);
    }

    @Override
    public void onAttachedToWindow()
    {
        GameLog.log("~~ onAttachedToWindow()");

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        GameLog.log("~~ onDetachedFromWindow()");

        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishTemporaryDetach()
    {
        GameLog.log("~~ onFinishTemporaryDetach()");

        super.onFinishTemporaryDetach();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // During shutdown, keys are consumed with no other handling.
        if (GameLet.instance.isShuttingDown())
        {
            return true;
        }

        // The overlay group gets the key first. onKeyUp calls handleKeyEvent here instead of
        // dispatchKey.
        if (GluCanvasOverlayGroup.instance != null
                && GluCanvasOverlayGroup.instance.dispatchKey(keyCode, event))
        {
            return true;
        }

        if (handleSoftKey(keyCode, true))
        {
            return true;
        }

        if (keyCode >= 0 && keyCode < keysDown.length)
        {
            // A key already down is consumed without being forwarded again.
            if (keysDown[keyCode])
            {
                return true;
            }

            keysDown[keyCode] = true;
        }

        // Returning false leaves volume keys to the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return false;
        }
        else
        {
            // Only d-pad up, digits, letters, Enter, Back and Menu reach native code. Other keys
            // return false and get default handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    || (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_MENU)
            {
                // Enter also triggers GameUtil.onEnterPressed before native code sees the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    GameUtil.onEnterPressed();
                }

                GluJNI.keyPressed(keyCode);

                return true;
            }

            return false;
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
        if (GameLet.instance.isShuttingDown())
        {
            return true;
        }

        if (GluCanvasOverlayGroup.instance != null
                && GluCanvasOverlayGroup.instance.handleKeyEvent(keyCode, event))
        {
            return true;
        }

        if (handleSoftKey(keyCode, false))
        {
            return true;
        }

        // The down mark is cleared even for keys that are not forwarded, so the next press counts
        // as new.
        if (keyCode >= 0 && keyCode < keysDown.length)
        {
            keysDown[keyCode] = false;
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return false;
        }
        else
        {
            // The key set matches onKeyDown, so native code gets a release for each key it was
            // sent a press for.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    || (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_MENU)
            {
                // A Menu release also sends a system event to native code, before the key release.
                if (keyCode == KeyEvent.KEYCODE_MENU)
                {
                    GluJNI.sendSystemEvent(8);
                }

                GluJNI.keyReleased(keyCode);
                return true;
            }

            return false;
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left,
            final int top, final int right, final int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        GameLog.log("~~ onLayout(" + changed + ", " + left + ", " + top + ", "
                + right + ",  " + bottom + ")");
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size is the screen size from GameUtil, whatever the measure specs say,
        // apart from the case below.
        int w = GameUtil.getScreenWidth();
        int h = GameUtil.getScreenHeight();

        // Before Froyo, the view measures as 1x1 while GluVideoView has a layout pending.
        if (GameLet.instance.sdkVersion < android.os.Build.VERSION_CODES.FROYO)
        {
            if (GluVideoView.instance != null
                    && GluVideoView.instance.layoutPending)
            {
                w = 1;
                h = 1;
            }
        }

        GameLog.log("Calling (in game view) setMeasuredDimension(" + w + ", "
                + h + ")");

        setMeasuredDimension(w, h);
    }

    @Override
    public void onStartTemporaryDetach()
    {
        GameLog.log("~~ onStartTemporaryDetach()");

        super.onStartTemporaryDetach();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if (GameLet.instance.isShuttingDown())
        {
            return true;
        }

        // While the web back overlay is shown, touches never reach the game; a press only hides
        // the overlay HUD.
        if (GluWebView.instance != null && GluWebView.instance.isBackOverlayVisible())
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                GameLet.instance.hideOverlayHud();
            }
        }
        else
        {
            final int action = event.getAction();
            // The bits above the low byte are the index of the pointer that went down or up; its id
            // is compared with pointer ids below. For example, 0x0105 gives the id of pointer 1
            // here and ACTION_POINTER_DOWN (5) below.
            final int pointerId = GameUtil.getPointerId(event, action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            final int maskedAction = action & MotionEvent.ACTION_MASK;

            // With touch input on, each pointer is forwarded on its own. Otherwise only the
            // primary coordinates are sent, always as pointer 0.
            if (GameLet.instance.useTouchInput)
            {
                switch (maskedAction)
                {
                case MotionEvent.ACTION_DOWN:
                    handlePointer(MotionEvent.ACTION_DOWN, (int) event.getX(),
                            (int) event.getY(), GameUtil.getPointerId(event, 0));
                    break;
                case MotionEvent.ACTION_UP:
                    handlePointer(MotionEvent.ACTION_UP, (int) event.getX(),
                            (int) event.getY(), GameUtil.getPointerId(event, 0));
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // Moves report every pointer. Pointer down and up report only the pointer
                    // whose id matches the one the action names.
                    final int pc = GameUtil.getPointerCount(event);

                    for (int i = 0; i < pc; i++)
                    {
                        final int pid = GameUtil.getPointerId(event, i);

                        if (pid < 4
                                && (pid == pointerId || maskedAction == MotionEvent.ACTION_MOVE))
                        {
                            if (maskedAction == MotionEvent.ACTION_MOVE)
                            {
                                handlePointer(MotionEvent.ACTION_MOVE,
                                        GameUtil.getPointerX(event, pid),
                                        GameUtil.getPointerY(event, pid), pid);
                            }
                            else if (maskedAction == MotionEvent.ACTION_POINTER_UP)
                            {
                                // Secondary pointer transitions are passed to handlePointer as
                                // plain up and down.
                                handlePointer(MotionEvent.ACTION_UP,
                                        GameUtil.getPointerX(event, pid),
                                        GameUtil.getPointerY(event, pid), pid);
                            }
                            else if (maskedAction == MotionEvent.ACTION_POINTER_DOWN)
                            {
                                handlePointer(
                                        MotionEvent.ACTION_DOWN,
                                        GameUtil.getPointerX(event, pid),
                                        GameUtil.getPointerY(event, pid), pid);
                            }
                        }
                    }
                    break;
                default:
                    break;

                }
            }
            else
            {
                // single pointer
                switch (maskedAction)
                {
                case MotionEvent.ACTION_DOWN:
                    handlePointer(MotionEvent.ACTION_DOWN, (int) event.getX(),
                            (int) event.getY(), 0);
                    break;
                case MotionEvent.ACTION_UP:
                    handlePointer(MotionEvent.ACTION_UP, (int) event.getX(),
                            (int) event.getY(), 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handlePointer(MotionEvent.ACTION_MOVE, (int) event.getX(),
                            (int) event.getY(), 0);
                    break;
                default:
                    break;
                }
            }
        }

        // Every touch is consumed, including during shutdown and while the overlay is shown.
        return true;
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event)
    {
        GameLog.log("trackball", event);

        return false;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus)
    {
        GameLog.log("~~ onWindowFocusChanged(" + hasWindowFocus + ")");

        if (hasWindowFocus)
        {
            // Gaining window focus resumes native code; losing focus does nothing here.
            GameLet.instance.resumeNative();
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onWindowVisibilityChanged(final int visibility)
    {
        GameLog.log("~~ onWindowVisibilityChanged(" + visibility + ")");

        // Resetting touch state here stops a stale pointer count from swallowing system keys after
        // the window comes back.
        touchActive = false;
        pointerCount = 0;
        GameUtil.clearBooleans(keysConsumed);

        super.onWindowVisibilityChanged(visibility);
    }
}
