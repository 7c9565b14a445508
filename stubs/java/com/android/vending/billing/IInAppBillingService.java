/*
 * Stand-in for Google Play's in-app billing service interface (AIDL), which is not rebuilt here:
 * only the members that the app calls. No Play store answers, so no binder ever becomes a service.
 */
package com.android.vending.billing;

import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder service) {
            return null;
        }
    }
}
