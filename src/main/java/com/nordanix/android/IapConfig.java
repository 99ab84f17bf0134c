/*
 * init builds the provider and its IapManager together, and clear tears both down and empties the
 * product map. onStart and onStop pair observer registration. Each step skips the provider while
 * there is none.
 */
package com.nordanix.android;

/**
 * Chooses the purchase provider: the Market billing service on a Market build, else none.
 */
public class IapConfig
{
    public static BillingCallback provider = null;

    /**
     * Runs in GameLet.onCreate on the UI thread, after GameConfig.load().
     */
    public static void init()
    {
        provider = GameConfig.marketBuild ? new GluGoogleIAP(new IapBridge()) : null;
        IapManager.store = (provider == null) ? null : new IapManager(provider);
        // The new PurchaseState is not stored here.
        new PurchaseState();
    }

    public static void clear()
    {
        if (provider != null)
            provider.shutdownBilling();
        provider = null;
        IapManager.store = null;
        IapBridge.productIds.clear();
    }

    public static void onStart()
    {
        if (provider != null)
            provider.registerObserver();
    }

    public static void onStop()
    {
        if (provider != null)
            provider.unregisterObserver();
    }
}
