/*
 * Sends checkLicense to the service as a one-way binder transaction. The answer comes back later
 * through the listener's verifyLicense.
 */
package com.jalrorel.game.yumsters;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls a licensing service in another process. The arguments are written in the order
 * LicenseServiceStub.onTransact reads them, and the call does not wait for the service.
 */
final class LicenseServiceProxy implements LicenseService {
    private final IBinder remote;

    LicenseServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void checkLicense(long nonce, String packageName, LicenseCallback listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The interface token must match the one the service expects, or the service rejects
            // the call.
            data.writeInterfaceToken("com.android.vending.licensing.ILicensingService");
            data.writeLong(nonce);
            data.writeString(packageName);
            data.writeStrongBinder(listener.asBinder());
            // Transaction code 1 with FLAG_ONEWAY: transact returns without a reply, so no reply
            // parcel is passed.
            this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        }
        finally {
            // Returned to Parcel's pool even when transact throws.
            data.recycle();
        }
    }
}
