// Stands in for the Market billing service (the outside in-app billing service the game binds to
// with com.android.vending.billing.MarketBillingService.BIND). It answers unpaid: it never opens a
// checkout, so no purchase is ever paid, and it sends no purchase notices.
package com.billing;

import android.app.PendingIntent;

import com.nordanix.googleiap.ResponseCode;

/**
 * The billing binder a host registers for the bind intent: billing is supported, every request
 * gets a new id, and no checkout is given.
 */
public class UnpaidBillingService extends MarketBillingStub {

  private long lastRequestId = 0;

  @Override
  public int queryStatus(String packageName) {
    return ResponseCode.RESULT_OK.ordinal();
  }

  @Override
  public synchronized long queryValue(String packageName, long nonce) {
    return ++lastRequestId;
  }

  @Override
  public synchronized long queryTimed(String packageName, long nonce, String notificationId) {
    return ++lastRequestId;
  }

  @Override
  public synchronized long queryBatch(String packageName, String[] notificationIds) {
    return ++lastRequestId;
  }

  @Override
  public PendingIntent getPendingIntent(String packageName, String productId) {
    // Always null, where Market billing hands back a PendingIntent that opens its checkout.
    return null;
  }
}
