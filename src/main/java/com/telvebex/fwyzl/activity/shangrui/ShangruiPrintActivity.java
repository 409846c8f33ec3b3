/*
 * Prints bill text on a connected printer, then finishes with RESULT_OK on success or
 * RESULT_CANCELED on any failure. Callers start it through actionStartForResult, which screens the
 * text size first. onCreate reads the extras, and once onConnected reports a printer, printBill
 * checks the state and prints. Every outcome goes through showPrintResult, which finishes the
 * activity in both branches.
 */
package com.telvebex.fwyzl.activity.shangrui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import printer.Printer;

import com.telvebex.fwyzl.saas.R;

import util.StringUtils;

public class ShangruiPrintActivity
        extends ShangruiBaseActivity {

    private Printer printer;
    private TextView messageView;
    private ProgressBar progressBar;

    private String printBillInfo;
    /**
     * True when actionStartForResult rejected the text as too large; the text extra is then empty.
     */
    private boolean printContentTooLarge;

    /**
     * Both branches finish the activity; only the result code differs.
     */
    private void showPrintResult(String message, boolean success) {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.messageView.setText(message);
        this.showToastOrMsgBox(message);
        if (success) {
            this.setResult(Activity.RESULT_OK, new Intent());
            this.finish();
        } else {
            this.setResult(Activity.RESULT_CANCELED, new Intent());
            this.finish();
        }
    }

    private void readPrintArgs() {
        final Intent i = this.getIntent();
        this.printBillInfo = i.getStringExtra("printBillInfo");
        // Missing extras give null text and false, so a start without extras ends with the
        // empty-content message.
        this.printContentTooLarge = i.getBooleanExtra("isPrintContentTooLarge", false);
    }

    /**
     * Posts to the UI thread before touching views. The exception message is shown in parentheses
     * after the generic printer error text.
     */
    private void showPrinterError( String msg){

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPrintResult(
                        String.format("%s(%s)", getString(R.string.printer_error), msg)
                        , false
                );
            }
        });
    }

    private void showPrintSuccess() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPrintResult(getString(R.string.printer_success), true);
            }
        });

    }



    /**
     * On failure the connection message is shown and the activity finishes with RESULT_CANCELED
     * without printing.
     */
    @Override
    public void onConnected(boolean success, Printer printer, String message) {
        if (success) {
            this.printer = printer;
            printBill();
        } else {
            showPrintResult(message, false);
        }
    }

    /**
     * A null text becomes empty. Text that fails the GB2312 size check with factor 0.9 is not put
     * in the intent; only the too-large flag is, so printBill reports it after connecting. The
     * context must be an Activity.
     */
    public static void actionStartForResult(Context context, String printBillInfo, int requestCode) {
        if (printBillInfo == null)
            printBillInfo = StringUtils.emptyString();
        final Intent i = new Intent(context, ShangruiPrintActivity.class);
        if (StringUtils.isStringWithinSize(
                printBillInfo, 0.9, "GB2312")
        ) {
            i.putExtra("printBillInfo", printBillInfo);
            i.putExtra("isPrintContentTooLarge", false);
        } else {
            i.putExtra("printBillInfo", StringUtils.emptyString());
            i.putExtra("isPrintContentTooLarge", true);
        }

        ((Activity) context).startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shangrui_print);

        hideKeyboard();
        this.messageView = (TextView) this.findViewById(R.id.tvMessage);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        this.readPrintArgs();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.printer = null;
    }

    /**
     * Checks run in a fixed order: no printer, then too large, then empty text. A too-large bill
     * is reported as too large, never as empty, even though its stored text is empty.
     */
    private void printBill() {
        if (this.printer == null) {

            this.showPrintResult( getString(R.string.printer_not_found), false);

            return;
        }
        if (this.printContentTooLarge) {
            this.showPrintResult(
                    getString(R.string.print_content_too_large), false);

            return;
        }
        if (StringUtils.isNullOrTrimEmpty(this.printBillInfo)) {
            this.showPrintResult( getString(R.string.print_content_empty), false);

            return;
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.messageView.setText(this.getString(R.string.printer_working));
        // Any exception from printText becomes a failed result carrying its message. Success is
        // reported only after printText returns.
        try {
            this.printer.printText(this.printBillInfo);
            this.showPrintSuccess();
        } catch (Exception e) {
            this.showPrinterError( e.getMessage());
        }
    }

}
