/*
 * A BillingRequest that passes the app's package name and its stored notification ids to the
 * billing service's queryBatch, returning that call's long result; startId goes to the
 * BillingRequest constructor.
 */
package com.nordanix.android;

import android.os.RemoteException;

/**
 * Confirms to the Market that the given purchase notifications were handled.
 */
class ConfirmRequest extends BillingRequest
{
    private final String[] notificationIds;

    ConfirmRequest(int startId, String[] notificationIds)
    {
        super(startId);
        this.notificationIds = notificationIds;
    }

    @Override
    protected long executeRequest() throws RemoteException
    {
        return GluGoogleIAP.billingService.queryBatch(GameLet.instance.getPackageName(), notificationIds);
    }
}
