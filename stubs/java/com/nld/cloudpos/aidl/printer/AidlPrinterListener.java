// Stands in for com.nld.cloudpos.aidl.printer.AidlPrinterListener (Newland POS printer SDK): a small
// replacement written from the app's calls.
package com.nld.cloudpos.aidl.printer;

import android.os.RemoteException;

public interface AidlPrinterListener {

    void onError(int errorCode) throws RemoteException;

    void onPrintFinish() throws RemoteException;

    abstract class Stub implements AidlPrinterListener {
    }
}
