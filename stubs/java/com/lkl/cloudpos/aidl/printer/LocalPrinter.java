// Part of the Lakala POS SDK stand-in (com.lkl.cloudpos.aidl), a small replacement written from the
// app's calls: the printer of the local device. It keeps what it printed in memory, where a run or a
// test reads it with printed.lines(), and reports each job finished.
package com.lkl.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

import printer.PrintedLines;

public class LocalPrinter extends Binder implements AidlPrinter {

    public static final PrintedLines printed = new PrintedLines();

    public LocalPrinter() {
        attachInterface(this, AidlPrinter.Stub.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int getPrinterState() {
        return 0;
    }

    @Override
    public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
        StringBuilder line = new StringBuilder();
        for (PrintItemObj item : items) {
            line.append(item.getText() == null ? "" : item.getText());
            if (item.isWrap()) {
                printed.add(line.toString());
                line.setLength(0);
            }
        }
        if (line.length() > 0) {
            printed.add(line.toString());
        }
        listener.onPrintFinish();
    }

    @Override
    public void printBmp(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
            throws RemoteException {
        printed.add("[bitmap " + width + "x" + height + "]");
        listener.onPrintFinish();
    }

    @Override
    public void printBarCode(int width, int height, int leftOffset, int format, String code,
                             AidlPrinterListener listener) throws RemoteException {
        printed.add("[barcode " + code + "]");
        listener.onPrintFinish();
    }

    @Override
    public void setPrinterGray(int gray) {
    }
}
