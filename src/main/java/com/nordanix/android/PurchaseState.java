/*
 * Works through posted purchase messages: it drops any pending payment URL, verifies and records
 * the purchase held in PurchaseInfo.current, and asks the GluGoogleIAP provider to sync.
 */
package com.nordanix.android;

import android.util.Base64;

import java.util.ArrayList;

import com.nordanix.googleiap.PurchaseData;
import com.nordanix.googleiap.PurchaseParser;
import com.nordanix.googleiap.PurchaseRecorder;

/**
 * Handles, on the UI thread, the purchase work posted as messages 9 and 10.
 */
public class PurchaseState
{
    public static PurchaseState instance = null;

    public PurchaseState()
    {
        instance = this;
    }

    /**
     * Message 9: a payment URL caught by GameLet.openUrlOrBrowser, or a signed purchase from
     * iapRequest. The purchase counts only if its signature checks out against the billing key;
     * otherwise native code gets failure event 4 for the product.
     */
    public void processPendingPurchase()
    {
        if (ChartControl.instance != null && ChartControl.instance.pendingIapUrl != null)
        {
            // This build pays through the Market billing service only: the payment page is not opened.
            GameLog.log("IAP url dropped: " + ChartControl.instance.pendingIapUrl);
            ChartControl.instance.pendingIapUrl = null;
        }

        PurchaseInfo info = PurchaseInfo.current;
        // No product id means nothing is waiting, so the slot is left as it is.
        if (info.productId == null)
            return;
        // The slot is emptied before parsing, so each purchase is handled once even when
        // verification fails.
        PurchaseInfo.current = new PurchaseInfo();

        // The signature is kept decoded; it is re-encoded as single-line base64 for the parser, or
        // stays null when missing.
        String signature = (info.signature == null) ? null : Base64.encodeToString(info.signature, Base64.NO_WRAP);
        ArrayList purchases = PurchaseParser.parse(info.purchaseData, signature);
        if (purchases == null)
        {
            GluJNI.sendIapEvent(4, 0, info.productId);
            return;
        }
        // One parsed batch can hold several purchases; each is recorded with its own product,
        // order, payload and time.
        for (PurchaseData p : (ArrayList<PurchaseData>) purchases)
            PurchaseRecorder.record(GameLet.instance, p.productId, p.orderId, p.developerPayload, p.purchaseTime);
    }

    /**
     * Message 10: has the next tick hand native code the items waiting in the purchase stores.
     */
    public void syncPurchases()
    {
        // Only a GluGoogleIAP provider has stores to sync; any other provider makes this do
        // nothing.
        if (IapConfig.provider instanceof GluGoogleIAP)
            ((GluGoogleIAP) IapConfig.provider).syncStores();
    }
}
