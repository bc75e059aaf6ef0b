/*
 * Checks the app's licence through the store's licensing service. checkLicense answers at once
 * when the policy already allows access; otherwise it builds a request with a random nonce and
 * either binds to the service and queues the request until onServiceConnected drains the queue,
 * or, when already bound, sends it at once. Sent requests stay in pendingRequests until
 * removeRequest drops them, and the last removal unbinds. Failures are reported to the policy as
 * RETRY, and the policy then decides the callback.
 */
package com.jalrorel.game.yumsters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public final class LicenseChecker
implements ServiceConnection {
    private static final SecureRandom random = new SecureRandom();
    private final Context context;
    private final LicensePolicy policy;
    PublicKey publicKey;
    final Set pendingRequests = new HashSet();
    private final String packageName;
    private final String versionCode;
    private final Queue requestQueue = new LinkedList();
    private LicenseService service;
    Handler handler;

    public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        // A malformed key makes the constructor throw IllegalArgumentException.
        this.publicKey = LicenseChecker.decodePublicKey(encodedPublicKey);
        this.packageName = this.context.getPackageName();
        this.versionCode = LicenseChecker.getVersionCode(context, this.packageName);
        // The handler runs on this background looper until destroy quits it.
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    private static String getVersionCode(Context context, String packageName) {
        String versionCode = "";
        try {
            versionCode = String.valueOf(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e) {
            // an unknown package leaves the version empty
        }
        return versionCode;
    }

    /**
     * Base64 text is decoded to X.509 bytes and turned into an RSA key; bad text or key bytes give
     * IllegalArgumentException, a platform without RSA gives RuntimeException.
     */
    private static PublicKey decodePublicKey(String encodedKey) {
        try {
            byte[] keyBytes = Base64Util.decode(encodedKey);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        catch (DecodingException e) {
            throw new IllegalArgumentException(e);
        }
        catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }

    synchronized void removeRequest(LicenseRequest request) {
        this.pendingRequests.remove(request);
        if (this.pendingRequests.isEmpty()) {
            this.unbindFromService();
        }
    }

    /**
     * Needs service to be non-null. A request moves to pendingRequests only once the remote call
     * is accepted; a RemoteException sends it to onRequestFailed instead, and the loop still
     * drains the rest.
     */
    private void processQueue() {
        LicenseRequest request;
        while ((request = (LicenseRequest)this.requestQueue.poll()) != null) {
            try {
                this.service.checkLicense(request.getNonce(), request.getPackageName(), new LicenseResultListener(this, request));
                this.pendingRequests.add(request);
            }
            catch (RemoteException e) {
                this.onRequestFailed(request);
            }
        }
    }

    /**
     * The callback gets whatever allowAccess returns after the policy has seen RETRY.
     */
    final synchronized void onRequestFailed(LicenseRequest request) {
        this.policy.processServerResponse(LicenseResponse.RETRY, null);
        if (this.policy.allowAccess()) {
            request.getCallback().allow();
        } else {
            request.getCallback().dontAllow();
        }
    }

    private void unbindFromService() {
        if (this.service != null) {
            try {
                this.context.unbindService(this);
            }
            catch (IllegalArgumentException e) {
                // the service was not bound
            }
            this.service = null;
        }
    }

    private static int nextNonce() {
        return random.nextInt();
    }

    /**
     * Unbinding first clears service; work posted to the handler after this is not run, because
     * its looper has quit.
     */
    public final synchronized void destroy() {
        this.unbindFromService();
        this.handler.getLooper().quit();
    }

    /**
     * The parameter is the callback that receives allow, dontAllow or applicationError.
     */
    public final synchronized void checkLicense(LicenseCheckerCallback sound) {
        if (this.policy.allowAccess()) {
            sound.allow();
        } else {
            LicenseRequest request = new LicenseRequest(this.policy, new LicenseProvider(), sound, LicenseChecker.nextNonce(), this.packageName, this.versionCode);
            if (this.service == null) {
                try {
                    // Flag 1 is BIND_AUTO_CREATE; the request waits in the queue until the
                    // connection arrives, and a refused bind goes straight to the RETRY path.
                    if (this.context.bindService(new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"), this, 1)) {
                        this.requestQueue.offer(request);
                    } else {
                        this.onRequestFailed(request);
                    }
                }
                catch (SecurityException e) {
                    // A SecurityException from binding reports an application error, and the
                    // request is dropped.
                    sound.applicationError();
                }
            } else {
                this.requestQueue.offer(request);
                this.processQueue();
            }
        }
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.service = LicenseServiceStub.asInterface(iBinder);
        this.processQueue();
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName componentName) {
        // Queued requests stay queued; the next checkLicense binds again because service is null.
        this.service = null;
    }
}
