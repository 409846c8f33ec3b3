// Stands in for com.lkl.cloudpos.aidl.system.AidlSystem (Lakala POS system SDK; the device is not
// rebuilt): a small replacement written from the app's calls. See LocalSystem for the values it gives.
package com.lkl.cloudpos.aidl.system;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlSystem extends IInterface {

    String getSerialNo() throws RemoteException;

    String getAndroidOsVersion() throws RemoteException;

    String getIMEI() throws RemoteException;

    String getIMSI() throws RemoteException;

    void getMerMsg(AidlMerListener listener) throws RemoteException;

    final class Stub {
        static final String DESCRIPTOR = "com.lkl.cloudpos.aidl.system.AidlSystem";

        private Stub() {
        }

        /** The service carried by the binder, or the local one when the binder carries none. */
        public static AidlSystem asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof AidlSystem) {
                    return (AidlSystem) local;
                }
            }
            return new LocalSystem();
        }
    }
}
