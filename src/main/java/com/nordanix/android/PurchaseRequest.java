/*
 * Starts buying one product: it fetches a checkout intent from the billing service and hands it to
 * the registered observer, reporting RESULT_ERROR when no intent comes back or the observer cannot
 * start it.
 */
package com.nordanix.android;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.PurchaseRecorder;
import com.nordanix.googleiap.ResponseCode;

/**
 * Asks the Market for the checkout of one product and opens it. Without a checkout the purchase
 * has failed. The request gets no id, so it is never registered.
 */
public class PurchaseRequest extends BillingRequest
{
    public final String productId;

    PurchaseRequest(String productId)
    {
        super(-1);
        this.productId = productId;
    }

    @Override
    protected long executeRequest() throws RemoteException
    {
        PendingIntent checkout = GluGoogleIAP.billingService.getPendingIntent(GameLet.instance.getPackageName(), productId);
        PurchaseObserver observer = PurchaseRecorder.getObserver();
        // With no observer registered, the checkout is neither started nor reported as failed.
        if (checkout == null || (observer != null && !observer.startCheckout(checkout)))
            handleResponse(ResponseCode.RESULT_ERROR);
        return -1;
    }

    @Override
    protected void handleResponse(ResponseCode responseCode)
    {
        // Responses go only to the observer registered at that moment; without one they are
        // dropped.
        PurchaseObserver observer = PurchaseRecorder.getObserver();
        if (observer != null)
            observer.onPurchaseResponse(this, responseCode);
    }
}
