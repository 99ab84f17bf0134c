/*
 * Checks the point balance TapjoyManager keeps, through GluJNICallback.tapjoyEvent request codes,
 * against tapjoy.dat under GameUtil.getDataPath and its move from the legacy path. Each test
 * builds GameLet and sets bk's static field total to 0, so no earlier test leaves a value behind.
 * update sends ticks, runs the main looper and joins the fetch thread, so asserts after it see a
 * finished fetch. The tests show nothing done before the fifth tick and a failed fetch retried
 * after 60000 ms of tick time.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapjoy.bk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The offer points kept by TapjoyManager, driven through GluJNICallback.tapjoyEvent. */
@RunWith(RobolectricTestRunner.class)
public class TapjoyTest {

    private GameLet game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(GameLet.class).create().start().resume().get();
        // A fresh offer SDK stand-in, with no points on its server (which keeps them for the process).
        bk.a(game).finalize();
        // Reflection is needed because total is not visible to the test; because it is static, a
        // value from an earlier test would otherwise persist.
        Field total = bk.class.getDeclaredField("total");
        total.setAccessible(true);
        total.setInt(null, 0);
    }

    /**
     * No request here sends data, so both byte arguments are null.
     */
    private static int tapjoy(int request, int arg1) {
        return GluJNICallback.tapjoyEvent(request, arg1, null, null);
    }

    /** Engine updates of dt ms each, then the posted messages run. */
    private static void update(int count, int dt) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Request 5 is the engine tick, its argument the elapsed milliseconds.
            tapjoy(5, dt);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A null fetchThread means no fetch was started; the join is bounded at 5 s so a hung
        // fetch fails the asserts instead of the run.
        Thread fetch = TapjoyManager.instance.fetchThread;
        if (fetch != null) {
            fetch.join(5000);
        }
    }

    private static File saveFile() {
        // The path is built by string concatenation, so getDataPath has to end with a separator.
        return new File(GameUtil.getDataPath() + "tapjoy.dat");
    }

    private static TapjoySaveData readFile(File file) throws IOException {
        TapjoySaveData data = new TapjoySaveData();
        FileInputStream in = new FileInputStream(file);
        // read has to report success, so a test fails here if the saved file cannot be parsed.
        assertTrue(data.read(in));
        in.close();
        return data;
    }

    private static void writeFile(File file, int available, int server) throws IOException {
        TapjoySaveData data = new TapjoySaveData();
        data.availablePoints = available;
        data.serverPoints = server;
        FileOutputStream out = new FileOutputStream(file);
        data.write(out);
        out.close();
    }

    @Test
    public void fifthUpdateInitialisesAndTakesServerTotal() throws Exception {
        bk.a(game).a(100);
        // Four ticks leave request 14 at 0, a balance of 0, spending refused and no file on disk.
        update(4, 10);
        assertEquals(0, tapjoy(14, 0));
        assertEquals(0, tapjoy(3, 0));
        assertEquals(0, tapjoy(4, 1));
        assertFalse(saveFile().exists());

        // The fifth tick initialises: request 14 turns 1, and the value 100 appears both as the
        // balance (request 3) and as the server total (request 15), saved as serverPoints.
        update(1, 10);
        assertEquals(1, tapjoy(14, 0));
        assertEquals(100, tapjoy(3, 0));
        assertEquals(100, tapjoy(15, 0));
        assertEquals(100, readFile(saveFile()).serverPoints);
    }

    @Test
    public void spendingIsSavedAndServerDeltaKeepsIt() throws Exception {
        bk.a(game).a(100);
        update(5, 10);

        // Spending 30 of 100 returns 1, leaves 70, puts 30 under request 8 and is saved at once.
        assertEquals(1, tapjoy(4, 30));
        assertEquals(70, tapjoy(3, 0));
        assertEquals(30, tapjoy(8, 0));
        assertEquals(70, readFile(saveFile()).availablePoints);
        // 71 is more than the 70 left, so the spend returns 0 and nothing changes.
        assertEquals(0, tapjoy(4, 71));
        assertEquals(70, tapjoy(3, 0));
        assertEquals(30, tapjoy(8, 0));

        // 20 more earned on the server: the balance moves by 20, keeping the 30 spent.
        bk.a(game).a(20);
        // update(0, 0) sends no tick; it only idles and joins the fetch that request 9 started.
        // The server total moves from 100 to 120, so the balance becomes 70 + 20 = 90.
        tapjoy(9, 1);
        update(0, 0);
        assertEquals(90, tapjoy(3, 0));
        assertEquals(120, tapjoy(15, 0));

        // After a restart the balance comes from tapjoy.dat.
        new TapjoyManager();
        // A new manager needs five ticks again before it initialises, and it ends with the balance
        // of 90 that was saved.
        update(5, 10);
        assertEquals(90, tapjoy(3, 0));
        assertEquals(120, tapjoy(15, 0));
    }

    @Test
    public void secondGameLetReadsTheSameBalance() throws Exception {
        bk.a(game).a(100);
        update(5, 10);
        assertEquals(1, tapjoy(4, 35));

        // A new GameLet in this process destroys and recreates the Tapjoy connection.
        Robolectric.buildActivity(GameLet.class).create().start().resume();
        // After the second GameLet, five ticks bring back 100 − 35 = 65 and the server total of
        // 100.
        update(5, 10);
        assertEquals(65, tapjoy(3, 0));
        assertEquals(100, tapjoy(15, 0));
    }

    @Test
    public void legacyFileIsMovedThenRead() throws Exception {
        File legacy = new File(GameUtil.getLegacyDataPath() + "tapjoy.dat");
        writeFile(legacy, 40, 50);
        bk.a(game).a(50);
        // On initialising, the legacy file's values, 40 available and 50 from the server, are
        // taken and the file is moved under the data path.
        update(5, 10);

        assertFalse(legacy.exists());
        assertEquals(40, tapjoy(3, 0));
        assertEquals(50, tapjoy(15, 0));
        TapjoySaveData moved = readFile(saveFile());
        assertEquals(40, moved.availablePoints);
        assertEquals(50, moved.serverPoints);
    }

    @Test
    public void unreadableFileIsRewritten() throws Exception {
        FileOutputStream out = new FileOutputStream(saveFile());
        out.write(7);
        out.close();
        // A one-byte file cannot be read, so the balance starts at 0 and the file is rewritten at
        // 8 bytes, the length TapjoySaveData writes.
        update(5, 10);

        assertEquals(0, tapjoy(3, 0));
        assertEquals(8, saveFile().length());
    }

    @Test
    public void failedFetchRetriesAfterSixtySeconds() throws Exception {
        update(5, 10);
        bk.a(game).a(25);
        // The offer SDK reports that the fetch failed.
        TapjoyManager.instance.a("timeout");

        // After the failure, a 59999 ms tick is one short of the retry interval, so the server
        // total stays 0. One more millisecond reaches 60000 and the retried fetch brings in 25 as
        // both totals.
        update(1, 59999);
        assertEquals(0, tapjoy(15, 0));
        update(1, 1);
        assertEquals(25, tapjoy(15, 0));
        assertEquals(25, tapjoy(3, 0));
    }
}
