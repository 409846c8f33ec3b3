/*
 * Shows a print screen that sends one bill text to a printer and hands the caller RESULT_OK or
 * RESULT_CANCELED. The caller goes through actionStartForResult, which puts the text in the intent
 * only when it passes a size check, and otherwise puts an empty text and a too-large flag.
 * onCreate binds the views and reads those extras. Printing starts only when onDeviceConnected
 * supplies a printer, and a failed bind ends the screen at once. Printer callbacks are sent back
 * to the UI thread, and every outcome ends in showMessageAndFinish.
 */
package com.telvebex.fwyzl.activity.woyouxinxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import printer.PrinterCallbacks;
import printer.PrinterService;

import util.StringUtils;

public class WoyouxinxiPrintActivity extends WoyouxinxiBaseActivity {
    private PrinterService printer;

    private TextView messageView;
    private ProgressBar progressBar;

    private String printBillInfo;
    private boolean contentTooLarge;

    /**
     * Common exit for every outcome. It hides the progress bar, shows the message both in the view
     * and through showToastOrMsgBox, sets OK or CANCELED with an empty intent, and closes the
     * activity.
     */
    private void showMessageAndFinish(String message, boolean printSuccess) {
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setText(message);

        showToastOrMsgBox(message);

        if (printSuccess) {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    private void readIntentExtras() {
        Intent statusIntent = getIntent();
        printBillInfo = statusIntent.getStringExtra("printBillInfo");
        // Both extras are written by actionStartForResult. If the screen is started some other
        // way, the flag defaults to false and the text may be null, which startPrinting reports as
        // empty.
        contentTooLarge = statusIntent.getBooleanExtra("isPrintContentTooLarge", false);
    }

    private void reportPrinterError() {
        // The printer callbacks below call this. Views are only changed inside runOnUiThread,
        // whatever thread the callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.printer_error);
                showMessageAndFinish(message, false);
            }
        });
    }

    private void reportPrinterSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.printer_success);
                showMessageAndFinish(message, true);
            }
        });
    }

    // 内容过大时不传递内容，由打印界面提示
    public static void actionStartForResult(Context ctx, String printBillInfo, int requestCode) {
        // A null bill becomes an empty string so the size check gets a string. startPrinting then
        // rejects it as empty content.
        if (printBillInfo == null) {
            printBillInfo = StringUtils.emptyString();
        }
        Intent startIntent = new Intent(ctx, WoyouxinxiPrintActivity.class);
        // Text that fails the 0.9 / GB2312 check is not put in the intent. Only the flag travels,
        // and the print screen shows the too-large message.
        if (StringUtils.isStringWithinSize(printBillInfo, 0.9, "GB2312")) {
            startIntent.putExtra("printBillInfo", printBillInfo);
            startIntent.putExtra("isPrintContentTooLarge", false);
        } else {
            startIntent.putExtra("printBillInfo", StringUtils.emptyString());
            startIntent.putExtra("isPrintContentTooLarge", true);
        }
        ((Activity) ctx).startActivityForResult(startIntent, requestCode);
    }

    /**
     * Guards run in a fixed order: no printer, then too large, then blank text. Each one finishes
     * with its own message before anything is sent to the device.
     */
    private void startPrinting() {
        if (printer == null) {
            String message = getString(R.string.printer_not_found);
            showMessageAndFinish(message, false);
            return;
        }

        if (contentTooLarge) {
            String message = getString(R.string.print_content_too_large);
            showMessageAndFinish(message, false);
            return;
        }

        if (StringUtils.isNullOrTrimEmpty(printBillInfo)) {
            String message = getString(R.string.print_content_empty);
            showMessageAndFinish(message, false);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.printer_working));

        try {
            // The raw bytes and the font size go out before the text in this order, so they reach
            // the printer ahead of the bill.
            printer.sendRAWData(new byte[] { 0x1B, 'E', 0x01 }, null);
            printer.setFontSize(24, null);
            printer.printText(printBillInfo, new PrinterCallbacks.PrintCallback() {
                @Override
                public void onReturnString(String result) {
                }

                @Override
                public void onRunResult(boolean isSuccess) {
                    // Success is decided only by onRunResult. onReturnString ignores its value.
                    if (isSuccess) {
                        reportPrinterSuccess();
                    } else {
                        reportPrinterError();
                    }
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    reportPrinterError();
                }
            });
        } catch (Exception e) {
            // An exception while sending takes the same error exit as a failed or raised callback.
            reportPrinterError();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        hideKeyboard();

        messageView = (TextView) findViewById(R.id.tvMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        readIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The printer reference is dropped when the activity is destroyed.
        printer = null;
    }
    
    @Override
    public void onDeviceConnected(PrinterService printer) {
        this.printer = printer;
        // Printing cannot start in onCreate because printer stays null until this callback
        // provides it.
        startPrinting();
    }

    @Override
    public void onBindState(boolean success) {
        // Only a failed bind is handled here. On success the screen waits for onDeviceConnected.
        if (!success) {
            String message = getString(R.string.printer_not_found);
            showMessageAndFinish(message, false);
        }
    }
}
