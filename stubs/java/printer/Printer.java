// Stands in for the Shangrui POS built-in printer that ShangruiPrintActivity prints on, named
// printer.Printer by the app (the device is not rebuilt): a small replacement written from the app's
// calls. It keeps the printed lines in memory, where a run or a test reads them with printed.lines().
package printer;

public class Printer {

    public static final PrintedLines printed = new PrintedLines();

    public void printText(String text) {
        printed.add(text.split("\n"));
    }
}
