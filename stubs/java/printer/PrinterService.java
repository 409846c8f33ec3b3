// Stands in for the Sunmi (woyou) built-in printer service that WoyouxinxiPrintActivity binds to, named
// printer.PrinterService by the app (the device's service is not rebuilt): a small replacement written
// from the app's calls. See LocalPrinterService for what it prints.
package printer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterService extends IInterface {

    /** Sends printer commands as they are (callback may be null). */
    void sendRAWData(byte[] data, PrinterCallbacks.PrintCallback callback) throws RemoteException;

    void setFontSize(float size, PrinterCallbacks.PrintCallback callback) throws RemoteException;

    void printText(String text, PrinterCallbacks.PrintCallback callback) throws RemoteException;

    final class Stub {
        static final String DESCRIPTOR = "printer.PrinterService";

        private Stub() {
        }

        /** The service carried by the binder, or the local printer when the binder carries none. */
        public static PrinterService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof PrinterService) {
                    return (PrinterService) local;
                }
            }
            return new LocalPrinterService();
        }
    }
}
