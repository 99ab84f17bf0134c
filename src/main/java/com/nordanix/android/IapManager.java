/*
 * Static methods reach the provider through the shared store, while instance methods forward to
 * the provider they were built with. Billing starts lazily on the first isSupported call, so
 * native must ask that before any request that needs billing.
 */
package com.nordanix.android;

/**
 * The store native code talks to (GluJNICallback.iapEvent and iapGetter): each request goes to
 * the purchase provider.
 */
public class IapManager
{
    /** null while there is no purchase provider. */
    public static IapManager store = null;

    /**
     * Labels indexed by request number. Index 0 is a placeholder that describe never returns.
     */
    private static final String[] REQUESTS = { "?", "IS_SUPPORTED", "REQUEST_PURCHASE",
            "RESTORE_TRANSACTIONS", "REFRESH_ITEMS", "GET_ITEM_COUNT", "UPDATE", "GET_ITEM_STATUS",
            "IS_ITEM_OWNED", "IS_READY", "SELECT_ITEM", "CANCEL_PURCHASE", "IS_BUSY", "CONSUME_ITEM",
            "SET_PRODUCT" };

    private final BillingCallback provider;
    /**
     * Makes initBilling run once per manager. A new manager from IapConfig.init starts billing
     * again.
     */
    private boolean billingStarted = false;

    IapManager(BillingCallback provider)
    {
        this.provider = provider;
    }

    /**
     * Log label of a native request.
     */
    public static String describe(int request)
    {
        // Requests 1 to 14 map to a label and anything else reads "request N", so 0 gives "request
        // 0" and 15 gives "request 15".
        if (request > 0 && request < REQUESTS.length)
            return REQUESTS[request];
        return "request " + request;
    }

    /**
     * Native asks this first, once linked; the first call starts billing.
     */
    public static boolean isSupported()
    {
        if (store == null)
            return false;
        if (!store.billingStarted)
        {
            // The flag is set before initBilling, so a throw or a re-entrant call from inside it
            // does not start billing twice.
            store.billingStarted = true;
            store.provider.initBilling();
        }
        return store.provider.isSupported();
    }

    public static boolean isReady()
    {
        return store != null && store.provider.isPurchaseAvailable();
    }

    public static int getItemCount()
    {
        // Counts distinct normalised ids. Two native ids that normalise alike count once, and the
        // map keeps the later one.
        return IapBridge.productIds.size();
    }

    /**
     * Registers a product id native code knows.
     */
    public static void setProduct(String id)
    {
        // Keys by the normalised form, the same form findItem returns, so a provider id can be
        // turned back into the native one.
        IapBridge.productIds.put(store.provider.normalizeProductId(id), id);
    }

    public void requestPurchase(String productId)
    {
        provider.purchaseProduct(productId);
    }

    public void restoreTransactions()
    {
        provider.restoreTransactions();
    }

    public void refreshItems()
    {
        // The Market billing service gives no product list.
    }

    public void update(int elapsedMs)
    {
        provider.onTimerTick(elapsedMs);
    }

    /**
     * Ownership reaches native only through the delivery events of verified purchases. The
     * provider's restoreProduct and isProductOwned answer "owned" for any id, which would pass the
     * purchase check, so here nothing is owned.
     */
    public int getItemStatus(String productId)
    {
        return 0;
    }

    public boolean isItemOwned(String productId)
    {
        return false;
    }

    public void selectItem(int item)
    {
        // No provider has a selected item.
    }

    /**
     * Acts only while a purchase is pending.
     */
    public void cancelPurchase(int item)
    {
        if (isBusy())
            provider.cancelPurchase();
    }

    public boolean isBusy()
    {
        // Only GluGoogleIAP can report a pending purchase, so any other provider is never busy.
        return provider instanceof GluGoogleIAP && ((GluGoogleIAP) provider).hasPendingPurchase();
    }

    public void consumeItem(String productId)
    {
        provider.consumeProduct(productId);
    }

    public String getDefaultValue()
    {
        return provider.getLocaleString();
    }

    public String findItem(String productId)
    {
        return provider.normalizeProductId(productId);
    }

    public String getItemField(int field, String item)
    {
        return provider.getLocalizedPrice(field, item);
    }
}
