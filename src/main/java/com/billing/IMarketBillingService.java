package com.billing;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Each method maps to one binder transaction code. The proxy and the stub must agree on the codes
 * and on the argument order.
 */
public interface IMarketBillingService extends IInterface {

  int queryStatus(String passedInString) throws RemoteException;
  long queryValue(String passedInString, long passedInLong) throws RemoteException;
  long queryTimed(String passedInString1, long passedInLong, String passedInString2) throws RemoteException;
  long queryBatch(String passedInString, String[] passedInStringsArray) throws RemoteException;
  PendingIntent getPendingIntent(String passedInString1, String passedInString2) throws RemoteException;

}
