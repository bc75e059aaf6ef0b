/*
 * Binder interface with one call asking a licensing service to check a license and answer through
 * a callback.
 */
package com.jalrorel.game.yumsters;

import android.os.IInterface;
import android.os.RemoteException;

public interface LicenseService
  extends IInterface
{
  public abstract void checkLicense(long paramLong, String paramString, LicenseCallback paramLicenseCallback)
    throws RemoteException;
}
