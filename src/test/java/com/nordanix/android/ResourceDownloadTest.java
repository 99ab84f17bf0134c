/*
 * Drives the resource download screen through its states against a local FileServerStub serving
 * lotr.big and two music files at small sizes. The tests check the state reached, the effect of
 * option taps and the bytes left on disk. setUp overwrites DownloadConfig's static size and name
 * tables, and tearDown restores them, because every test in the process shares them. The screen
 * runs on the main looper, which frame advances, while the transfer thread runs in real time;
 * runTo therefore mixes looper time with real sleeps. Files written before showScreen decide which
 * state the screen opens in.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The download screen driven as the program drives it, against FileServerStub. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {

    /**
     * Small sizes keep transfers fast; for each byte i the server sends i % 251, which write with
     * fill -1 and assertResourceFile reproduce.
     */
    private static final int SIZE = 1000;
    private static final String[] MUSIC = { "m_a.mp3", "m_b.mp3" };
    private static final int[] MUSIC_SIZES = { 300, 200 };

    /**
     * The copies are taken when the test object is built, before setUp runs. Clone is shallow, but
     * setUp only replaces whole entries with Arrays.fill, so the saved inner arrays are never
     * altered.
     */
    private final long[] savedSizes = DownloadConfig.primaryFileSizes.clone();
    private final String[][] savedNames = DownloadConfig.musicFileNames.clone();
    private final int[][] savedMusicSizes = DownloadConfig.musicFileSizes.clone();
    private FileServerStub server;
    private int port;
    private GameLet game;
    private ResFileDownloadView view;
    private Canvas canvas;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(DownloadConfig.primaryFileSizes, SIZE);
        Arrays.fill(DownloadConfig.musicFileNames, MUSIC);
        Arrays.fill(DownloadConfig.musicFileSizes, MUSIC_SIZES);
        // Port 0 lets the system pick a free port; the socket is closed again so FileServerStub
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        server = new FileServerStub(port);
        // serve sets the length served for a name, and a later call replaces it, as
        // serverFailingMidTransferShowsErrorAndRetryResumes does to cut the file at 600 bytes.
        server.serve("lotr.big", SIZE);
        server.serve(MUSIC[0], MUSIC_SIZES[0]);
        server.serve(MUSIC[1], MUSIC_SIZES[1]);
        server.start();
        game = Robolectric.buildActivity(GameLet.class).create().start().resume().visible().windowFocusChanged(true)
                .get();
    }

    @After
    public void tearDown() {
        // The null check is needed because a test can end before any resolver exists. Stopping the
        // transfer keeps it from writing into the next test's files.
        if (FileResolver.instance != null) {
            FileResolver.instance.stopDownload();
        }
        server.stop();
        System.arraycopy(savedSizes, 0, DownloadConfig.primaryFileSizes, 0, savedSizes.length);
        System.arraycopy(savedNames, 0, DownloadConfig.musicFileNames, 0, savedNames.length);
        System.arraycopy(savedMusicSizes, 0, DownloadConfig.musicFileSizes, 0, savedMusicSizes.length);
    }

    /** The splash posts message 13, which puts up the download screen; URLs go to the test's port. */
    private void showScreen() {
        // Two seconds of looper time let the splash's posted message run and create
        // resFileDownloadView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view = game.resFileDownloadView;
        assertNotNull(view);
        // Both URLs point at this test's port before any frame runs, so the screen's first request
        // reaches the local server.
        game.appProperties.put(GameLet.resFileUrlKey, "http://localhost:" + port + "/");
        game.appProperties.put(GameLet.specialFileUrlKey, "http://localhost:" + port + "/");
        canvas = new Canvas(Bitmap.createBitmap(view.viewWidth, view.viewHeight, Bitmap.Config.ARGB_8888));
    }

    private void frame() {
        // Each frame moves looper time by 100 ms and draws once, as the display would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        view.draw(canvas);
    }

    /** Frames until the view is in state; the transfer thread and state 4's 10 s run in real time. */
    private void runTo(int state) throws InterruptedException {
        // At most 4000 rounds of 100 ms looper time and 4 ms real sleep. The real sleep is what
        // gives the transfer thread time, since looper time does not move it.
        for (int i = 0; i < 4000 && view.state != state; i++) {
            frame();
            Thread.sleep(4);
        }
        assertEquals(state, view.state);
    }

    private void tap(int id) {
        // Finds the OptionWidget whose result equals id and sends a down and an up one pixel
        // inside its top-left corner, followed by one frame. An id not on screen fails the test
        // and names the current state.
        for (int i = 0; i < view.items.size(); i++) {
            Widget w = (Widget) view.items.elementAt(i);
            if (w instanceof OptionWidget && w.getResult() == id) {
                view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w.x + 1, w.y + 1, 0));
                view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w.x + 1, w.y + 1, 0));
                frame();
                return;
            }
        }
        throw new AssertionError("no option " + id + " in state " + view.state);
    }

    private File internal(String name) {
        return new File(GameUtil.getInternalFolderPath(), name);
    }

    private void write(File file, int length, int fill) throws IOException {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // With fill -1 each byte is i % 251, the content the server sends; any other fill
            // writes that constant byte, for example 0xFF to mark bytes a resume must keep.
            data[i] = (byte) (fill < 0 ? i % 251 : fill);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Both music files at full size, so only the resource file decides the screen.
     */
    private void writeMusic() throws IOException {
        write(internal(MUSIC[0]), MUSIC_SIZES[0], -1);
        write(internal(MUSIC[1]), MUSIC_SIZES[1], -1);
    }

    /** Resource file complete, its first `kept` bytes 0xFF from the test, the rest served content. */
    private void assertResourceFile(int kept) throws IOException {
        byte[] data = Files.readAllBytes(internal("lotr.big").toPath());
        assertEquals(SIZE, data.length);
        for (int i = 0; i < SIZE; i++) {
            // With kept 400, bytes 0 to 399 must be 0xFF and byte 400 onward i % 251, which shows
            // a resume appends from the file's length rather than restarting.
            assertEquals("byte " + i, (byte) (i < kept ? 0xFF : i % 251), data[i]);
        }
    }

    @Test
    public void freshDownloadFetchesDataThenMusicAndStartsGame() throws Exception {
        showScreen();
        // a later activity in this process links the same library path
        String library = GameLet.libraryName;
        GameLet.loadLibraryConfig();
        // Loading the library config again must give the same name.
        assertEquals(library, GameLet.libraryName);
        // With nothing on disk the screen stops in state 1; option 0, which Start taps as phone
        // memory, starts the resource transfer in state 2.
        runTo(1);
        tap(0);
        assertEquals(2, view.state);
        // State 3 follows once the resource file is done, and state 16 once the music is also on
        // disk.
        runTo(3);
        runTo(16);
        assertResourceFile(0);
        assertNull(GameUtil.verifyFile(internal(MUSIC[0])));
        assertNull(GameUtil.verifyFile(internal(MUSIC[1])));
        view.draw(canvas);
        // A pending message 1 on the game's handler is what this test takes as the game starting.
        assertTrue(game.messageHandler.hasMessages(1));
    }

    @Test
    public void wholeFileOffersPlayOrDeleteAndDeletes() throws Exception {
        write(internal("lotr.big"), SIZE, -1);
        writeMusic();
        showScreen();
        // A full resource file and full music open state 12. Option 3 leads to 13, and option 4
        // deletes the file, ending in state 14 with the success string.
        runTo(12);
        tap(3);
        assertEquals(13, view.state);
        tap(4);
        assertEquals(14, view.state);
        assertFalse(internal("lotr.big").exists());
        assertEquals(game.getString(com.nordanix.android.lotr.R.string.IDS_DELETE_SUCCESS), view.deleteMessage);
    }

    @Test
    public void shortFileOffersResumeAndResumesWithRange() throws Exception {
        write(internal("lotr.big"), 400, 0xFF);
        writeMusic();
        showScreen();
        // A 400-byte file of 0xFF opens state 10. Option 10 resumes the resource transfer in state
        // 2, and the finished file keeps those 400 bytes, so the request starts at offset 400.
        runTo(10);
        tap(10);
        assertEquals(2, view.state);
        runTo(4);
        assertResourceFile(400);
    }

    @Test
    public void onlyMusicMissingResumesIntoPhoneMemoryBesideTheData() throws Exception {
        write(internal("lotr.big"), SIZE, -1);
        // The resource file is complete, the first music file short and the second absent.
        write(internal(MUSIC[0]), 100, -1);
        showScreen();
        runTo(10);
        // Phone memory is already chosen because the data lies there, and option 10 goes straight
        // to state 3, the music transfer.
        assertTrue(view.useInternalStorage);
        tap(10);
        assertEquals(3, view.state);
        runTo(4);
        assertNull(GameUtil.verifyFile(internal(MUSIC[0])));
        assertNull(GameUtil.verifyFile(internal(MUSIC[1])));
    }

    @Test
    public void serverFailingMidTransferShowsErrorAndRetryResumes() throws Exception {
        writeMusic();
        // Cutting the file at 600 bytes makes the transfer fail with an error in state 9, with
        // those 600 bytes kept.
        server.serve("lotr.big", 600);
        showScreen();
        runTo(1);
        tap(0);
        runTo(9);
        assertNotNull(view.errorMessage);
        assertEquals(600, internal("lotr.big").length());
        server.serve("lotr.big", SIZE);
        // After the full length is served again, option 6 leads to state 10, and option 10 resumes
        // from byte 600 to a complete file.
        tap(6);
        assertEquals(10, view.state);
        tap(10);
        runTo(4);
        assertResourceFile(0);
    }

    @Test
    public void fileOfWrongLengthIsRejectedAndShortMusicCounts() throws Exception {
        // A resource file one byte too long is not taken as complete: the screen offers state 1
        // again with the checksum message. The music file one byte short leaves specialReady
        // false.
        write(internal("lotr.big"), SIZE + 1, -1);
        writeMusic();
        write(internal(MUSIC[0]), MUSIC_SIZES[0] - 1, -1);
        showScreen();
        runTo(1);
        assertEquals(game.getString(com.nordanix.android.lotr.R.string.IDS_CHECKSUM), view.verifyMessage);
        assertFalse(view.specialReady);
    }
}
