/*
 * Billing request for the details of one notification, carrying the notification id and the start
 * id it hands to the base class.
 */
package com.nordanix.android;

import android.os.RemoteException;

import java.security.SecureRandom;

/**
 * Asks the Market for the signed purchase data of one notification; it arrives later as a
 * purchase state change.
 */
class PurchaseInfoRequest extends BillingRequest
{
    private final String notificationId;

    PurchaseInfoRequest(int startId, String notificationId)
    {
        super(startId);
        this.notificationId = notificationId;
    }

    @Override
    protected long executeRequest() throws RemoteException
    {
        // Each query sends a fresh SecureRandom long with the package name; the value returned
        // becomes this method's result.
        return GluGoogleIAP.billingService.queryTimed(GameLet.instance.getPackageName(), new SecureRandom().nextLong(), notificationId);
    }
}
