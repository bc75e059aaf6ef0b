/*
 * Carries license results across a Binder under the result listener descriptor. Within one
 * process, asInterface returns the adapter itself. Across processes, Proxy writes the interface
 * token, the response code, the signed data and the signature into a parcel and sends transaction
 * 1. onTransact on the receiving adapter checks the token, reads the three values back in the same
 * order and then calls verifyLicense.
 */
package com.jalrorel.game.yumsters;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of the answer callback; a subclass supplies verifyLicense. Transaction 1 carries
 * the response code, the signed data and the signature, in that order.
 */
abstract class CallbackAdapter extends Binder implements LicenseCallback {
    private static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";

    CallbackAdapter() {
        // Registering the descriptor is what lets queryLocalInterface find this object, so
        // asInterface skips the proxy within one process.
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, a binder in this process its own object, any other a proxy.
     */
    static LicenseCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof LicenseCallback) {
            return (LicenseCallback) local;
        }
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            // Throws unless the parcel starts with the token that Proxy writes.
            data.enforceInterface(DESCRIPTOR);
            verifyLicense(data.readInt(), data.readString(), data.readString());
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    private static final class Proxy implements LicenseCallback {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        @Override
        public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(responseCode);
                data.writeString(signedData);
                data.writeString(signature);
                // The call is one-way with no reply parcel, so it returns without waiting for
                // verifyLicense to run.
                this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
            }
            finally {
                data.recycle();
            }
        }
    }
}
