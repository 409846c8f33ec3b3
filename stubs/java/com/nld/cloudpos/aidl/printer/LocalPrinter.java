// Part of the Newland POS SDK stand-in (com.nld.cloudpos.aidl), a small replacement written from the
// app's calls: the printer of the local device. It keeps what it printed in memory, where a run or a
// test reads it with printed.lines(), and reports each job finished.
package com.nld.cloudpos.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import printer.PrintedLines;

public class LocalPrinter extends Binder implements AidlPrinter {

    /** Error code given to start() when open() was not called. */
    public static final int ERROR_NOT_OPEN = 1;

    public static final PrintedLines printed = new PrintedLines();

    private boolean opened;
    private final List<String> queued = new ArrayList<>();

    public LocalPrinter() {
        attachInterface(this, AidlPrinter.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void open() {
        opened = true;
    }

    @Override
    public synchronized void printText(List<PrintItemObj> items) {
        for (PrintItemObj item : items) {
            queued.add(item.getText() == null ? "" : item.getText());
        }
    }

    @Override
    public void start(AidlPrinterListener listener) throws RemoteException {
        if (!opened) {
            listener.onError(ERROR_NOT_OPEN);
            return;
        }
        synchronized (this) {
            printed.addAll(queued);
            queued.clear();
        }
        listener.onPrintFinish();
    }
}
