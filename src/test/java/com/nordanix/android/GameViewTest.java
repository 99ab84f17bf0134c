/*
 * Robolectric tests of GluView, GameRenderer and GameLet as the game view comes up and runs.
 * createGameView starts GameLet to visible with focus, builds the view and swaps in StubEglFactory
 * before any surface exists. fireSurface then feeds the fake holder's callbacks, and awaitFrame
 * polls under the renderer's pauseLock until a frame has run. The touch and key tests call the
 * view's handlers directly and read private GluView fields by reflection. After each test the view
 * is detached to end its GL thread.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The game view as the program brings it up: GameLet started, message 1's createGameView, the EGL
 * stand-in handed in, the surface callbacks fired. Native calls go to the stand-in library, so the
 * tests check what they leave on the Java side.
 */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest
{
    private ActivityController<GameLet> controller;
    private GluView view;

    /** GameLet started and its game view created, with no surface yet. */
    private GameLet createGameView()
    {
        controller = Robolectric.buildActivity(GameLet.class).create().start().resume().visible()
                .windowFocusChanged(true);
        GameLet.instance.createGameView();
        view = GluView.instance;
        // Set while there is still no surface, so it is in place before any surface callback runs.
        view.eglHelperFactory = new StubEglFactory();
        return GameLet.instance;
    }

    private void fireSurface()
    {
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (final SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            // Every callback the holder has gets created and then changed, with RGB_565 and the
            // screen's size, in the order a real surface reports them.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, GameUtil.getScreenWidth(),
                    GameUtil.getScreenHeight());
        }
    }

    /** Waits until the GL thread's renderer has drawn a frame and cleared any pending event 9. */
    private static void awaitFrame() throws InterruptedException
    {
        final GameRenderer renderer = GameRenderer.instance;
        // Polls up to 500 times 10 ms, about 5 s, and reads both flags under pauseLock so they are
        // seen together as the GL thread left them.
        for (int i = 0; i < 500; ++i)
        {
            synchronized (renderer.pauseLock)
            {
                if (renderer.rendererStarted && !renderer.pauseEventPending)
                {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("no frame drawn");
    }

    private GameLet startGameView() throws InterruptedException
    {
        final GameLet game = createGameView();
        fireSurface();
        awaitFrame();
        return game;
    }

    @After
    public void endGlThread()
    {
        // view is null when a test failed before createGameView; otherwise detaching ends the GL
        // thread so it does not run on into the next test.
        if (view != null)
        {
            view.onDetachedFromWindow();
        }
    }

    @Test
    public void firstFrameStartsNativeAndSendsThePendingPause() throws Exception
    {
        final GameLet game = createGameView();
        // Before the first frame GameLet reports itself as shutting down, and that frame turns
        // both flags around.
        assertFalse(game.nativeReady);
        assertTrue(game.isShuttingDown());

        // What GameLet.onPause records when the renderer has not started.
        GameRenderer.instance.pauseEventPending = true;
        fireSurface();
        awaitFrame();

        assertTrue(game.nativeReady);
        assertFalse(game.isShuttingDown());
        assertTrue(GameRenderer.instance.rendererStarted);
        // The first frame sent the pending pause event and cleared the flag.
        assertFalse(GameRenderer.instance.pauseEventPending);
    }

    private void touch(final int action, final int x, final int y)
    {
        final long now = SystemClock.uptimeMillis();
        // The view claims every touch, even one it drops.
        assertTrue(view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    private int field(final String name) throws Exception
    {
        final Field f = GluView.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads a private int of the view by name; a renamed field fails with NoSuchFieldException
        // rather than giving a wrong value.
        return f.getInt(view);
    }

    @Test
    public void touchesAreClampedAndSmallDragsOfPointerZeroDropped() throws Exception
    {
        startGameView();
        final int w = GameUtil.getScreenWidth();
        final int h = GameUtil.getScreenHeight();
        // The slop is 10 scaled to the device, and a move must pass it on at least one axis to
        // count.
        final int slop = GameUtil.scaleToDevice(10);

        // Points off the screen are clamped into 0 to width - 1 and 0 to height - 1, so x -5 gives
        // 0 and y h + 40 gives h - 1.
        touch(MotionEvent.ACTION_DOWN, -5, h + 40);
        assertEquals(0, field("lastTouchX"));
        assertEquals(h - 1, field("lastTouchY"));
        assertEquals(1, field("pointerCount"));

        // Under the slop on both axes: dropped, the anchor stays.
        touch(MotionEvent.ACTION_MOVE, slop - 1, h - slop);
        // Both distances are slop - 1: x moves from 0 to slop - 1, and y moves from h - 1 to h -
        // slop.
        assertEquals(0, field("lastTouchX"));
        assertEquals(h - 1, field("lastTouchY"));

        // Past the slop on one axis: forwarded, the anchor moves there (clamped).
        touch(MotionEvent.ACTION_MOVE, w + 3, h - slop);
        // x w + 3 clamps to w - 1; the y distance is still slop - 1, but the x distance alone is
        // enough to forward the point.
        assertEquals(w - 1, field("lastTouchX"));
        assertEquals(h - slop, field("lastTouchY"));

        touch(MotionEvent.ACTION_UP, 10, 10);
        // The up clears the anchor to -1 whatever point it carries.
        assertEquals(-1, field("lastTouchX"));
        assertEquals(0, field("pointerCount"));

        // A second up does not take the count below 0.
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, field("pointerCount"));
    }

    /** A touch of the fingers with these ids (at x 10, 20, 30 by id); the action's finger at index. */
    private void fingers(final int action, final int index, final int... ids)
    {
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; ++i)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Id 0 sits at x 10, id 1 at 20 and id 2 at 30, whatever their index.
            coords[i].x = 10 * (ids[i] + 1);
            coords[i].y = 20;
        }
        final long now = SystemClock.uptimeMillis();
        // The index of the finger the action is about goes into the action's pointer-index bits.
        assertTrue(view.onTouchEvent(MotionEvent.obtain(now, now,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0)));
    }

    @Test
    public void everyLiftedFingerOfThreeIsReleased() throws Exception
    {
        startGameView();
        // The count is kept within 0..2: three fingers count 2, and two releases take it to 0.
        // The middle finger lifted, then the right one (both at index 1 when lifted).
        fingers(MotionEvent.ACTION_DOWN, 0, 0);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2);
        assertEquals(2, field("pointerCount"));
        // POINTER_UP at index 1 of ids 0, 1, 2 lifts id 1, and the next one at index 1 of ids 0, 2
        // lifts id 2; lastTouchX then holds finger 0's x of 10.
        fingers(MotionEvent.ACTION_POINTER_UP, 1, 0, 1, 2);
        fingers(MotionEvent.ACTION_POINTER_UP, 1, 0, 2);
        assertEquals(0, field("pointerCount"));
        assertEquals(10, field("lastTouchX"));
        fingers(MotionEvent.ACTION_UP, 0, 0);

        // The left finger lifted, then the middle one (both at index 0 when lifted).
        fingers(MotionEvent.ACTION_DOWN, 0, 0);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2);
        // Lifting id 0 leaves lastTouchX at -1, unlike lifting a later finger as above.
        fingers(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2);
        assertEquals(-1, field("lastTouchX"));
        fingers(MotionEvent.ACTION_POINTER_UP, 0, 1, 2);
        assertEquals(0, field("pointerCount"));
        fingers(MotionEvent.ACTION_UP, 0, 2);
    }

    @Test
    public void keysReachNativeOncePerPressAndVolumeKeysStaySystemKeys() throws Exception
    {
        startGameView();
        final KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, a));
        assertTrue(view.keysDown[KeyEvent.KEYCODE_A]);
        // A repeated down is claimed and not sent again; the up clears the held flag.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, a));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(view.keysDown[KeyEvent.KEYCODE_A]);
        // Enter is claimed on both its down and its up as well.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));

        // Volume keys are not claimed (false), so the system still handles them.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void shuttingDownSwallowsInput() throws Exception
    {
        final GameLet game = startGameView();
        // After queueDestroy the view still claims keys and touches but records nothing: no held
        // key, no anchor and a count of 0.
        game.queueDestroy();

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(view.keysDown[KeyEvent.KEYCODE_A]);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        assertEquals(-1, field("lastTouchX"));
        assertEquals(0, field("pointerCount"));
    }

    @Test
    public void pauseStopsFramesAndFocusResumesThem() throws Exception
    {
        final GameLet game = startGameView();

        // Losing focus and then onPause marks native as paused.
        controller.windowFocusChanged(false).pause();
        assertTrue(game.nativePaused);

        // A frame would clear this; none is drawn while paused.
        GameRenderer.instance.pauseEventPending = true;
        Thread.sleep(200);
        assertTrue(GameRenderer.instance.pauseEventPending);

        // onResume alone leaves native paused; regained focus resumes it and the GL thread.
        controller.resume();
        assertTrue(game.nativePaused);
        controller.windowFocusChanged(true);
        assertFalse(game.nativePaused);
        // A frame then runs and clears the flag set while paused.
        awaitFrame();
    }

    @Test
    public void destroyEndsNativeAndClearsTheSingletons() throws Exception
    {
        final GameLet game = startGameView();
        final SecurityManager previous = System.getSecurityManager();
        // This manager allows everything except System.exit, which it turns into a
        // SecurityException, so the exit in onDestroy ends the call without ending the test JVM.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(final Permission perm)
            {
            }

            @Override
            public void checkExit(final int status)
            {
                throw new SecurityException("exit " + status);
            }
        });
        try
        {
            controller.pause().stop().destroy();
            fail("onDestroy did not reach System.exit");
        }
        catch (final RuntimeException e)
        {
            Throwable cause = e;
            // Walks the cause chain, since the controller may wrap the exception thrown from
            // onDestroy.
            while (!(cause instanceof SecurityException) && cause.getCause() != null)
            {
                cause = cause.getCause();
            }
            // 0 is the exit status that onDestroy passes.
            assertEquals("exit 0", cause.getMessage());
        }
        finally
        {
            // Restored in finally, so later tests run under the previous manager even when an
            // assert fails.
            System.setSecurityManager(previous);
        }

        assertTrue(game.destroying);
        assertTrue(game.isShuttingDown());
        assertNull(GameLet.instance);
        assertNull(GameRenderer.instance);
        assertNull(GluView.instance);
    }
}
