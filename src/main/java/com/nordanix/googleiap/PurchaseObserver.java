/*
 * Base for the object that receives billing results. PurchaseRecorder hands each verified purchase
 * to postPurchaseStateChange, which moves the onPurchaseStateChanged call onto the handler's
 * thread, so a subclass always hears of purchases on that one thread whichever thread recorded
 * them. startCheckout launches the Market's checkout PendingIntent from the activity held here.
 */
package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.PurchaseRequest;
import com.nordanix.android.RestoreRequest;

/**
 * Receives the billing outcomes. Purchase state changes arrive through the handler; the checkout
 * is started from the activity.
 */
public abstract class PurchaseObserver
{
    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler)
    {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onPurchaseStateChanged(PurchaseState purchaseState, String productId, int quantity, long orderId);

    public abstract void onBillingSupported(boolean supported);

    public abstract void onRestoreResponse(RestoreRequest request, ResponseCode responseCode);

    public abstract void onPurchaseResponse(PurchaseRequest request, ResponseCode responseCode);

    /**
     * Calls onPurchaseStateChanged on the handler's thread.
     */
    void postPurchaseStateChange(final PurchaseState purchaseState, final String productId, final int quantity, final long orderId)
    {
        // The arguments are captured as finals and the call runs when the handler's looper takes
        // the Runnable, so onPurchaseStateChanged may run after this method has returned.
        handler.post(new Runnable()
        {
            public void run()
            {
                onPurchaseStateChanged(purchaseState, productId, quantity, orderId);
            }
        });
    }

    /**
     * Opens the Market checkout page; false when it cannot be started.
     */
    public boolean startCheckout(PendingIntent checkout)
    {
        try
        {
            // The empty fill-in Intent adds nothing, and the zero flag mask and zero extra flags
            // leave the checkout intent's own flags as they are.
            activity.startIntentSender(checkout.getIntentSender(), new Intent(), 0, 0, 0);
            return true;
        }
        catch (IntentSender.SendIntentException e)
        {
            // Thrown when the PendingIntent can no longer send; the caller gets false and no
            // checkout opens.
            return false;
        }
    }
}
