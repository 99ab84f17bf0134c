/*
 * Server side of the binder interface: a subclass implements the five calls, and onTransact
 * decodes each incoming Parcel by its transaction code. It then invokes the matching method and
 * writes the result after the no-exception marker that the proxy's readException expects.
 * asInterface lets callers obtain the interface from any IBinder without knowing whether it lives
 * in this process.
 */
package com.billing;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class MarketBillingStub extends Binder implements IMarketBillingService {

  
  public MarketBillingStub() {
    // Registering this object under the descriptor lets queryLocalInterface return it for
    // in-process callers.
    this.attachInterface(this, "com.android.vending.billing.IMarketBillingService");
  }
    
  public static IMarketBillingService asInterface(IBinder obj) {
    if (obj == null) return null;
    IInterface inj = obj.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
    // A local stub is returned directly, which skips parceling; any other binder is wrapped in a
    // MarketBillingProxy.
    return ((inj != null) && (inj instanceof IMarketBillingService)) ? ((IMarketBillingService) inj) : (new MarketBillingProxy(obj));
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch(code) {
      // Answers descriptor queries without a token check.
      case IBinder.INTERFACE_TRANSACTION:
        reply.writeString("com.android.vending.billing.IMarketBillingService");
        return true;
      case 1: {
        data.enforceInterface("com.android.vending.billing.IMarketBillingService");
        int _result = this.queryStatus(data.readString());
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      case 5: {
        data.enforceInterface("com.android.vending.billing.IMarketBillingService");
        long _result = this.queryValue(data.readString(), data.readLong());
        reply.writeNoException();
        reply.writeLong(_result);
        return true;
      }
      case 3: {
        data.enforceInterface("com.android.vending.billing.IMarketBillingService");
        // Java evaluates arguments left to right, so the reads follow the proxy's write order:
        // string, long, string.
        long _result = this.queryTimed(data.readString(), data.readLong(), data.readString());
        reply.writeNoException();
        reply.writeLong(_result);
        return true;
      }
      case 4: {
        data.enforceInterface("com.android.vending.billing.IMarketBillingService");
        long _result = this.queryBatch(data.readString(), data.createStringArray());
        reply.writeNoException();
        reply.writeLong(_result);
        return true;
      }
      case 2: {
        data.enforceInterface("com.android.vending.billing.IMarketBillingService");
        PendingIntent _result = this.getPendingIntent(data.readString(), data.readString());
        reply.writeNoException();
        // The int flag tells the proxy whether a PendingIntent follows.
        if(_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      default: {
        // Unknown codes go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      }
    }
  }

}
