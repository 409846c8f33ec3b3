// Stands in for com.nld.cloudpos.aidl.printer.AidlPrinter (Newland POS printer SDK; the device is not
// rebuilt): a small replacement written from the app's calls. See LocalPrinter for what it prints.
package com.nld.cloudpos.aidl.printer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {

    /** Connects to the print head; needed before start. */
    void open() throws RemoteException;

    /** Queues lines for the next start. */
    void printText(List<PrintItemObj> items) throws RemoteException;

    /** Prints what was queued. */
    void start(AidlPrinterListener listener) throws RemoteException;

    final class Stub {
        static final String DESCRIPTOR = "com.nld.cloudpos.aidl.printer.AidlPrinter";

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
