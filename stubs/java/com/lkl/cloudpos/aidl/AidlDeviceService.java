// Stands in for com.lkl.cloudpos.aidl.AidlDeviceService (the Lakala POS device service SDK; the device
// itself is not rebuilt): a small replacement written from the app's calls. The local service hands out
// the local printer and system service of this package.
package com.lkl.cloudpos.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lkl.cloudpos.aidl.printer.LocalPrinter;
import com.lkl.cloudpos.aidl.system.LocalSystem;

public interface AidlDeviceService extends IInterface {

    IBinder getPrinter() throws RemoteException;

    IBinder getSystemService() throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceService {
        private static final String DESCRIPTOR = "com.lkl.cloudpos.aidl.AidlDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service carried by the binder, or the local device when the binder carries none. */
        public static AidlDeviceService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof AidlDeviceService) {
                    return (AidlDeviceService) local;
                }
            }
            return new Stub() {
                @Override
                public IBinder getPrinter() {
                    return new LocalPrinter();
                }

                @Override
                public IBinder getSystemService() {
                    return new LocalSystem();
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
