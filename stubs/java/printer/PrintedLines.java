// Part of the printer stand-ins: what one stand-in printer printed (printer.Printer,
// printer.LocalPrinterService, and the Lakala and Newland SDK stand-ins' LocalPrinter each keep
// one, as the static field printed), in memory, where a run or a test reads it with lines().
package printer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class PrintedLines {

    private final List<String> printed = new ArrayList<>();

    /** The printed lines, oldest first. */
    public synchronized List<String> lines() {
        return new ArrayList<>(printed);
    }

    public synchronized void clear() {
        printed.clear();
    }

    public synchronized void add(String... lines) {
        printed.addAll(Arrays.asList(lines));
    }

    public synchronized void addAll(Collection<String> lines) {
        printed.addAll(lines);
    }
}
