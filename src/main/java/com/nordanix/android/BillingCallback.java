/*
 * Declares four members every provider must implement; all others have defaults, so each provider
 * overrides only its own set. Calls made through the first set's names fall back on the second
 * set's: restoreProduct uses getProductQuantity, normalizeProductId uses encodeProductId,
 * getLocalizedPrice uses getPriceText, getLocaleString uses getLocale, and isPurchaseAvailable
 * uses isReady.
 */
package com.nordanix.android;

/**
 * A purchase provider (the Market billing service or the Boku stub). Members only one provider
 * has get default bodies; where both do one job under two names, the default of the name the
 * Market provider uses (and IapManager calls) hands over to the other.
 */
public interface BillingCallback
{
    boolean isSupported();

    void initBilling();

    boolean isProductOwned(String productId);

    void onDestroy();

    // Market provider (GluGoogleIAP)

    default void onTimerTick(int elapsedMs) { }

    default void onIdle() { }

    default void onProgress(int maxVal) { }

    default void onEvent(int eventId) { }

    default int restoreProduct(String productId)
    {
        return getProductQuantity(productId);
    }

    default void shutdownBilling() { }

    default void restoreTransactions() { }

    default void cancelPurchase() { }

    default void buyProduct(String itemId) { }

    default void purchaseProduct(String itemId) { }

    default String normalizeProductId(String itemId)
    {
        return encodeProductId(itemId);
    }

    default String getLocalizedPrice(int quantity, String productId)
    {
        // Arguments pass by position: quantity becomes priceCents and productId becomes
        // currencyCode.
        return getPriceText(quantity, productId);
    }

    default String getLocaleString()
    {
        return getLocale();
    }

    default void registerObserver() { }

    default void unregisterObserver() { }

    default boolean isPurchaseAvailable()
    {
        return isReady();
    }

    // Boku stub (BokuIapStub)

    default String getPriceText(int priceCents, String currencyCode)
    {
        return null;
    }

    default boolean isReady()
    {
        // A provider that overrides neither isReady nor isPurchaseAvailable reports purchases as
        // unavailable.
        return false;
    }

    default String encodeProductId(String id)
    {
        return null;
    }

    default int getProductQuantity(String id)
    {
        // Likewise, restoreProduct yields 0, and the id and price lookups yield null, when neither
        // of their names is overridden.
        return 0;
    }

    default void consumeProduct(String id) { }

    default String getLocale()
    {
        return null;
    }

    default void setMode(int mode) { }

    default void setStatus(int status) { }

    default void setResultCode(int code) { }

    default void setPendingProduct(String id) { }

    default void onPause() { }

    default void onResume() { }

    default void onStart() { }
}
