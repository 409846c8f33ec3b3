/*
 * Receives bill text through the launch Intent, checks it once the screen is shown, sends it to
 * the built-in printer and closes with a result. Oversized text is caught by actionStartForResult
 * before launch, so only a flag crosses the Intent, and the screen reports the problem instead of
 * printing. Every branch of printBill ends in showResultAndFinish, which shows the message, sets
 * the result and finishes.
 */
package com.telvebex.fwyzl.activity.ipos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.saas.R;

import printer.Printer;

import util.StringUtils;

/**
 * Prints one bill text on the iPos terminal's built-in printer, then finishes: RESULT_OK when
 * printed, RESULT_CANCELED on any failure.
 */
public class IPosPrintActivity extends BaseActivity {

    private TextView messageView;
    private ProgressBar progressBar;
    private String printBillInfo;
    private boolean contentTooLarge;

    /**
     * Text over the printer's size limit (GB2312) is not carried; only the flag is, and the
     * screen reports it.
     */
    public static void actionStartForResult(Context context, String printBillInfo, int requestCode) {
        // Null becomes empty so the size check can run; the screen then rejects it as empty
        // content.
        if (printBillInfo == null)
            printBillInfo = StringUtils.emptyString();
        Intent intent = new Intent(context, IPosPrintActivity.class);
        // On failure, an empty string and the true flag are sent in place of the text.
        if (StringUtils.isStringWithinSize(printBillInfo, 0.9, "GB2312")) {
            intent.putExtra("printBillInfo", printBillInfo);
            intent.putExtra("isPrintContentTooLarge", false);
        } else {
            intent.putExtra("printBillInfo", StringUtils.emptyString());
            intent.putExtra("isPrintContentTooLarge", true);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        hideKeyboard();
        messageView = (TextView) findViewById(R.id.tvMessage);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Intent intent = getIntent();
        printBillInfo = intent.getStringExtra("printBillInfo");
        // A missing flag reads as false, so a launch that skips actionStartForResult is checked
        // only for empty text.
        contentTooLarge = intent.getBooleanExtra("isPrintContentTooLarge", false);
        // Posted, so the screen shows before printing starts.
        messageView.post(new Runnable() {
            @Override
            public void run() {
                printBill();
            }
        });
    }

    private void printBill() {
        // Checked before emptiness because the text is empty in this case and would otherwise be
        // reported as empty content.
        if (contentTooLarge) {
            showResultAndFinish(getString(R.string.print_content_too_large), false);
            return;
        }
        // Text that is only whitespace counts as empty and is not printed.
        if (StringUtils.isNullOrTrimEmpty(printBillInfo)) {
            showResultAndFinish(getString(R.string.print_content_empty), false);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.printer_working));
        try {
            // This runs inside the posted Runnable on the main thread, so printText blocks the
            // screen until it returns.
            new Printer().printText(printBillInfo + "\n\n");
            showResultAndFinish(getString(R.string.printer_success), true);
        } catch (RuntimeException e) {
            showResultAndFinish(String.format("%s(%s)", getString(R.string.printer_error), e.getMessage()), false);
        }
    }

    private void showResultAndFinish(String message, boolean success) {
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setText(message);
        showToastOrMsgBox(message);
        // An empty Intent is passed as result data, so the caller gets a non-null Intent on
        // success and on failure alike.
        setResult(success ? RESULT_OK : RESULT_CANCELED, new Intent());
        finish();
    }
}
