/*
 * Receives the licensing service's reply to one checkLicense call; LicenseResultListener takes
 * that reply through verifyLicense.
 */
package com.jalrorel.game.yumsters;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The licensing service answers a checkLicense call through this: the response code, the signed
 * response text and its Base64 signature.
 */
public interface LicenseCallback extends IInterface {
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;
}
