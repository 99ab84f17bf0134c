/*
 * Drives the billing code through GluJNICallback.iapEvent, sending request codes and byte-array
 * product names as the native engine does. It runs against a billing service registered for the
 * Market bind intent, whose overrides count the calls that reach it. Each test builds GameLet and
 * lets the main looper bind the service. It then checks the counters and GluGoogleIAP's static
 * state: pending product, purchase outcome, purchase thread and requests by id. Market notices
 * arrive by starting GluGoogleIAP as a service with the notice intent, and a purchase left open is
 * expired after each test so its thread cannot run into the next one.
 */
package com.nordanix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.billing.IMarketBillingService;
import com.billing.MarketBillingStub;
import com.billing.UnpaidBillingService;
import com.nordanix.googleiap.PurchaseRecorder;
import com.nordanix.googleiap.ResponseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchases as the engine drives them, against the unpaid Market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /** The stand-in, counting the calls that reach it. */
    static class Market extends UnpaidBillingService {
        /**
         * Volatile because some calls, such as the checkout sent by the purchase thread, happen
         * off the test thread that reads the counts. The tests assert exact counts, and setUp
         * makes a new Market each time, so every count starts at zero.
         */
        volatile int statusQueries, restores, checkouts, confirms, infoQueries;
        /**
         * Each override counts the call and returns the superclass answer unchanged, so the engine
         * sees the same responses either way. The tests tie the calls to actions: queryValue to
         * restores, queryBatch to confirmations, queryTimed to information requests and
         * getPendingIntent to checkouts.
         */
        @Override public int queryStatus(String p) { statusQueries++; return super.queryStatus(p); }
        @Override public long queryValue(String p, long n) { restores++; return super.queryValue(p, n); }
        @Override public long queryBatch(String p, String[] ids) { confirms++; return super.queryBatch(p, ids); }
        @Override public long queryTimed(String p, long n, String id) { infoQueries++; return super.queryTimed(p, n, id); }
        @Override public PendingIntent getPendingIntent(String p, String id) { checkouts++; return super.getPendingIntent(p, id); }
    }

    /**
     * One order for gem_pack in lower case. Paired with an arbitrary signature in
     * unverifiableSignatureIsRejected, it has to fail verification and leave the purchase pending.
     */
    static final String SIGNED = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":7,"
            + "\"productId\":\"gem_pack\",\"purchaseState\":0,\"purchaseTime\":1}]}";
    Market market;

    @Before
    public void setUp() {
        // The service is registered before anything binds, so the bind that request 1 triggers
        // connects to this instance.
        market = new Market();
        // as the host does: the stand-in answers the Market's bind intent
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        // Building GameLet through resume sets GameLet.instance and the preferences that later
        // asserts read.
        Robolectric.buildActivity(GameLet.class).create().start().resume();
    }

    /**
     * Keeps null as null, since many requests carry no data. The int result is read as a status (1
     * or 0) or as a count, depending on the request.
     */
    static int iap(int request, int arg, String data) {
        return GluJNICallback.iapEvent(request, arg, data == null ? null : data.getBytes());
    }

    /**
     * Runs every main-looper message due now; needed after any step that posts, such as the bind
     * completing or a notice being handled.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts GluGoogleIAP with the notice intent and start id 1, as the system would on a
     * broadcast. It then idles so that whatever the service posted runs before the asserts.
     */
    static void notice(Intent intent) {
        Robolectric.buildService(GluGoogleIAP.class, intent).create().startCommand(0, 1);
        idle();
    }

    /** Starts billing, lets the service connect and sends the support check. */
    void startBilling() {
        // Request 1 starts billing and returns 1, but the service connection is only delivered
        // when the looper idles.
        assertEquals(1, iap(1, 0, null));
        idle();
        // Request 6 is the engine tick, its argument the elapsed milliseconds; the first tick
        // after connecting sends the one status query and one restore that
        // billingStartsOnceThenRestoresOnce counts.
        iap(6, 16, null);
        iap(14, 0, "Gem_Pack");
    }

    /** Buys Gem_Pack and waits until the purchase thread has sent the request. */
    static Thread buy() throws InterruptedException {
        // Request 2 starts a purchase; the product name is kept lower-cased, so pendingProductId
        // reads gem_pack.
        iap(2, 0, "Gem_Pack");
        Thread t = GluGoogleIAP.purchaseThread;
        // Polls at most 500 times 10 ms, about 5 s. A timed wait is taken as the sign that the
        // checkout has been sent and the thread is waiting for an outcome; the assert fails the
        // test if that never happens.
        for (int i = 0; i < 500 && t.getState() != Thread.State.TIMED_WAITING; i++)
            Thread.sleep(10);
        assertEquals(Thread.State.TIMED_WAITING, t.getState());
        return t;
    }

    /** A purchase left running is expired, so its thread ends before the next test. */
    @After
    public void endPurchase() throws InterruptedException {
        Thread t = GluGoogleIAP.purchaseThread;
        // The 60000 ms tick is sent only when a purchase thread exists and IapManager.store is
        // still set. It is the same span that expires a purchase in
        // unansweredPurchaseExpiresAfterAMinute.
        if (t != null && IapManager.store != null)
            iap(6, 60000, null);
        // The join is bounded at 2 s, so a thread that never ends cannot hang the run.
        if (t != null)
            t.join(2000);
    }

    @Test
    public void billingStartsOnceThenRestoresOnce() {
        assertEquals(1, iap(1, 0, null));
        idle();
        assertSame(market, GluGoogleIAP.billingService);
        // A second start still returns 1 but must not bind again.
        assertEquals(1, iap(1, 0, null));
        iap(6, 16, null);
        iap(6, 16, null);
        // Three ticks give one status query and one restore, so both happen once per connection,
        // not once per tick.
        iap(6, 16, null);
        assertEquals(1, market.statusQueries);
        assertEquals(1, market.restores);
        assertEquals(1, iap(9, 0, null));
        // No RESULT_OK for the restore has arrived here; marketNoticesAreHandled shows
        // db_initialized set once that notice is handled.
        assertFalse(GameLet.instance.getPreferences(0).getBoolean("db_initialized", false));

        iap(14, 0, "Gem_Pack");
        assertEquals(1, iap(5, 0, null));
        // Getter 3 for Gem_Pack answers ~ here and @ after IapConfig.clear, so the answer depends
        // on the static IapConfig state, which outlives single calls.
        assertEquals("~", new String(GluJNICallback.iapGetter(3, "Gem_Pack".getBytes())));
        assertEquals("en_US", new String(GluJNICallback.iapGetter(105, null)));
        IapConfig.clear();
        assertEquals("@", new String(GluJNICallback.iapGetter(3, "Gem_Pack".getBytes())));
    }

    @Test
    public void marketNoticesAreHandled() {
        startBilling();
        iap(6, 16, null);
        // After the restore tick, requestsById holds only the restore request, so its Long key is
        // the id the RESPONSE_CODE notice must carry.
        Object restoreId = GluGoogleIAP.requestsById.keySet().iterator().next();
        notice(new Intent("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", ((Long) restoreId).longValue()).putExtra("response_code", ResponseCode.RESULT_OK.ordinal()));
        assertTrue(GameLet.instance.getPreferences(0).getBoolean("db_initialized", false));
        // Handling the OK response removes the request from requestsById.
        assertTrue(GluGoogleIAP.requestsById.isEmpty());

        // The confirmation notice carries a String[] of ids, while the information notice carries
        // a single String.
        notice(new Intent("com.nordanix.googleiap.CONFIRM_NOTIFICATION").putExtra("notification_id", new String[] { "n1" }));
        notice(new Intent("com.nordanix.googleiap.GET_PURCHASE_INFORMATION").putExtra("notification_id", "n2"));
        assertEquals(1, market.confirms);
        assertEquals(1, market.infoQueries);
        // Each notice makes one service call and adds one entry to requestsById, hence a size of
        // two.
        assertEquals(2, GluGoogleIAP.requestsById.size());
    }

    @Test
    public void unpaidBuyFailsAndRefusesSecondBuy() throws Exception {
        startBilling();
        Thread t = buy();
        assertEquals("gem_pack", GluGoogleIAP.pendingProductId);
        // A buy while gem_pack is pending is refused: the pending product is unchanged and no
        // second checkout is made.
        iap(2, 0, "Other");
        assertEquals("gem_pack", GluGoogleIAP.pendingProductId);
        assertEquals(1, market.checkouts);
        // With this service the purchase ends in outcome 2, and request 12 answers 1 while a
        // purchase is open.
        assertEquals(2, GluGoogleIAP.purchaseOutcome);
        assertEquals(1, iap(12, 0, null));

        iap(6, 16, null); // failure event 4
        // The tick reports the outcome and clears both the pending product and the outcome; the
        // thread then ends and purchaseThread is reset to null.
        assertNull(GluGoogleIAP.pendingProductId);
        assertEquals(0, GluGoogleIAP.purchaseOutcome);
        assertEquals(0, iap(12, 0, null));
        t.join(2000);
        assertNull(GluGoogleIAP.purchaseThread);
        // unpaid: native hears the product is neither owned nor held
        assertEquals(0, iap(8, 0, "gem_pack"));
        assertEquals(0, iap(7, 0, "gem_pack"));
    }

    @Test
    public void nativeRestoreAndCancelReachTheProvider() throws Exception {
        // A restore asked for by request 3 before billing started still binds on the next idle and
        // restores on the next tick.
        iap(3, 0, null);
        idle();
        iap(6, 16, null);
        assertEquals(1, market.restores);
        // The restore of this service leaves nothing in giapr.dat.
        assertFalse(new PurchaseStore("giapr.dat").hasEntries());

        startBilling();
        // Starting billing afterwards does not run a second restore.
        assertEquals(1, market.restores);
        iap(11, 0, null); // nothing pending: no cancel event (it would name no product and throw)
        // With IapConfig stopped, no observer takes the service's answer, so the purchase stays
        // pending until the cancel below.
        IapConfig.onStop();
        Thread t = buy();
        iap(11, 0, null); // cancel event 1 for gem_pack
        assertNull(GluGoogleIAP.pendingProductId);
        assertEquals(0, iap(12, 0, null));
        t.join(2000);
        // Once the cancel has cleared the purchase and its thread has ended, a new buy is accepted
        // and calls getPendingIntent again, for a total of two checkouts.
        buy(); // the next buy is accepted
        assertEquals(2, market.checkouts);
    }

    @Test
    public void observerOutcomesEndThePurchase() throws Exception {
        startBilling();
        IapConfig.onStop(); // no observer takes the stand-in's answer
        Thread t = buy();
        IapConfig.onStart();
        PurchaseRecorder.getObserver().onPurchaseResponse(new PurchaseRequest("gem_pack"), ResponseCode.RESULT_USER_CANCELED);
        // With observers back, a user cancel sets outcome 3, and the next tick reports it and
        // clears the purchase.
        assertEquals(3, GluGoogleIAP.purchaseOutcome);
        iap(6, 16, null); // cancel event 1
        assertNull(GluGoogleIAP.pendingProductId);
        t.join(2000);

        IapConfig.onStop();
        buy();
        IapConfig.onStart();
        // Recording a purchase of the pending product, order 7, sets outcome 1 once the looper has
        // run.
        PurchaseRecorder.record(GameLet.instance, "gem_pack", 7L, null, 1L);
        idle();
        assertEquals(1, GluGoogleIAP.purchaseOutcome);
        assertFalse(new PurchaseStore("giapa.dat").hasEntries()); // handed to native at once
        // The tick reports the purchase, then clears the pending product and the outcome.
        iap(6, 16, null);
        assertNull(GluGoogleIAP.pendingProductId);
        assertEquals(0, GluGoogleIAP.purchaseOutcome);
    }

    @Test
    public void unansweredPurchaseExpiresAfterAMinute() throws Exception {
        startBilling();
        IapConfig.onStop();
        buy();
        // 59000 ms leaves the purchase open, and the next 1000 ms reaches 60000 and expires it, so
        // the limit is counted from summed tick arguments, not from wall time.
        iap(6, 59000, null);
        assertEquals("gem_pack", GluGoogleIAP.pendingProductId);
        iap(6, 1000, null); // expiry event 8
        assertNull(GluGoogleIAP.pendingProductId);
        assertEquals(0, iap(12, 0, null));
    }

    @Test
    public void storedItemsSurviveRestartAndFlushBeforeBuying() {
        // An entry in giapa.dat, reread by IapConfig.init, is delivered by the next buy request
        // instead of starting a purchase. So no thread is created, nothing is pending, and the
        // file is emptied.
        new PurchaseStore("giapa.dat").store("gem_pack", 0L);
        IapConfig.clear();
        IapConfig.init(); // a restart reads the file
        startBilling();
        iap(2, 0, "Gem_Pack"); // flushes (event 2, then 9) instead of buying
        assertNull(GluGoogleIAP.pendingProductId);
        assertNull(GluGoogleIAP.purchaseThread);
        assertFalse(new PurchaseStore("giapa.dat").hasEntries());

        // a purchase of a product not being bought waits in the restore store for the next tick
        PurchaseRecorder.record(GameLet.instance, "gem_pack", 8L, null, 1L);
        idle();
        assertTrue(new PurchaseStore("giapr.dat").hasEntries());
        // One tick drains the restore store.
        iap(6, 16, null);
        assertFalse(new PurchaseStore("giapr.dat").hasEntries());
    }

    @Test
    public void unverifiableSignatureIsRejected() throws Exception {
        startBilling();
        IapConfig.onStop();
        buy();
        IapConfig.onStart();
        notice(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", SIGNED).putExtra("inapp_signature", "c2lnbmF0dXJl"));
        // The rejected signature leaves outcome 0, keeps gem_pack pending and confirms nothing
        // with the service.
        assertEquals(0, GluGoogleIAP.purchaseOutcome);
        assertEquals("gem_pack", GluGoogleIAP.pendingProductId);
        assertEquals(0, market.confirms);

        // a signed purchase handed over by native code is checked the same way (failure event 4)
        GluJNICallback.iapRequest("Gem_Pack".getBytes(), "7".getBytes(), SIGNED.getBytes(), "c2lnbmF0dXJl".getBytes());
        // The native path passes product, order id, signed data and signature as bytes. Rejection
        // leaves PurchaseInfo.current with no product and nothing in giapa.dat.
        idle();
        assertNull(PurchaseInfo.current.productId);
        assertEquals(0, GluGoogleIAP.purchaseOutcome);
        assertFalse(new PurchaseStore("giapa.dat").hasEntries());
    }

    @Test
    public void proxyReachesStubOverRemoteBinder() throws RemoteException {
        final UnpaidBillingService service = new UnpaidBillingService();
        // The Binder hands each transaction to the service's own transact, so the calls go through
        // Parcel marshalling as they would across processes.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        IMarketBillingService proxy = MarketBillingStub.asInterface(remote);
        // asInterface returns a separate proxy object that wraps the given binder rather than the
        // service itself.
        assertNotSame(service, proxy);
        assertSame(remote, proxy.asBinder());
        assertEquals(ResponseCode.RESULT_OK.ordinal(), proxy.queryStatus("p"));
        long a = proxy.queryValue("p", 5L);
        long b = proxy.queryTimed("p", 6L, "n1");
        long c = proxy.queryBatch("p", new String[] { "n1", "n2" });
        // The three ids are only required to have a non-negative first value and to differ, so the
        // test does not depend on how ids are produced.
        assertTrue(a >= 0 && a != b && b != c && a != c);
        assertNull(proxy.getPendingIntent("p", "gem_pack"));
    }
}
