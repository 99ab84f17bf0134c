/*
 * Client side of the binder interface: each method packs its arguments into a pooled Parcel, sends
 * it synchronously over the wrapped IBinder with a fixed transaction code, and unpacks the reply.
 * The codes, the interface token and the order of writes must match what
 * MarketBillingStub.onTransact reads, or calls reach the wrong case or misread data. Instances
 * come from MarketBillingStub.asInterface when the binder is not local.
 */
package com.billing;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class MarketBillingProxy implements IMarketBillingService {
  
  private IBinder remote;

  MarketBillingProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public int queryStatus(String packageName) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The token is checked by enforceInterface on the receiving side, and a mismatched
      // descriptor fails the call there.
      data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      data.writeString(packageName);
      // Flags 0 makes this a blocking two-way call, so reply holds the result when transact
      // returns.
      remote.transact(1, data, reply, 0);
      // Rethrows any exception the stub wrote into the reply, before the result is read.
      reply.readException();
      return reply.readInt();
    } finally {
      // Runs on success and on exception, so both pooled parcels are always recycled.
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public long queryValue(String packageName, long nonce) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      data.writeString(packageName);
      data.writeLong(nonce);
      remote.transact(5, data, reply, 0);
      reply.readException();
      return reply.readLong();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public long queryTimed(String packageName, long nonce, String notificationId) throws RemoteException  {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      data.writeString(packageName);
      data.writeLong(nonce);
      data.writeString(notificationId);
      remote.transact(3, data, reply, 0);
      reply.readException();
      return reply.readLong();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
  
  @Override
  public long queryBatch(String packageName, String[] notificationIds) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      data.writeString(packageName);
      data.writeStringArray(notificationIds);
      remote.transact(4, data, reply, 0);
      reply.readException();
      return reply.readLong();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public PendingIntent getPendingIntent(String packageName, String productId) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      data.writeString(packageName);
      data.writeString(productId);
      remote.transact(2, data, reply, 0);
      reply.readException();
      PendingIntent item = null;
      // The stub writes 1 before a PendingIntent and 0 for null, so a zero flag leaves item null.
      if (reply.readInt() != 0) {
        item = PendingIntent.CREATOR.createFromParcel(reply);
      }
      return item;
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }
  
}
