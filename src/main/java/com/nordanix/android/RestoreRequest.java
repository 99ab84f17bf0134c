/*
 * Billing request that asks for the account's owned purchases and routes the immediate response
 * code to the current observer.
 */
package com.nordanix.android;

import android.os.RemoteException;

import java.security.SecureRandom;

import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.PurchaseRecorder;
import com.nordanix.googleiap.ResponseCode;

/**
 * Asks the Market to send again the purchases this account owns. The Market answers later, by
 * the returned request id.
 */
public class RestoreRequest extends BillingRequest
{
    RestoreRequest()
    {
        super(-1);
    }

    @Override
    protected long executeRequest() throws RemoteException
    {
        // Each call draws a new SecureRandom long to send with the package name.
        return GluGoogleIAP.billingService.queryValue(GameLet.instance.getPackageName(), new SecureRandom().nextLong());
    }

    @Override
    protected void handleResponse(ResponseCode responseCode)
    {
        PurchaseObserver observer = PurchaseRecorder.getObserver();
        // With no observer registered, the response is dropped.
        if (observer != null)
            observer.onRestoreResponse(this, responseCode);
    }
}
