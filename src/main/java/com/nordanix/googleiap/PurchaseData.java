/*
 * Filled by PurchaseParser.parse for each PURCHASED order. productId must be present; the other
 * fields become 0 or null when the order lacks them.
 */
package com.nordanix.googleiap;

/**
 * One purchased order from the Market's signed purchase data.
 */
public class PurchaseData
{
    /** Notification to confirm to the Market, or null. */
    public String notificationId;
    public String productId;
    public long orderId;
    public String developerPayload;
    public long purchaseTime;
}
