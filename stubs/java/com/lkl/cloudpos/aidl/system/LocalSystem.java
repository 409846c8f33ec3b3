// Part of the Lakala POS SDK stand-in (com.lkl.cloudpos.aidl), a small replacement written from the
// app's calls: the system service of the local device. The terminal's serial number and merchant
// numbers are what a run sets in the static fields (empty by default).
package com.lkl.cloudpos.aidl.system;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

public class LocalSystem extends Binder implements AidlSystem {

    public static String serialNo = "";
    public static String merchantId = "";
    public static String terminalId = "";

    public LocalSystem() {
        attachInterface(this, AidlSystem.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public String getSerialNo() {
        return serialNo;
    }

    @Override
    public String getAndroidOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getIMEI() {
        return "";
    }

    @Override
    public String getIMSI() {
        return "";
    }

    @Override
    public void getMerMsg(AidlMerListener listener) throws RemoteException {
        if (merchantId.isEmpty()) {
            listener.onFail(-1);
        } else {
            listener.onSuccess(merchantId, terminalId);
        }
    }
}
