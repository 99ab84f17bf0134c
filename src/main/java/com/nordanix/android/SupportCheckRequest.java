package com.nordanix.android;

import android.os.RemoteException;

import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.PurchaseRecorder;
import com.nordanix.googleiap.ResponseCode;

/**
 * Asks the Market whether billing is supported and tells the observer. The answer comes at once,
 * so the request is never registered.
 */
class SupportCheckRequest extends BillingRequest
{
    SupportCheckRequest()
    {
        super(-1);
    }

    @Override
    protected long executeRequest() throws RemoteException
    {
        int status = GluGoogleIAP.billingService.queryStatus(GameLet.instance.getPackageName());
        PurchaseObserver observer = PurchaseRecorder.getObserver();
        if (observer != null)
            observer.onBillingSupported(status == ResponseCode.RESULT_OK.ordinal());
        return -1;
    }
}
