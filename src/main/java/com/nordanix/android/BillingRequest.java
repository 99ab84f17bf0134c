/*
 * Sends one request to a remote billing service, or queues it when no service is bound.
 * sendOrQueue first tries sendRequest, which runs the subclass's executeRequest only while
 * GluGoogleIAP.billingService is set. If that fails, it asks for a service binding and adds the
 * request to GluGoogleIAP.pendingRequests. A RemoteException clears the shared service reference,
 * so later sends queue until the reference is set again.
 */
package com.nordanix.android;

import android.os.RemoteException;

import com.nordanix.googleiap.ResponseCode;

public abstract class BillingRequest
{
    private final int startId;
    protected long requestId;

    public BillingRequest(final int startId)
    {
        this.startId = startId;
    }

    public int getStartId()
    {
        return startId;
    }

    protected abstract long executeRequest() throws RemoteException;

    protected void onRemoteException(final RemoteException ex)
    {
        GameLog.log("remote billing service crashed", ex);
        GluGoogleIAP.billingService = null;
    }

    protected void handleResponse(final ResponseCode responseCode)
    {
        // do nothing
    }

    public boolean sendOrQueue()
    {
        if (sendRequest())
        {
            return true;
        }

        if (GluGoogleIAP.instance.bindBillingService())
        {
            GameLog.log("Adding pending request...");
            GluGoogleIAP.pendingRequests.add(this);
            return true;
        }        

        return false;
    }

    public boolean sendRequest()
    {
        GameLog.log(getClass().getSimpleName());

        if (GluGoogleIAP.billingService != null)
        {
            try
            {
                requestId = executeRequest();
                GameLog.log("request id: " +requestId);

                // A negative id still counts as sent; only the lookup map entry is skipped.
                if (requestId >= 0) 
                {
                    GluGoogleIAP.requestsById.put(requestId, this);
                }

                return true;
            }
            catch (RemoteException ex)
            {
                onRemoteException(ex);
            }
        }

        return false;
    }    
}
