/*
 * Turns the Market's purchase payload into PurchaseData objects, but only after checking an RSA
 * signature over the exact payload string. parse verifies first, then reads the "orders" array of
 * the JSON object and keeps only orders in the PURCHASED state. Any JSON error rejects the whole
 * payload rather than returning the orders read so far. verify rebuilds the public key from
 * BILLING_KEY on every call and reports any decoding or crypto failure as false.
 */
package com.nordanix.googleiap;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nordanix.android.GameLog;

/**
 * Checks the Market's signed purchase data against the app's billing key and reads the
 * purchased orders from it.
 */
public class PurchaseParser
{
    /** The app's billing key (base64 X.509 RSA). The project holds none, so every signature is rejected. */
    private static final String BILLING_KEY = null;

    /**
     * A list of PurchaseData for the purchased orders, or null when the signature or the data is bad.
     */
    public static ArrayList parse(String signedData, String signature)
    {
        // Null inputs stop here, so verify never sees null.
        if (signedData == null || signature == null || !verify(signedData, signature))
        {
            GameLog.log("purchase data rejected: signature not verified");
            return null;
        }

        ArrayList purchases = new ArrayList();
        try
        {
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            // A missing or non-array "orders" value leaves orders null, which gives an empty list
            // rather than null.
            for (int i = 0; orders != null && i < orders.length(); i++)
            {
                JSONObject order = orders.getJSONObject(i);
                // An order without purchaseState gets -1, which matches no ordinal, so it is
                // skipped; CANCELED (1) and REFUNDED (2) are skipped as well.
                if (order.optInt("purchaseState", -1) != PurchaseState.PURCHASED.ordinal())
                    continue;
                PurchaseData p = new PurchaseData();
                p.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
                // getString throws when productId is absent, and the catch below then rejects the
                // whole payload.
                p.productId = order.getString("productId");
                p.orderId = order.optLong("orderId");
                p.developerPayload = order.optString("developerPayload", null);
                p.purchaseTime = order.optLong("purchaseTime");
                purchases.add(p);
            }
        }
        catch (JSONException e)
        {
            GameLog.log("purchase data rejected", e);
            return null;
        }
        return purchases;
    }

    private static boolean verify(String signedData, String signature)
    {
        if (BILLING_KEY == null)
            return false;
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BILLING_KEY, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the payload exactly as received, so the
            // JSON must not be re-serialised before it is checked.
            check.update(signedData.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
