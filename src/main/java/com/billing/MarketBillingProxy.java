package com.billing;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side. Each call is written into a Parcel and sent to the remote binder, then the reply is
 * read back.
 */
class MarketBillingProxy implements IMarketBillingService {
  
  private IBinder remote;

  MarketBillingProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public int queryStatus(String arg1) throws RemoteException {
    Parcel params = Parcel.obtain();
    Parcel data = Parcel.obtain();
    try {
      // This token must match the descriptor the stub enforces, or the remote side rejects the
      // call.
      params.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      params.writeString(arg1);
      // Code 1 pairs with the stub's case 1. Codes do not follow method order: queryValue uses 5.
      remote.transact(1, params, data, 0);
      // Rethrows an exception the remote side wrote before any result is read.
      data.readException();
      return data.readInt();
    } finally {
      // Recycled in finally so both parcels return to the pool even when transact throws.
      data.recycle();
      params.recycle();
    }
  }
  
  @Override
  public long queryValue(String type, long id) throws RemoteException {
    Parcel params = Parcel.obtain();
    Parcel data = Parcel.obtain();
    try {
      params.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      params.writeString(type);
      // Written after the string. The stub reads the fields back in the same order.
      params.writeLong(id);
      remote.transact(5, params, data, 0);
      data.readException();
      return data.readLong();
    } finally {
      data.recycle();
      params.recycle();
    }
  }
  
  @Override
  public long queryTimed(String arg1, long arg2, String arg3) throws RemoteException  {
    Parcel params = Parcel.obtain();
    Parcel data = Parcel.obtain();
    try {
      params.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      params.writeString(arg1);
      params.writeLong(arg2);
      params.writeString(arg3);
      remote.transact(3, params, data, 0);
      data.readException();
      return data.readLong();
    } finally {
      data.recycle();
      params.recycle();
    }
  }
  
  @Override
  public long queryBatch(String arg1, String[] arg2) throws RemoteException {
    Parcel params = Parcel.obtain();
    Parcel data = Parcel.obtain();
    try {
      params.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      params.writeString(arg1);
      params.writeStringArray(arg2);
      remote.transact(4, params, data, 0);
      data.readException();
      return data.readLong();
    } finally {
      data.recycle();
      params.recycle();
    }
  }

  @Override
  public PendingIntent getPendingIntent(String arg1, String arg2) throws RemoteException {
    Parcel params = Parcel.obtain();
    Parcel data = Parcel.obtain();
    try {
      params.writeInterfaceToken("com.android.vending.billing.IMarketBillingService");
      params.writeString(arg1);
      params.writeString(arg2);
      remote.transact(2, params, data, 0);
      data.readException();
      PendingIntent item = null;
      // A leading int marks presence. 0 means the remote returned null and no PendingIntent
      // follows.
      if (data.readInt() != 0) {
        item = PendingIntent.CREATOR.createFromParcel(data);
      }
      return item;
    } finally {
      data.recycle();
      params.recycle();
    }
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }
  
}
