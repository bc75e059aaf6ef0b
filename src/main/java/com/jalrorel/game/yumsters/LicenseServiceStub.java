/*
 * Receiving side of the licensing Binder interface: asInterface returns the local object when the
 * binder lives in this process and otherwise wraps it in LicenseServiceProxy, while onTransact
 * turns call code 1 into checkLicense, wrapping the callback binder with CallbackAdapter.
 * Subclasses supply checkLicense.
 */
package com.jalrorel.game.yumsters;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class LicenseServiceStub extends Binder
  implements LicenseService
{
  public LicenseServiceStub()
  {
    // Registers this object under the descriptor so queryLocalInterface can find it.
    attachInterface(this, "com.android.vending.licensing.ILicensingService");
  }

  public static LicenseService asInterface(IBinder paramIBinder)
  {
    LicenseService localObject1;
    if (paramIBinder == null)
    {
      localObject1 = null;
    }
    else
    {
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.android.vending.licensing.ILicensingService");
      // An object in the same process is used directly, with no parcel round trip.
      if ((localIInterface != null) && ((localIInterface instanceof LicenseService)))
        localObject1 = (LicenseService)localIInterface;
      else
        localObject1 = new LicenseServiceProxy(paramIBinder);
    }
    return localObject1;
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
    throws RemoteException
  {
    boolean bool;
    switch (paramInt1)
    {
    case 1:
      paramParcel1.enforceInterface("com.android.vending.licensing.ILicensingService");
      // Arguments are read as long, string, then binder, the order the sender must write them.
      checkLicense(paramParcel1.readLong(), paramParcel1.readString(), CallbackAdapter.asInterface(paramParcel1.readStrongBinder()));
      bool = true;
      break;
    // interface descriptor query
    case 1598968902:
      paramParcel2.writeString("com.android.vending.licensing.ILicensingService");
      bool = true;
      break;
    default:
      // Other codes go to Binder's default handling.
      bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      break;
    }
    return bool;
  }
}
