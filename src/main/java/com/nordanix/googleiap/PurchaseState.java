/*
 * The order matters: parse compares purchaseState with ordinal(), so PURCHASED must stay first, as
 * code 0.
 */
package com.nordanix.googleiap;

/**
 * State of an order in the Market's signed purchase data. The ordinal is the code there.
 */
public enum PurchaseState
{
    PURCHASED,
    CANCELED,
    REFUNDED
}
