// Stands in for com.lkl.cloudpos.aidl.printer.AidlPrinterListener (Lakala POS printer SDK): a small
// replacement written from the app's calls.
package com.lkl.cloudpos.aidl.printer;

import android.os.RemoteException;

public interface AidlPrinterListener {

    void onError(int errorCode) throws RemoteException;

    void onPrintFinish() throws RemoteException;

    abstract class Stub implements AidlPrinterListener {
    }
}
