/*
 * Declares the five cross-process calls that MarketBillingProxy marshals and MarketBillingStub
 * dispatches; any call can throw RemoteException when the binder transaction fails or the remote
 * side reports an exception.
 */
package com.billing;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

  int queryStatus(String packageName) throws RemoteException;
  long queryValue(String packageName, long nonce) throws RemoteException;
  long queryTimed(String packageName, long nonce, String notificationId) throws RemoteException;
  long queryBatch(String packageName, String[] notificationIds) throws RemoteException;
  PendingIntent getPendingIntent(String packageName, String productId) throws RemoteException;

}
