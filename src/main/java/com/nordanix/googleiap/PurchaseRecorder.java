/*
 * Holds the single process-wide PurchaseObserver that verified purchases go to. register replaces
 * any earlier observer. unregister clears only when given the current observer or null, so a stale
 * observer that unregisters late cannot remove its replacement. record reads the observer under
 * the lock but posts to it outside the lock, and does nothing when no observer is registered.
 */
package com.nordanix.googleiap;

import android.content.Context;

/**
 * Keeps the one registered PurchaseObserver and reports recorded purchases to it.
 */
public class PurchaseRecorder
{
    private static PurchaseObserver observer = null;

    public static synchronized void register(PurchaseObserver o)
    {
        observer = o;
    }

    /**
     * Drops the registration (null drops whichever observer is registered).
     */
    public static synchronized void unregister(PurchaseObserver o)
    {
        if (o == null || o == observer)
            observer = null;
    }

    /**
     * The registered observer, or null while none is.
     */
    public static synchronized PurchaseObserver getObserver()
    {
        return observer;
    }

    /**
     * Reports one verified purchased order (quantity 1) to the observer, if one is registered.
     */
    public static void record(Context context, String productId, long orderId, String developerPayload, long purchaseTime)
    {
        PurchaseObserver o = getObserver();
        if (o != null)
            o.postPurchaseStateChange(PurchaseState.PURCHASED, productId, 1, orderId);
    }
}
