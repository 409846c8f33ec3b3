// Stands in for the Shangrui POS built-in printer that ShangruiPrintActivity prints on, named
// printer.Printer by the app (the device is not rebuilt): a small replacement written from the app's
// calls. It keeps the printed lines in memory, where a run or a test reads them with printedLines().
package printer;

import java.util.ArrayList;
import java.util.List;

public class Printer {

    private static final List<String> printed = new ArrayList<>();

    /** The printed lines, oldest first. */
    public static synchronized List<String> printedLines() {
        return new ArrayList<>(printed);
    }

    public static synchronized void clearPrinted() {
        printed.clear();
    }

    public void printText(String text) {
        synchronized (Printer.class) {
            for (String line : text.split("\n")) {
                printed.add(line);
            }
        }
    }
}
