// Stands in for com.lkl.cloudpos.aidl.printer.AidlPrinter (Lakala POS printer SDK; the device is not
// rebuilt): a small replacement written from the app's calls. See LocalPrinter for what it prints.
package com.lkl.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {

    int getPrinterState() throws RemoteException;

    void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException;

    void printBmp(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener) throws RemoteException;

    void printBarCode(int width, int height, int leftOffset, int format, String code, AidlPrinterListener listener)
            throws RemoteException;

    void setPrinterGray(int gray) throws RemoteException;

    final class Stub {
        static final String DESCRIPTOR = "com.lkl.cloudpos.aidl.printer.AidlPrinter";

        private Stub() {
        }

        /** The printer carried by the binder, or a local printer when the binder carries none. */
        public static AidlPrinter asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof AidlPrinter) {
                    return (AidlPrinter) local;
                }
            }
            return new LocalPrinter();
        }
    }
}
