/*
 * Plain holder of one purchase's fields; PurchaseState replaces the static current slot with a
 * fresh empty object once it takes it.
 */
package com.nordanix.android;

/**
 * A purchase native code hands over with GluJNICallback.iapRequest, waiting for message 9.
 */
public class PurchaseInfo
{
    public static PurchaseInfo current = new PurchaseInfo();

    public String productId;
    public String orderId;
    /** The Market's signed purchase data. */
    public String purchaseData;
    /** Its signature, base64-decoded. */
    public byte[] signature;
}
