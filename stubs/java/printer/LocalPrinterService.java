// Part of the Sunmi (woyou) printer service stand-in (printer.PrinterService), a small replacement
// written from the app's calls: the printer of the local device. It keeps the printed lines in memory,
// where a run or a test reads them with printed.lines(), and reports each job done.
package printer;

import android.os.Binder;
import android.os.IBinder;

public class LocalPrinterService extends Binder implements PrinterService {

    public static final PrintedLines printed = new PrintedLines();

    public LocalPrinterService() {
        attachInterface(this, PrinterService.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void sendRAWData(byte[] data, PrinterCallbacks.PrintCallback callback) {
        done(callback);
    }

    @Override
    public void setFontSize(float size, PrinterCallbacks.PrintCallback callback) {
        done(callback);
    }

    @Override
    public void printText(String text, PrinterCallbacks.PrintCallback callback) {
        printed.add(text.split("\n"));
        done(callback);
    }

    private static void done(PrinterCallbacks.PrintCallback callback) {
        if (callback != null) {
            callback.onRunResult(true);
        }
    }
}
