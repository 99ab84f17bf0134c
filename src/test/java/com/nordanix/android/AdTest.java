/*
 * Robolectric tests of AdManager through the two paths that drive it. On the download screen it is
 * driven by ResFileDownloadView.setState and AdManager.sendStateMessage; during the game, by
 * GluJNICallback.adEvent requests as native code sends them. setUp brings GameLet to the visible
 * state and lets the splash's delayed message run, and startGame then builds the game view and its
 * overlay group. Each request is followed by 100 ms of main-looper time, so posted UI changes land
 * before the asserts. A counting touch listener on the game view shows which touches reach the
 * game.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ads on the download screen and over the game, driven as the download view and the engine drive them. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    private GameLet game;
    private AdManager ads;
    private GluCanvasOverlayGroup group;
    /**
     * An array so the anonymous listener can change it; index 0 counts the touches the game view
     * saw.
     */
    private final int[] gameTouches = new int[1];

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameLet.class).create().start().resume().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash posts message 13
        ads = AdManager.instance;
    }

    @After
    public void tearDown() {
        // Stops any download GameLet started, so it does not run on into the next test.
        if (FileResolver.instance != null) {
            FileResolver.instance.stopDownload();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int ad(int request, int arg1) {
        // Keeps adEvent's direct answer, then runs the looper so anything the request posted is
        // applied before the caller asserts.
        int r = GluJNICallback.adEvent(request, arg1, null);
        idle();
        return r;
    }

    private void startGame() {
        game.createGameView();
        game.nativeReady = true; // the renderer sets it on the first frame
        group = GluCanvasOverlayGroup.instance;
        game.gameView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                gameTouches[0]++;
                return false;
            }
        });
        idle();
    }

    private OverlayEntry overlay(int id) {
        // Overlays are read by position in the group. 0 matches the banner's bounds, 2 matches the
        // centred large ad, and a tap on 3 closes the fullscreen ad.
        return (OverlayEntry) group.overlays.elementAt(id);
    }

    private void assertShown(boolean... shown) {
        for (int i = 0; i < shown.length; i++) {
            assertEquals("overlay " + i, shown[i], overlay(i).visible);
        }
    }

    private boolean touch(int action, int x, int y) {
        // Goes through the game view's parent, so the touch is routed across the ad views and the
        // game view as a real one would be; the result says whether any of them took it.
        return game.gameViewParent.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    @Test
    public void downloadScreenShowsTheAdOfEachState() {
        ResFileDownloadView view = game.resFileDownloadView;
        View parent = (View) view.getParent();
        view.setState(2); // a download state asks for fullscreen
        idle();
        assertEquals(7, ads.adState);
        assertEquals(View.VISIBLE, ads.adviewLarge.getVisibility());
        assertEquals(View.GONE, ads.adviewSmall.getVisibility());
        // scaled(250) is the large ad's height: the download view gives up exactly that much, and
        // adOffset records it.
        assertEquals(GameUtil.scaled(250), ads.adOffset);
        assertEquals(parent.getHeight() - GameUtil.scaled(250), view.getHeight());

        // State 3 swaps to the small ad, and the view then gives up only scaled(50).
        ads.sendStateMessage(3);
        idle();
        assertEquals(View.GONE, ads.adviewLarge.getVisibility());
        assertEquals(View.VISIBLE, ads.adviewSmall.getVisibility());
        assertEquals(parent.getHeight() - GameUtil.scaled(50), view.getHeight());

        ads.sendStateMessage(0);
        idle();
        assertEquals(View.VISIBLE, ads.adviewLarge.getVisibility());
        assertEquals(View.VISIBLE, ads.adviewSmall.getVisibility());
        assertEquals(0, ads.adOffset);

        view.setState(0); // the menu hides them
        idle();
        assertEquals(1, ads.adState);
        assertEquals(View.GONE, ads.adviewLarge.getVisibility());
        assertEquals(View.GONE, ads.adviewSmall.getVisibility());
        // setState(0) restores the parent's full height, so the earlier offset is undone rather
        // than left behind.
        assertEquals(parent.getHeight(), view.getHeight());
    }

    @Test
    public void fallbackTimerReshowsTheLargeAdBeforeTheGame() {
        // update subtracts elapsed ms from the fallback timer, and 24999 leaving 1 shows that
        // state 7 started it at 25000.
        ads.sendStateMessage(7);
        idle();
        ads.update(24999);
        idle();
        assertEquals(1, ads.fallbackTimer);
        ads.update(1); // hide, then fullscreen again, which restarts the timer
        idle();
        assertEquals(7, ads.adState);
        // 25000 again, not 0 or less, so the timer restarted with the new fullscreen state.
        assertEquals(25000, ads.fallbackTimer);
        assertEquals(View.VISIBLE, ads.adviewLarge.getVisibility());
    }

    @Test
    public void bannerShowsSizedPlacedAndReloads() {
        startGame();
        // Request 18 with 3 puts the ads in state 3, which request 6 reads back, and only overlay
        // 0 is then shown.
        ad(18, 3);
        assertEquals(3, ad(6, 0));
        assertShown(true, false, false, false);
        // Requests 16 and 3 give the banner's width and height in pixels: scaled(320) by
        // scaled(50).
        assertEquals(GameUtil.scaled(320), ad(16, 0));
        assertEquals(GameUtil.scaled(50), ad(3, 0));
        // x goes in the upper 16 bits and y in the lower: (10 << 16) | 20 is 655380, which puts
        // the banner's top-left at (10, 20) in both the overlay bounds and the laid-out ad view.
        ad(12, (10 << 16) | 20);
        assertEquals(new Rect(10, 20, 10 + GameUtil.scaled(320), 20 + GameUtil.scaled(50)), overlay(0).bounds);
        assertEquals(new Rect(10, 20, 10 + GameUtil.scaled(320), 20 + GameUtil.scaled(50)),
                new Rect(ads.gameAdviewSmall.getLeft(), ads.gameAdviewSmall.getTop(),
                        ads.gameAdviewSmall.getRight(), ads.gameAdviewSmall.getBottom()));

        // Request 8 moves time on by its argument in ms; after 29999 the banner timer has 1 left,
        // so it started at 30000.
        assertEquals(1, ad(8, 29999));
        assertEquals(1, ads.bannerTimer);
        shadowOf(ads.gameAdviewSmall).clearWasInvalidated();
        // The last 1 ms runs the timer out: it restarts at 30000 and the banner view is
        // invalidated, which is how the test sees the reload.
        ad(8, 1);
        assertEquals(30000, ads.bannerTimer);
        assertTrue(shadowOf(ads.gameAdviewSmall).wasInvalidated());

        // a touch on the banner goes to the ad view, in its own coordinates; one beside it to the game
        final float[] at = new float[2];
        ads.gameAdviewSmall.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                at[0] = e.getX();
                at[1] = e.getY();
                return false;
            }
        });
        // (15, 25) lies inside the banner at (10, 20), so the ad view gets it at (5, 5) in its own
        // coordinates and the game listener sees nothing.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 15, 25));
        assertEquals(0, gameTouches[0]);
        assertEquals(5f, at[0], 0f);
        assertEquals(5f, at[1], 0f);
        touch(MotionEvent.ACTION_UP, 15, 25);
        // This point is below the banner, so the game's listener counts it.
        touch(MotionEvent.ACTION_DOWN, 15, 200);
        assertEquals(1, gameTouches[0]);
    }

    @Test
    public void fullscreenTakesTouchesAndKeysUntilClosed() {
        startGame();
        // Request 4 shows the fullscreen set: overlays 1 to 3 become visible and the banner
        // overlay is hidden.
        ad(4, 0);
        assertShown(false, true, true, true);
        assertEquals(1, ad(13, 0));
        assertEquals(0, ad(11, 0));
        int w = GameUtil.scaled(320);
        int h = GameUtil.scaled(250);
        // The large ad is centred with half the spare room on each side; a 480-wide screen with w
        // 320 gives left (480 - 320) >> 1, which is 80.
        int left = (GameUtil.getScreenWidth() - w) >> 1;
        int top = (GameUtil.getScreenHeight() - h) >> 1;
        assertEquals(new Rect(left, top, left + w, top + h), overlay(2).bounds);

        shadowOf(ads.gameAdviewLarge).clearWasInvalidated();
        // An advance of exactly 45000 ms runs the fullscreen timer out; it restarts at 45000 and
        // the large ad view is invalidated.
        ad(8, 45000);
        assertEquals(45000, ads.fullscreenTimer);
        assertTrue(shadowOf(ads.gameAdviewLarge).wasInvalidated());

        tap(5, 5); // the backdrop swallows it
        assertEquals(0, gameTouches[0]);
        Rect close = overlay(3).bounds;
        tap(close.centerX(), close.centerY());
        assertEquals(1, ads.adState);
        assertShown(false, false, false, false);
        // Once the ad is closed the same spot reaches the game, and the tap's down and up bring
        // the count to 2.
        tap(5, 5);
        assertEquals(2, gameTouches[0]);

        ad(4, 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the fullscreen ad is up, the game view claims Back but does not mark it in
        // keysDown, and the key's up closes the ad.
        assertTrue(game.gameView.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(game.gameView.keysDown[KeyEvent.KEYCODE_BACK]);
        game.gameView.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals(1, ads.adState);
        assertShown(false, false, false, false);
        game.gameView.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(game.gameView.keysDown[KeyEvent.KEYCODE_BACK]); // the game has Back again
    }

    @Test
    public void lockDropsChangesAndAppliesTheQueuedState() {
        startGame();
        int before = ads.adState;
        // Request 2 locks for 1000 ms. During the lock, the state from request 7 is held and the
        // one from request 18 is lost, and after 999 ms the state is unchanged.
        ad(2, 1000);
        ad(7, 3);
        ad(18, 7);
        ad(8, 999);
        assertEquals(before, ads.adState);
        assertShown(false, false, false, false);
        // The last 1 ms ends the lock, and the held state 3 is applied, which shows the banner.
        ad(8, 1);
        assertEquals(3, ads.adState);
        assertShown(true, false, false, false);

        ad(2, 10); // nothing queued: state 0 is applied
        ad(8, 10);
        assertEquals(0, ads.adState);

        ad(17, 0); // default cooldown 7000 ms
        // Request 9 answers 0 during the cooldown and 1 once 7000 ms have passed.
        assertEquals(0, ad(9, 0));
        ad(8, 7000);
        assertEquals(1, ad(9, 0));
    }

    @Test
    public void request19SwitchesAdsOffAndHidesThem() {
        startGame();
        ad(18, 3);
        GluJNICallback.adEvent(18, 7, null); // still queued when the switch comes
        // Request 19 with 0 clears the static enabled flag, drops the state to 1 and hides every
        // overlay, including the state 7 still queued.
        ad(19, 0);
        assertFalse(AdManager.enabled);
        assertEquals(1, ads.adState);
        assertShown(false, false, false, false);
        // While ads are off, request 15 reads 1 and the banner height from request 3 reads 0.
        assertEquals(1, ad(15, 0));
        assertEquals(0, ad(3, 0));
        // Neither a later state request nor request 19 with 1 turns ads back on here; the state
        // stays 1.
        ad(18, 7);
        ad(19, 1);
        assertEquals(1, ads.adState);
        assertFalse(AdManager.enabled);
    }
}
