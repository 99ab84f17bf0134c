/*
 * Worker bound to one GluGoogleIAP object: it sends the request for the static pending product,
 * polls every 100 ms under stateLock until none is pending, then clears the static thread slot.
 */
package com.nordanix.android;

/**
 * Sends the pending purchase request off the calling thread, then stays until a tick has reported
 * the outcome: GluGoogleIAP refuses new purchases while this thread is set.
 */
class PurchaseThread extends Thread
{
    private final GluGoogleIAP iap;

    PurchaseThread(GluGoogleIAP iap)
    {
        this.iap = iap;
    }

    @Override
    public void run()
    {
        iap.requestPurchase(GluGoogleIAP.pendingProductId);
        try
        {
            while (true)
            {
                synchronized (GluGoogleIAP.stateLock)
                {
                    if (!iap.hasPendingPurchase())
                        break;
                }
                sleep(100);
            }
        }
        catch (InterruptedException e)
        {
        }
        // The slot is cleared even when an interrupt ends the wait early.
        GluGoogleIAP.purchaseThread = null;
    }
}
