/*
 * Prints a text bill on the device printer through an AIDL device service. The caller's launcher
 * checks the bill's size for the GB2312 charset and passes either the text or an empty string with
 * a too-large flag. When the base class reports a connected service, the printer interface is
 * fetched and printing starts. If binding fails, the activity finishes with an error. Printing
 * runs on a worker thread. The printer listener's callbacks go back to the main thread, show a
 * message and finish with RESULT_OK or RESULT_CANCELED.
 */
package com.telvebex.fwyzl.activity.newland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nld.cloudpos.aidl.AidlDeviceService;
import com.nld.cloudpos.aidl.printer.AidlPrinter;
import com.nld.cloudpos.aidl.printer.AidlPrinterListener;
import com.nld.cloudpos.aidl.printer.PrintItemObj;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class NewlandPrintActivity extends NewlandBaseActivity {
    private AidlDeviceService deviceService;
    private AidlPrinter printer;
    private String billInfo;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Set only from the launcher's Intent flag; when true, billInfo holds an empty string.
     */
    private boolean isContentTooLarge;

    /**
     * Shows the message in the view and as a toast, then finishes with an empty result Intent.
     * Only the result code differs between success and failure.
     */
    private void finishWithResult(final String msg, boolean success) {
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setText(msg);
        showToastOrMsgBox(msg);
        int resultCode;
        if(success) {
            resultCode = RESULT_OK;
            Intent resultIntent = new Intent();
            setResult(resultCode, resultIntent);
            finish();
        } else {
            resultCode = RESULT_CANCELED;
            Intent resultIntent = new Intent();
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        billInfo = intent.getStringExtra("printBillInfo");
        // Defaults to false when the extra is absent.
        isContentTooLarge = intent.getBooleanExtra("isPrintContentTooLarge", false);
    }

    private void showError(final String message) {
        // Callers include the printer listener and the worker thread, so finishing is moved onto
        // the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(message, false);
            }
        });
    }

    public static void actionStartForResult(Context fromContext, String printBill, int requestCode) {
        if(printBill == null) {
            // Null becomes an empty string, which startPrint later reports as print_content_empty.
            printBill = StringUtils.emptyString();
        }
        Intent intent = new Intent(fromContext, NewlandPrintActivity.class);
        // When StringUtils.isStringWithinSize rejects the text with the 0.9 and GB2312 arguments,
        // the text is not placed in the Intent; only the flag travels, and startPrint reports
        // print_content_too_large.
        if(StringUtils.isStringWithinSize(printBill, 0.9, "GB2312")) {
            intent.putExtra("printBillInfo", printBill);
            intent.putExtra("isPrintContentTooLarge", false);
        } else {
            intent.putExtra("printBillInfo", StringUtils.emptyString());
            intent.putExtra("isPrintContentTooLarge", true);
        }
        ((Activity) fromContext).startActivityForResult(intent, requestCode);
    }

    private void showPrintSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(getString(R.string.printer_success), true);
            }
        });
    }

    private void startPrint() {
        // The checks run in this order: device, size, then emptiness. A too-large bill with empty
        // text therefore reports print_content_too_large.
        boolean printCondition = (deviceService != null && printer != null);
        if(!printCondition) {
            finishWithResult(getString(R.string.printer_not_found), false);
            return;
        }

        if(isContentTooLarge) {
            finishWithResult(getString(R.string.print_content_too_large), false);
            return;
        }

        if(StringUtils.isNullOrTrimEmpty(billInfo)) {
            finishWithResult(getString(R.string.print_content_empty), false);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.printer_working));

        final List<PrintItemObj> items = new ArrayList<>();
        // Each line becomes one print item; "A\nB" gives two items, and because split drops
        // trailing empty strings, "A\n" gives one.
        String[] pieces = billInfo.split("\n");
        for (String item: pieces) {
            items.add(new PrintItemObj(item));
        }

        // The remote printer calls run off the main thread; results come back only through the
        // listener or the RemoteException branch.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // open, printText and start run in this order. start registers the listener
                    // that later reports completion or an error.
                    printer.open();   // 连接
                    printer.printText(items);
                    printer.start(new AidlPrinterListener.Stub() {
                        //异常
                        @Override
                        public void onError(int errorCode) throws RemoteException {
                            // The numeric error code is appended directly after the printer_error
                            // text.
                            showError(getString(R.string.printer_error) + errorCode);
                        }

                        @Override
                        public void onPrintFinish() throws RemoteException {
                            showPrintSuccess();
                        }
                    });
                } catch (RemoteException e) {
                    showError(getString(R.string.printer_error));
                }
            }
        }).start();
    }

    @Override
    public void onBindState(boolean bindState) {
        // Only a failed bind finishes here; a successful one waits for onDeviceConnected to start
        // printing.
        if(!bindState) {
            finishWithResult(getString(R.string.printer_not_found), false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        hideKeyboard();
        messageView = findViewById(R.id.tvMessage);
        progressBar = findViewById(R.id.progressBar);
        readIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceService = null;
    }

    @Override
    public void onDeviceConnected(AidlDeviceService service) {
        deviceService = service;
        try {
            // The printer binder is taken from the service and printing starts at once; a
            // RemoteException here is reported as printer_not_found.
            printer = AidlPrinter.Stub.asInterface(service.getPrinter());
            startPrint();
        } catch (RemoteException e) {
            showError(getString(R.string.printer_not_found));
        }
    }
}
