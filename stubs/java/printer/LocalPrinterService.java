// Part of the Sunmi (woyou) printer service stand-in (printer.PrinterService), a small replacement
// written from the app's calls: the printer of the local device. It keeps the printed lines in memory,
// where a run or a test reads them with printedLines(), and reports each job done.
package printer;

import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class LocalPrinterService extends Binder implements PrinterService {

    private static final List<String> printed = new ArrayList<>();

    public LocalPrinterService() {
        attachInterface(this, PrinterService.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** The printed lines, oldest first. */
    public static synchronized List<String> printedLines() {
        return new ArrayList<>(printed);
    }

    public static synchronized void clearPrinted() {
        printed.clear();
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
        synchronized (LocalPrinterService.class) {
            for (String line : text.split("\n")) {
                printed.add(line);
            }
        }
        done(callback);
    }

    private static void done(PrinterCallbacks.PrintCallback callback) {
        if (callback != null) {
            callback.onRunResult(true);
        }
    }
}
