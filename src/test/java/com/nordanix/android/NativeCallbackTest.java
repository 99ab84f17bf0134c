/*
 * Calls GluJNICallback's systemEvent, gnsEvent, facebookEvent and pushEvent with request codes as
 * native code would, then checks the state each call leaves on GameLet, the overlay group, the GNS
 * activity and store, and the Facebook and push singletons. Many requests post their work to the
 * main looper, so a case calls idle() before checking those effects, and a missing idle would see
 * the state from before the request. onButton and pressed give the modal dialog a static method it
 * can reach through reflection.
 */
package com.nordanix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Vector;

/**
 * Native callbacks as the engine makes them, on the main thread, against a running GameLet.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCallbackTest {
    private GameLet game;
    /**
     * Starts at -1 and is reset before each click so a case can see which button was pressed.
     */
    static int pressed = -1;

    /**
     * Public, static and taking Integer so that getMethod("onButton", Integer.class) finds it.
     */
    public static void onButton(Integer which) {
        pressed = which.intValue();
    }

    @Before
    public void setUp() {
        // Never destroyed: GameLet.onDestroy ends in System.exit.
        game = Robolectric.buildActivity(GameLet.class).create().start().resume().get();
    }

    private static void idle() {
        // Runs every main-looper task that is already due, including those the callbacks just
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GluWebView showGameView() {
        // Creation is posted, so GluWebView.instance exists only after idle.
        game.postCreateGameView();
        idle();
        return GluWebView.instance;
    }

    private static char[] chars(String s) {
        // gnsEvent and facebookEvent take their text as char arrays, while the other events take
        // bytes.
        return s.toCharArray();
    }

    @Test
    public void queuedDestroyAndNativeDestroyEndTheGame() {
        showGameView();
        // Event 2 queues a destroy and begins shutdown; event 1 marks native as destroyed and
        // finishes the activity.
        GluJNICallback.systemEvent(2, 0, null);
        assertTrue(game.destroyQueued && game.isShuttingDown());
        GluJNICallback.systemEvent(1, 0, null);
        assertTrue(game.nativeDestroyed);
        assertTrue(game.isFinishing());
    }

    @Test
    public void wakeLockFollowsResumeAndSuspend() {
        // Event 4 acquires the wake lock; event 3 releases it and clears the field, so the release
        // is checked through the shadow's latest lock.
        GluJNICallback.systemEvent(4, 0, null);
        assertTrue(game.wakeLock.isHeld());
        GluJNICallback.systemEvent(3, 0, null);
        assertNull(game.wakeLock);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void inputModeTimeAndResumeFlag() {
        // Event 5 stores its argument as the input mode.
        GluJNICallback.systemEvent(5, 2, null);
        assertEquals(2, InputController.handler.inputMode);
        long now = System.currentTimeMillis() / 1000;
        // Event 13 returns the current time in epoch seconds; two seconds allows for clock ticks
        // during the case.
        assertTrue(Math.abs(GluJNICallback.systemEvent(13, 0, null) - now) <= 2);
        // Event 14 sets resumeNeeded from its argument being nonzero.
        GluJNICallback.systemEvent(14, 1, null);
        assertTrue(game.resumeNeeded);
        GluJNICallback.systemEvent(14, 0, null);
        assertFalse(game.resumeNeeded);
    }

    @Test
    public void upsellAndPaidDemoGoToBrowserWithoutGameView() {
        ShadowActivity activity = shadowOf(game);
        // With no game view shown, event 11 opens the upsell page in a browser and the game stays;
        // event 10 opens the demo page and finishes.
        GluJNICallback.systemEvent(11, 0, null);
        Intent intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:18642/upsell.html", intent.getDataString());
        assertFalse(game.isFinishing());

        GluJNICallback.systemEvent(10, 0, null);
        assertEquals("http://localhost:18642/demo.html", activity.getNextStartedActivity().getDataString());
        assertTrue(game.isFinishing());
    }

    @Test
    public void paymentUrlIsKeptForMessageNine() {
        String url = "http://payments.example/buy?item=1";
        // A URL like this one is kept in pendingIapUrl and handled by message 9 rather than by
        // starting an activity.
        GluJNICallback.systemEvent(12, 0, url.getBytes());
        assertEquals(url, ChartControl.instance.pendingIapUrl);
        assertTrue(game.messageHandler.hasMessages(9));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void freeUrlLoadsInOverlayWithProgressStrip() {
        GluWebView web = showGameView();
        String url = "http://localhost:18642/news.html";
        // With the game view shown, a localhost URL loads in GluWebView inside overlay 4 and no
        // browser starts.
        GluJNICallback.systemEvent(12, 0, url.getBytes());
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertTrue(GluCanvasOverlayGroup.instance.isOverlayVisible(4));
        assertNull(shadowOf(game).getNextStartedActivity());

        // onPageStarted turns the progress strip on, a draw stamps lastFrameTime and sizes the
        // progress drawable, and onPageFinished turns the strip off.
        shadow.getWebViewClient().onPageStarted(web, url, (Bitmap) null);
        assertTrue(web.showProgress);
        web.onDraw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(web.lastFrameTime != 0);
        assertFalse(web.progressDrawable.getBounds().isEmpty());
        shadow.getWebViewClient().onPageFinished(web, url);
        assertFalse(web.showProgress);
    }

    @Test
    public void backWalksHistoryThenClosesOverlay() {
        GluWebView web = showGameView();
        GluJNICallback.systemEvent(12, 0, "http://localhost:18642/a.html".getBytes());
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory("http://localhost:18642/a.html");
        shadow.pushEntryToHistory("http://localhost:18642/b.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(GluCanvasOverlayGroup.instance.isOverlayVisible(4));

        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(GluCanvasOverlayGroup.instance.isOverlayVisible(4));
        assertEquals("app://close", web.getUrl());
    }

    @Test
    public void tapOnGameHidesOverlay() {
        showGameView();
        GluJNICallback.systemEvent(12, 0, "http://localhost:18642/a.html".getBytes());
        // The renderer sets this on its first surface, which Robolectric never creates.
        game.nativeReady = true;
        // Once nativeReady is set, any touch on the game view hides the overlay.
        game.gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(GluCanvasOverlayGroup.instance.isOverlayVisible(4));
    }

    private AlertDialog showModal(String second) {
        game.dialogTitle = "Title";
        game.dialogMessage = "Text";
        game.dialogButtonText = "OK";
        game.dialogNegativeText = second;
        game.lastTimestamp = 0;
        // The dialog is built in a posted task, so it shows only after idle.
        game.postShowDialog();
        idle();
        assertTrue(game.modalDialog.isShowing());
        return game.modalDialog;
    }

    @Test
    public void modalDialogButtonsGoToCallbackOrClose() throws Exception {
        AlertDialog one = showModal(null);
        assertEquals("Text", shadowOf(one).getMessage());
        // With no negative text the positive button is hidden and the single button is the neutral
        // one; with no callback set, clicking it closes the dialog.
        assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        one.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(one.isShowing());

        // Set through reflection, so positive-button clicks from now on call onButton with the
        // button code.
        game.dialogCallback = NativeCallbackTest.class.getMethod("onButton", Integer.class);
        AlertDialog two = showModal("No");
        assertEquals("No", two.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        pressed = -1;
        two.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(AlertDialog.BUTTON_POSITIVE, pressed);

        AlertDialog three = showModal(null);
        // Message 15 dismisses the open dialog.
        game.messageHandler.sendEmptyMessage(15);
        idle();
        assertFalse(three.isShowing());
    }

    @Test
    public void gnsCallsQueueUntilActivityReplaysThem() {
        // While no GNS activity exists, calls are queued and return 0, and request 1 launches
        // GlobalNavActivity with code 103.
        assertEquals(0, GluJNICallback.gnsEvent(9, 0, null, chars("music")));
        assertEquals(0, GluJNICallback.gnsEvent(1, 0, null, null));
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        assertEquals(GlobalNavActivity.class.getName(), started.intent.getComponent().getClassName());
        GluJNICallback.gnsEvent(6, 0, "News".getBytes(), null);

        // Creating the activity replays the queued calls in order and empties the queue, so
        // "music" lands at index 0 and request 6's text becomes the dialog title.
        Robolectric.buildActivity(GlobalNavActivity.class).create();
        assertEquals(0, GlobalNavActivity.pendingCalls.size());
        assertEquals("music", GnsStore.instance.names.elementAt(0));
        idle();
        assertTrue(GluDialog.gameUtilDialog.isShowing());
        assertEquals("News", shadowOf(GluDialog.gameUtilDialog).getTitle().toString());
    }

    @Test
    public void gnsRequestsDriveDialogAndStoreThenCloseActivity() {
        ActivityController<GlobalNavActivity> gns = Robolectric.buildActivity(GlobalNavActivity.class).create();
        GluDialog dialog = GluDialog.gameUtilDialog;
        GluJNICallback.gnsEvent(1, 0, null, null);
        idle();
        // Request 8 reports 1 while the dialog is showing.
        assertEquals(1, GluJNICallback.gnsEvent(8, 0, null, null));
        GluJNICallback.gnsEvent(5, 0, null, chars("Hello"));
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        GluJNICallback.gnsEvent(4, 3, null, null);
        // After request 4 with 3 the message reads "0", and request 3 with five digits then shows
        // only the first three.
        assertEquals("0", shadowOf(dialog).getMessage().toString());
        GluJNICallback.gnsEvent(3, 0, "12345".getBytes(), null);
        assertEquals("123", shadowOf(dialog).getMessage().toString());

        // Request 10 stores its integer argument as text under the name and returns the new index;
        // 13 replaces that value, 14 clears it to null, and 12 stores "1" for argument 1.
        int id = GluJNICallback.gnsEvent(10, 7, null, chars("volume"));
        Vector values = GnsStore.instance.values;
        assertEquals("7", values.elementAt(id));
        GluJNICallback.gnsEvent(13, id, null, chars("9"));
        assertEquals("9", values.elementAt(id));
        GluJNICallback.gnsEvent(14, id, null, null);
        assertNull(values.elementAt(id));
        assertEquals("1", values.elementAt(GluJNICallback.gnsEvent(12, 1, null, chars("sound"))));

        // Request 2 closes the dialog and finishes the activity.
        GluJNICallback.gnsEvent(2, 0, null, null);
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(gns.get().isFinishing());
        // A call queued after finishing is dropped when the activity is destroyed, which leaves
        // the queue empty and instance null.
        GlobalNavActivity.queueCall(5, 0, null, chars("late"));
        gns.pause().stop().destroy();
        assertNull(GlobalNavActivity.instance);
        assertEquals(0, GlobalNavActivity.pendingCalls.size());
    }

    /** The last answer the bridge sent native code, from its log line. */
    private static String lastFacebookAnswer() {
        String answer = null;
        // Keeps the last matching entry among all logs tagged "Game", or returns null if none
        // match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            if (item.msg.startsWith("Facebook request ")) {
                answer = item.msg;
            }
        }
        return answer;
    }

    @Test
    public void facebookRequestsReachBridgeAndHelper() {
        // Each text waits in pendingFacebookText until its message runs, so the next request
        // waits too.
        GluJNICallback.facebookEvent(4, 0, null, chars("ann"));
        idle();
        GluJNICallback.facebookEvent(3, 0, null, chars("friends"));
        idle();
        // Request 4 set the recipient and request 3 set the friend query.
        assertEquals("ann", FacebookBridge.instance.recipient);
        assertEquals("friends", FacebookBridge.instance.friendQuery);
        // Closing a name that is not the open request's recipient takes no effect.
        GluJNICallback.facebookEvent(5, 0, null, chars("bob"));
        idle();
        assertEquals("ann", FacebookBridge.instance.recipient);
        // The refused close is answered with 0; closing the real recipient is answered with 1.
        assertEquals("Facebook request 5 answered 0", lastFacebookAnswer());
        GluJNICallback.facebookEvent(5, 0, null, chars("ann"));
        idle();
        assertNull(FacebookBridge.instance.recipient);
        assertEquals("Facebook request 5 answered 1", lastFacebookAnswer());
        // Request 7 reaches the helper at once, without an idle.
        GluJNICallback.facebookEvent(7, 0, null, chars("hello"));
        assertEquals("hello", FacebookHelper.instance.lastMessage);
    }

    @Test
    public void pushRequestsAnswerFromPushState() {
        // Request 1 returns the label as NUL-terminated bytes.
        byte[] label = GluJNICallback.pushEvent(1, 0, null);
        assertEquals("Notifications", new String(label, 0, label.length - 1));
        assertEquals(0, label[label.length - 1]);
        assertNull(GluJNICallback.pushEvent(4, 0, null));
        byte[] payload = { 1, 2 };
        PushManager.instance.pending.addElement(payload);
        // With nothing pending, request 4 returns null; once a two-byte payload is pending it
        // returns {1}.
        assertArrayEquals(new byte[] { 1 }, GluJNICallback.pushEvent(4, 0, null));
        // Request 6 returns the pending payload itself, and after request 7 it returns null.
        assertSame(payload, GluJNICallback.pushEvent(6, 0, null));
        GluJNICallback.pushEvent(7, 0, null);
        assertNull(GluJNICallback.pushEvent(6, 0, null));
        // Request 3 posts the bridge's initialisation, so it completes only after idle.
        GluJNICallback.pushEvent(3, 0, null);
        idle();
        assertTrue(PushBridge.instance.initialized);
    }

    @Test
    public void activityResultsOtherThan101To103GoToAudioControl() {
        final Vector codes = new Vector();
        // Replaced so the case can record which request codes reach AudioControl.
        AudioControl.instance.activityResultHandler = new AudioControl.ResultHandler() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                codes.addElement(Integer.valueOf(requestCode));
            }
        };
        int[] sent = { 101, 102, 103, 104, 7 };
        for (int i = 0; i < sent.length; i++) {
            game.onActivityResult(sent[i], Activity.RESULT_OK, null);
        }
        // GameLet handles 101 to 103 itself, and only 104 and 7 are passed on, in the order they
        // were sent.
        assertEquals("[104, 7]", codes.toString());
    }
}
