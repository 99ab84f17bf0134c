/*
 * Reads the file server's port from Glu-Res-File-URL in src/main/assets/app.properties, so the
 * program's own settings reach the local server. It then frames until the game view exists,
 * serving the data and music files once the download screen appears, with names and sizes taken
 * from GameLet's static fields. Next it hands the surface to the game view's callbacks and waits
 * until the renderer has started and the native side is ready, then runs ten more frames. A
 * ten-minute wall-clock deadline bounds both waiting loops.
 */
package com.nordanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileInputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start under Robolectric, its Android host here; not a test (surefire's default
 * names leave it out). It does the host's part only: the file server stand-in on the port the
 * settings name, the billing stand-in for the Market bind intent, GameLet created, started,
 * resumed, visible and focused; then, frame by frame as the display would, it draws the screen and
 * runs the main looper, taps what a user would (phone memory), prints each new screen's text, and
 * stops once the game view is up and the renderer has drawn frames. GameLet is never destroyed:
 * onDestroy ends the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+land") // GameLet's manifest asks for landscape
public class Start {

    /**
     * About 60 frames a second. The value is used both as the looper time per frame and as the
     * real sleep between frames.
     */
    private static final int FRAME_MS = 16;

    /**
     * Starts empty, so a first screen with any text or description is printed.
     */
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/app.properties")) {
            settings.load(in);
        }
        // Only the port of the configured URL is taken from the settings.
        FileServerStub server = new FileServerStub(new URL(settings.getProperty("Glu-Res-File-URL")).getPort());
        server.start();

        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"),
                new com.billing.UnpaidBillingService());

        GameLet game = Robolectric.buildActivity(GameLet.class).create().start().resume().visible()
                .windowFocusChanged(true).get();

        boolean served = false;
        long deadline = System.currentTimeMillis() + 10 * 60 * 1000L;
        while (System.currentTimeMillis() < deadline) {
            frame(game);
            ResFileDownloadView view = game.resFileDownloadView;
            // The served flag makes the files registered once, on the first frame that has a
            // download screen.
            if (!served && view != null) {
                // The resource file and the music chosen for this screen, at their real sizes.
                server.serve(GameLet.dataFileName, GameLet.dataFileSize);
                // specialFileNames may be null; when it is set, specialFileSizes is read at the
                // same indexes, so it must be at least as long.
                for (int i = 0; GameLet.specialFileNames != null && i < GameLet.specialFileNames.length; i++) {
                    server.serve(GameLet.specialFileNames[i], GameLet.specialFileSizes[i]);
                }
                served = true;
            }
            if (game.gameView != null) {
                break;
            }
            // Option 0 is tapped while the screen is in state 1; tapOption does nothing if the
            // option is not shown.
            if (view != null && view.state == 1) {
                tapOption(view, 0); // phone memory
            }
            Thread.sleep(FRAME_MS);
        }

        // The display hands the game view its surface; the EGL stand-in stands in for the device's EGL.
        GluView gluView = game.gameView;
        // The factory is set before the surface callbacks run, so they use it.
        gluView.eglHelperFactory = new StubEglFactory();
        SurfaceHolder holder = gluView.getHolder();
        // Each registered callback gets surfaceCreated and then surfaceChanged with RGB_565 and
        // the screen's size, in the order a real surface would.
        for (SurfaceHolder.Callback callback : shadowOf(gluView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGB_565, GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
        }
        // Waits until a renderer instance exists, has started and native reports ready, or until
        // the deadline passes.
        while (System.currentTimeMillis() < deadline
                && (GameRenderer.instance == null || !GameRenderer.instance.rendererStarted || !game.nativeReady)) {
            frame(game);
            Thread.sleep(FRAME_MS);
        }
        // Ten more frames let the renderer draw before the state is printed.
        for (int i = 0; i < 10; i++) {
            frame(game);
            Thread.sleep(FRAME_MS);
        }
        System.out.println("== game view up: native ready " + game.nativeReady + ", renderer started "
                + GameRenderer.instance.rendererStarted);
        server.stop();
    }

    /** Draws the content view as the display would, prints it when it changed, and runs one frame of the main looper. */
    private void frame(GameLet game) {
        View content = game.getWindow().getDecorView();
        // Draws only once the decor view has a non-zero size, that is, after layout.
        if (content.getWidth() > 0 && content.getHeight() > 0) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888));
            content.draw(canvas);
            // The screen text is the canvas description plus every drawn string, so a change in
            // either prints the screen anew.
            StringBuilder screen = new StringBuilder(shadowOf(canvas).getDescription());
            for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
                screen.append('\n').append(shadowOf(canvas).getDrawnTextEvent(i).text);
            }
            if (!screen.toString().equals(lastScreen)) {
                lastScreen = screen.toString();
                System.out.println("== screen at " + SystemClock.uptimeMillis() + " ms:\n" + screen);
            }
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Looper time moves by FRAME_MS per call, matching the real sleep in the loops.
        looper.idleFor(Duration.ofMillis(FRAME_MS));
    }

    /** Taps the download screen's option with the given id, if it shows. */
    private void tapOption(ResFileDownloadView view, int id) {
        for (Object item : view.items) {
            if (item instanceof OptionWidget && ((OptionWidget) item).getResult() == id) {
                OptionWidget option = (OptionWidget) item;
                // Taps the option's centre, with the up event 50 ms after the down.
                // dispatchTouchEvent takes the view's normal dispatch path.
                int x = option.x + option.width / 2;
                int y = option.y + option.height / 2;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                System.out.println("== tapped option " + id);
                return;
            }
        }
    }
}
