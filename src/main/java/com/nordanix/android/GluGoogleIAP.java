/*
 * Bridges the game's native code to the Market in-app billing service as an Android Service whose
 * state is all static, so the system-created instance and the one made through the IapBridge
 * constructor share it. buyProduct records the pending product, arms a one-minute timeout and
 * starts a PurchaseThread. Billing answers arrive as intents at onStart, pass through
 * handleCommand and set purchaseOutcome under stateLock. onTimerTick, called with the elapsed
 * milliseconds, sends queued billing requests, reports the outcome or timeout to native code
 * through GluJNI, and flushes the two PurchaseStore files when their timers run out. The IapBridge
 * constructor must run first, then initBilling.
 */
package com.nordanix.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class GluGoogleIAP extends Service implements ServiceConnection, BillingCallback
{
	private static Handler handler;
	private static int fallbackTimeout;
    /**
     * Milliseconds left before the pending purchase expires, or TIME_INFINITE when none is
     * pending; onTimerTick subtracts each tick's elapsed time.
     */
    private static int purchaseTimeout;
    /**
     * Countdown to the next flush of purchaseStore, armed at a minute by initBilling or a failed
     * flush, or at zero by syncStores so the next tick flushes.
     */
    private static int purchaseStoreTimeout;
    private static int restoreStoreTimeout;
    /**
     * Undelivered items kept in their own files: purchaseStore for the pending product,
     * restoreStore for other verified purchases.
     */
    private static PurchaseStore purchaseStore;
    private static PurchaseStore restoreStore;
    /**
     * FIFO of BillingRequest objects that runPendingRequests sends head first.
     */
    static LinkedList pendingRequests;
    /**
     * Maps a request id to its BillingRequest so onResponseReceived can find it; an entry is
     * removed once answered.
     */
    static HashMap requestsById;
    private static boolean initialized;
    /**
     * restoreRequested stops onTimerTick from asking for a restore again; restoreStarted lets
     * restoreTransactions run its body once.
     */
    private static boolean restoreRequested;
    private static boolean restoreStarted;
    /**
     * onTimerTick starts a restore only when this is true, billing is supported and the request
     * queue is empty.
     */
    static boolean restoreAllowed;
    private static GoogleIapListener purchaseObserver;
    static boolean billingSupported;
    static com.billing.IMarketBillingService billingService;
    static String pendingProductId;
    static Thread purchaseThread;
    /**
     * Written by response handling and read by onTimerTick under stateLock; any value but NONE
     * ends the pending purchase on the next tick.
     */
    static int purchaseOutcome;
    private static final int PURCHASE_OUTCOME_NONE = 0;
    static final int PURCHASE_OUTCOME_SUCCESS = 1;
    static final int PURCHASE_OUTCOME_FAILURE = 2;
    static final int PURCHASE_OUTCOME_CANCEL  = 3;
    // sentinel meaning "no timer running"
    private static final int TIME_INFINITE = 16435934;
    private static final int TIME_ONE_MINUTE = 60000;
    private static final int TIME_TEN_SECONDS =  10000;
    
    /**
     * Guards the purchase outcome and the timeouts shared between intent handling and onTimerTick.
     */
    final static Object stateLock = new Object();

    /**
     * Resets every static field, which drops queued requests, running timers and the bound service
     * reference; only the IapBridge constructor calls it.
     */
    private void initStatics()
    {
        GameLog.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" +
                    "initializing statics\n" +
                    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        billingService = null;
        pendingRequests = new LinkedList();
        requestsById = new HashMap();
        handler = new Handler();
        purchaseObserver = null;
        restoreAllowed = false;
        billingSupported = true;
        fallbackTimeout = TIME_INFINITE;
        purchaseTimeout = TIME_INFINITE;
        purchaseStoreTimeout = TIME_INFINITE;
        restoreStoreTimeout = TIME_INFINITE;
        purchaseOutcome = PURCHASE_OUTCOME_NONE;
        restoreRequested = false;
        restoreStarted = false;
        pendingProductId = null;
        initialized = false;
        purchaseThread = null;
        purchaseStore = new PurchaseStore("giapa.dat");
        restoreStore = new PurchaseStore("giapr.dat");
    }
    
    /**
     * Leaves the statics untouched, so a system-created instance works on the state set up by the
     * bridge constructor.
     */
    public GluGoogleIAP()
    {
        // system instantiation
        GameLog.log("ggiap instantiated by system. (don't initialize anything)");
    }
    
    /**
     * Sets up all shared state and registers this object as both IapBridge.instance and
     * GluGoogleIAP.instance; constructing a second one resets that state again.
     */
    public GluGoogleIAP(IapBridge bridge)
    {
        initStatics();
        GameLog.log("ggiap instantiated intentionally");
        IapBridge.instance = this;
        GluGoogleIAP.instance = this;
    }
    
    /**
     * Parses the signed data, records each purchase with PurchaseRecorder and confirms all
     * notification ids in one ConfirmRequest. A null parse result stops here, and no request is
     * sent when no purchase carries a notification id.
     */
    private void onPurchaseStateChanged(int startId, String signedData, String signature)
    {
        GameLog.log("purchaseStateChanged("+startId+", "+signedData+", "+signature+")");
        ArrayList purchases = com.nordanix.googleiap.PurchaseParser.parse(signedData, signature);

        if (purchases == null)
            return;

        ArrayList notifications = new ArrayList();
        for (com.nordanix.googleiap.PurchaseData p : (ArrayList<com.nordanix.googleiap.PurchaseData>) purchases)
        {
            if (p.notificationId != null)
                notifications.add(p.notificationId);
            com.nordanix.googleiap.PurchaseRecorder.record(GameLet.instance, p.productId, p.orderId, p.developerPayload, p.purchaseTime); 
        }

        if (!notifications.isEmpty())
            confirmNotifications(startId, (String[])notifications.toArray(new String[notifications.size()]));
    }
    
    /**
     * Unknown request ids are ignored. Only a non-OK answer to a PurchaseRequest sets the outcome:
     * cancel for RESULT_USER_CANCELED, failure otherwise. The request then handles the code
     * outside the lock and is removed, so a repeated answer for the same id is ignored.
     */
    private void onResponseReceived(long requestId, com.nordanix.googleiap.ResponseCode code)
    {
        GameLog.log("received response for request "+requestId+": "+code);
        
        BillingRequest r = (BillingRequest)requestsById.get(requestId);
        if (r != null)
        {
            synchronized (stateLock)
            {
                if (r instanceof PurchaseRequest && code != com.nordanix.googleiap.ResponseCode.RESULT_OK)
                {
                    if (code == com.nordanix.googleiap.ResponseCode.RESULT_USER_CANCELED)
                    {
                        // user canceled dialog
                        purchaseOutcome = PURCHASE_OUTCOME_CANCEL;
                    }
                    else
                    {
                        purchaseOutcome = PURCHASE_OUTCOME_FAILURE;
                    }
                }
            }

            r.handleResponse(code);
            requestsById.remove(requestId);
        }
    }
    
    // do @ onStart
    private void handleCommand(Intent intent, int startId)
    {
        // Dispatches by intent action and ignores any other action. For RESPONSE_CODE, a missing
        // request_id becomes -1 and a missing response_code falls back to RESULT_ERROR's ordinal.
        String action = intent.getAction();
        GameLog.log("handleCommand() action: " + action);

        if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action))
        {
            confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
        }
        else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
        {
            fetchPurchaseInfo(startId, intent.getStringExtra("notification_id"));
        }
        else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
        {
            onPurchaseStateChanged(startId, intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
        }
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
        {
            onResponseReceived(intent.getLongExtra("request_id", -1L),
                               com.nordanix.googleiap.ResponseCode.fromCode(intent.getIntExtra("response_code", com.nordanix.googleiap.ResponseCode.RESULT_ERROR.ordinal())));
        }
    }
    
    /**
     * Queued requests take priority over starting a restore in the same tick. Under the lock the
     * outcome is checked before the timeout, so an answer landing in the tick where the minute
     * runs out still counts; with 16 ms ticks the minute lasts 3750 ticks.
     */
    @Override
    public void onTimerTick(int elapsedMs)
    {
        // handle pending requests
        if (pendingRequests.peek() != null)
            runPendingRequests();
        else if(!restoreRequested && billingSupported && restoreAllowed)
            restoreTransactions();

        synchronized (stateLock)
        {
            if(purchaseTimeout != TIME_INFINITE)
            {
                purchaseTimeout -= elapsedMs;
                if(purchaseOutcome == PURCHASE_OUTCOME_SUCCESS)
                {
                    GameLog.log("GIAP Success. " +
                    		pendingProductId + " / " + GameUtil.productName((String)IapBridge.productIds.get(pendingProductId)));
                    finishPurchase();
                }
                else if(purchaseOutcome == PURCHASE_OUTCOME_FAILURE)
                {
                    GameLog.log("GIAP Failure. " +
                    		pendingProductId + " / " + GameUtil.productName((String)IapBridge.productIds.get(pendingProductId)));
                    failPurchase();
                }
                else if(purchaseOutcome == PURCHASE_OUTCOME_CANCEL)
                {
                    GameLog.log("GIAP Cancelled. " + pendingProductId + " / " +
                    		GameUtil.productName((String)IapBridge.productIds.get(pendingProductId)));
                    cancelPurchase();
                }
                else if(purchaseTimeout <= 0)
                {
                    GameLog.log("Purchase timed out. Will need to apply items asynchronously later if applicable. " +
                    		pendingProductId + " / " + GameUtil.productName((String)IapBridge.productIds.get(pendingProductId)));
                    expirePurchase();
                }
            }
    
            // When the countdown ends, every stored purchase is flushed. If one fails, the
            // countdown restarts at a minute and the native event waits; otherwise native code
            // gets event 9 and the timer stops, even when the store was already empty.
            if(purchaseStoreTimeout != TIME_INFINITE)
            {
                purchaseStoreTimeout -= elapsedMs;
                if(purchaseStoreTimeout <= 0)
                {
                	// attempt to flush *all* entries; retry in a minute if one fails
                    while (purchaseStore.hasEntries())
                    {
                        if (!purchaseStore.flushPurchase())
                        {
                            purchaseStoreTimeout = TIME_ONE_MINUTE;
                            break;
                        }
                    }
                }
                if(purchaseStoreTimeout <= 0)
                {
                    GluJNI.iapCallbackEvent(9, 0, null);
                    purchaseStoreTimeout = TIME_INFINITE;
                }
            }
    
            // Same flush and retry for the restore store, but with no native event.
            if(restoreStoreTimeout != TIME_INFINITE)
            {
                restoreStoreTimeout -= elapsedMs;
                if(restoreStoreTimeout <= 0)
                {
                	// attempt to flush *all* entries; retry in a minute if one fails
                    while (restoreStore.hasEntries())
                    {
                        if (!restoreStore.flushRestore())
                        {
                            restoreStoreTimeout = TIME_ONE_MINUTE;
                            break;
                        }
                    }
                }
                if(restoreStoreTimeout <= 0)
                    restoreStoreTimeout = TIME_INFINITE;
            }
        }
    }
    
    private void storePurchase(String itemId, long expires) 
    {
        purchaseStore.store(itemId, expires);
    }
    
    private boolean confirmNotifications(int startId, String notificationIds[])
    {
        return (new ConfirmRequest(startId, notificationIds)).sendOrQueue();
    }
    
    private void storeRestore(String itemId, long expires) 
    {
        restoreStore.store(itemId, expires);
    }
    
    private boolean fetchPurchaseInfo(int startId, String notification) 
    {
        return (new PurchaseInfoRequest(startId, notification)).sendOrQueue();
    }
    
    /**
     * A verified PURCHASED notice: the pending product goes to native code at once (onTimerTick's
     * success branch drops its store entry), any other product through the restore store on the
     * next tick. Items native code already has are skipped.
     */
    final void handlePurchased(String productId, long orderId)
    {
        // An unknown product has no entry in IapBridge.productIds; isPurchased and isConsumed ask
        // native code whether it already has the item.
        if (IapBridge.productIds.get(productId) == null || isPurchased(productId) || isConsumed(productId))
        {
            GameLog.log("purchase not applied (unknown or already applied): " + productId);
            return;
        }
        if (hasPendingPurchase() && productId.equals(pendingProductId))
        {
            storePurchase(productId, Long.MAX_VALUE);
            // Immediate delivery; if the flush fails, the purchase-store timer retries in a
            // minute.
            if (!purchaseStore.flushPurchase())
                purchaseStoreTimeout = TIME_ONE_MINUTE;
        }
        else
        {
            storeRestore(productId, Long.MAX_VALUE);
            // Zero makes the next tick's countdown drop to zero or below and flush the restore
            // store.
            restoreStoreTimeout = 0;
        }
    }

    /**
     * A refunded product leaves both stores undelivered.
     */
    final void handleRefunded(String productId, long orderId)
    {
        purchaseStore.remove(productId);
        restoreStore.remove(productId);
    }

    /**
     * Has the next tick hand native code the items waiting in the stores.
     */
    final void syncStores()
    {
        synchronized (stateLock)
        {
            if (purchaseStore.hasEntries())
                purchaseStoreTimeout = 0;
            if (restoreStore.hasEntries())
                restoreStoreTimeout = 0;
        }
    }

    /**
     * A purchase is pending exactly while purchaseTimeout is armed: buyProduct sets it to a
     * minute, and finishing, cancelling, failing or expiring resets it.
     */
    final boolean hasPendingPurchase()
    {
        return purchaseTimeout != TIME_INFINITE;
    }
    
    final void requestPurchase(String itemId)
    {
        GameLog.log("Requesting purchase for " + itemId);
        // A request that can be neither sent nor queued is marked failed, and the next onTimerTick
        // reports it through failPurchase.
        if (!sendPurchaseRequest(itemId))
        {
            GameLog.log("Request purchase failed for some reason. (probably bad connection)");
            purchaseOutcome = PURCHASE_OUTCOME_FAILURE;
        }
    }
    
    /**
     * isPurchased and isConsumed both ask native code with the mapped product id and treat a
     * non-zero answer as true.
     */
    final boolean isPurchased(String itemId)
    {
        return GluJNI.sendIapEvent(5, 0, (String)IapBridge.productIds.get(itemId)) != 0;
    }
    
    final boolean isConsumed(String itemId)
    {
        return GluJNI.sendIapEvent(6, 0, (String)IapBridge.productIds.get(itemId)) != 0;
    }
    
    /**
     * Only removes the pending product's stored entry; unlike the other endings it sends native
     * code no event.
     */
    private void finishPurchase()
    {
        purchaseStore.remove(pendingProductId);
        pendingProductId = null;
        purchaseTimeout = TIME_INFINITE;
        purchaseOutcome = PURCHASE_OUTCOME_NONE;
    }
    
    /**
     * Cancel, fail and expire each send native code their own event for the mapped product, then
     * clear the pending purchase so later ticks ignore it.
     */
    @Override
    public void cancelPurchase()
    {
        GluJNI.sendIapEvent(1, 0, (String)IapBridge.productIds.get(pendingProductId));
        pendingProductId = null;
        purchaseTimeout = TIME_INFINITE;
        purchaseOutcome = PURCHASE_OUTCOME_NONE;
    }
    
    private void failPurchase()
    {
    	GluJNI.sendIapEvent(4, 0, (String)IapBridge.productIds.get(pendingProductId));
        pendingProductId = null;
        purchaseTimeout = TIME_INFINITE;
        purchaseOutcome = PURCHASE_OUTCOME_NONE;
    }

    private void expirePurchase()
    {
        GluJNI.sendIapEvent(8, 0, (String)IapBridge.productIds.get(pendingProductId));
        pendingProductId = null;
        purchaseTimeout = TIME_INFINITE;
        purchaseOutcome = PURCHASE_OUTCOME_NONE;
    }
    
    @Override
    public void restoreTransactions()
    {
        // The body runs only while restoreStarted is false. With the db_initialized preference
        // set, restore counts as done and onTimerTick stops asking; otherwise restoreRequested
        // records whether the RestoreRequest was sent or queued.
        if(!restoreStarted)
        {
            GameLog.log("managedCallRestoreTransactions() [FIXME: this is not complete]");
            restoreStarted = true;

            // determine whether a transaction was already restored
            SharedPreferences prefs = GameLet.instance.getPreferences(Context.MODE_PRIVATE);
            prefs.getBoolean("db_initialized", false);
            if(!prefs.getBoolean("db_initialized", false))
            {
                // restore transactions
                restoreRequested = requestRestore();
            }
            else
            {
                // assume restore handled
                restoreRequested = true;
                restoreStarted = false;
            }
        }
    }

    private boolean checkBillingSupported()
    {
        return (new SupportCheckRequest()).sendOrQueue();
    }
    
    private boolean sendPurchaseRequest(String itemId)
    {
        return (new PurchaseRequest(itemId)).sendOrQueue();
    }

    private boolean requestRestore()
    {
        return (new RestoreRequest()).sendOrQueue();
    }
    
    /**
     * Sends requests head first. The first failure stays queued along with everything behind it,
     * and a bind to the billing service starts so a later tick can retry. A fully drained queue
     * stops the service with the highest start id seen, e.g. starts 3 and 5 give stopSelf(5),
     * which Service ignores if a newer start has arrived.
     */
    private void runPendingRequests()
    {
        GameLog.log("runPendingRequests()");
        
        int maxStartId = -1;
        while (true)
        {
            BillingRequest request = (BillingRequest) pendingRequests.peek();

            if (request == null)
                break;
            if (request.sendRequest())
            {
                pendingRequests.remove();
                if (maxStartId < request.getStartId())
                    maxStartId = request.getStartId();
            }
            else
            {
                GameLog.log("short circuited out");
                bindBillingService();
                return;
            }
        }

        // No sent request had a start id of 0 or more, so the service keeps running.
        if (maxStartId >= 0)
        {
            GameLog.log("stopping service, startId: " + maxStartId);
            stopSelf(maxStartId);
        }
        GameLog.log("end runPendingRequests()");
    }
    
    /**
     * Binds through the activity with BIND_AUTO_CREATE; the binder arrives later in
     * onServiceConnected. Returns false before the activity exists, when the bind is refused, or
     * on a SecurityException.
     */
    final boolean bindBillingService()
    {
        if (GameLet.instance == null)
        {
            GameLog.log("bindToMarketBillingService() before activity instantiated.");
            return false;
        }

        try
        {
            GameLog.log("binding to Market billing service");
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            // a service intent must name its package (Android 5 and later reject an implicit one)
            intent.setPackage("com.android.vending");
            if (intent == null)
            {
                GameLog.log("Could not create market billing service intent...");
                return false;
            }
            if (!GameLet.instance.bindService(intent, this, Context.BIND_AUTO_CREATE))
            {
                GameLog.log("Could not bind to service.");
                return false;
            }
        }
        catch (SecurityException e)
        {
            GameLog.log("Security exception: " + e);
            return false;
        }
        return true;
    }
    
	@Override
	public void onIdle() {	}

	@Override
	public void onProgress(int maxVal) { }

	@Override
	public void onEvent(int eventId) { }
	
	@Override
	public int restoreProduct(String productId) 
	{ 
        productId = normalizeProductId(productId);
        GameLog.log("this getting called? hope not...");
		return 1;
	}
	
	@Override
	public void shutdownBilling() 
	{
        com.nordanix.googleiap.PurchaseRecorder.unregister(null);
        unbindBillingService();
	}

	@Override
	public void initBilling() 
	{
		GameLog.log("init (google)");
		// The first call sends native code event 7, registers a listener that posts to handler,
		// and gives leftover store entries a minute before flushing. Every call repeats the
		// support check; a check that can be neither sent nor queued turns billing off, which
		// stops automatic restore and makes isPurchaseAvailable return false.
		if (!initialized)
        {
            GluJNI.iapCallbackEvent(7, 0, null);
            purchaseObserver = new GoogleIapListener(handler);
            com.nordanix.googleiap.PurchaseRecorder.register(purchaseObserver);

            if (purchaseStore.hasEntries())
                purchaseStoreTimeout = TIME_ONE_MINUTE;
            if (restoreStore.hasEntries())
                restoreStoreTimeout = TIME_ONE_MINUTE;
        }

        if (!checkBillingSupported())
        {
            billingSupported = false;
            fallbackTimeout = TIME_TEN_SECONDS;
        }
        initialized = true;
	}

    @Override
    public void buyProduct(String itemId)
    {
        String productId = normalizeProductId(itemId);
        // Only one purchase thread at a time; while purchaseThread is set, a new request is logged
        // and dropped.
        if(purchaseThread != null)
        {
            GameLog.log("Attempted to buy product while purchase in progress.");
        }
        else
        {
            boolean flushed = false;
            // Leftover purchases are delivered first, and a failed flush throws. If anything was
            // delivered, native code gets event 9 and this purchase is not started, so the caller
            // must ask again.
            while (purchaseStore.hasEntries())
            {
                flushed = true;
                if (!purchaseStore.flushPurchase())
                    throw new RuntimeException("this MUST succeed. fix your native code.");
            }
           
           if (flushed)
           {
               GluJNI.iapCallbackEvent(9, 0, null);
           }
           else
           {
               // Arms the one-minute timeout that onTimerTick counts down before the thread
               // starts.
               pendingProductId = productId;
               purchaseTimeout = TIME_ONE_MINUTE;
               purchaseOutcome = PURCHASE_OUTCOME_NONE;
               purchaseThread = new PurchaseThread(this);
               purchaseThread.start();
           }
        }
    }

    @Override
    public void purchaseProduct(String itemId)
    {
        // Normalizing twice does no harm because lowercasing an already lowercase id leaves it
        // unchanged.
        itemId = normalizeProductId(itemId);
        buyProduct(itemId);
    }

    @Override
    public String normalizeProductId(String itemId)
    {
        // Lowercases with the default locale, e.g. Gold_Pack becomes gold_pack.
        itemId = itemId.toLowerCase();
        return itemId;
    }

    @Override
    public boolean isProductOwned(String productId) 
    { 
        productId = normalizeProductId(productId);
        
        GameLog.log("or is this getting called? still hope not...");
        return true; 
    }

    @Override
    public String getLocalizedPrice(int quantity, String productId) 
    { 
        return "~";
    }

    @Override
    public String getLocaleString() 
    {
        // Always builds the locale from en and US, whatever the device is set to.
        String language = "en";
        String country = "US";
        return IapBridge.formatLocale(language, country);
    }

    @Override
    public boolean isSupported() 
    {
        return true;
    }


    @Override
    public void registerObserver() 
    {
        if (initialized)
            com.nordanix.googleiap.PurchaseRecorder.register(purchaseObserver);
    }

    @Override
    public void unregisterObserver() 
    {
        if (initialized)
            com.nordanix.googleiap.PurchaseRecorder.unregister(purchaseObserver);
    }

    @Override
    public boolean isPurchaseAvailable() 
    {
        // Billing needs API level DONUT or later; above that, availability follows the support
        // check from initBilling.
        if (GameLet.instance.sdkVersion < android.os.Build.VERSION_CODES.DONUT) return false;
        return billingSupported;
    }

    
    
    public void unbindBillingService()
    {
        // unbindService throws IllegalArgumentException when this connection is not bound; it is
        // swallowed so repeated calls do nothing.
        try
        {
            GameLet.instance.unbindService(this);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        GameLog.log("on service bind");
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        GameLog.log("on service connected");
        billingService = com.billing.MarketBillingStub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        GameLog.log("on service disconnected");
        billingService = null;
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        GameLog.log("ggi ~~ onstart");
        if (instance == null)
        {
            // caught accidental or unauthorized instantiation
            if (GameLet.instance != null)
                GameLog.log("Unauthorized GluGoogleIAP service creation blocked.");
        }
        else
            handleCommand(intent, startId);
    }

    /**
     * Set only by the IapBridge constructor; onStart drops intents while it is null, so
     * uninitialized statics are never used there.
     */
    public static GluGoogleIAP instance = null;
    
}
