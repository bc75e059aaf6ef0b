package com.jalrorel.game.yumsters;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

/**
 * Stand-in for the platform's licensing service, which can't be had here: a run binds it in the
 * service's place. It refuses every request. It answers code 1 (not licensed), and as it holds no
 * signing key its answer is unsigned, so LicenseChecker reads it as unverified and refuses too.
 * Like the platform's service it answers after checkLicense has returned, on the main thread.
 */
public final class RefusingLicenseService extends LicenseServiceStub {
    private static final int NOT_LICENSED = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void checkLicense(long nonce, String packageName, LicenseCallback listener) {
        this.handler.post(() -> {
            try {
                // Ignores the nonce and the package name, while the platform's service puts both
                // into its signed data.
                listener.verifyLicense(NOT_LICENSED, "", "");
            }
            catch (RemoteException e) {
                // the caller has gone
            }
        });
    }
}
