/*
 * Prints a bill from the caller on the cloudpos printer and reports the outcome as the activity
 * result. A caller uses actionStartForResult, which screens the text size and puts the text and a
 * too-large flag into the Intent; onCreate reads them back into fields. Given the device service,
 * onDeviceConnected obtains the printer and runs startPrint. startPrint checks the printer, the
 * flag and the text in that order, then sends one print item per line. Its listener callbacks hop
 * to the UI thread and end in showResultAndFinish, which finishes with RESULT_OK or
 * RESULT_CANCELED. The remaining public methods drive the printer with fixed values, use listeners
 * that do nothing and swallow any exception.
 */
package com.telvebex.fwyzl.activity.lakala;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;
import com.telvebex.fwyzl.saas.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class LakalaPrintActivity extends LakalaBaseActivity {

    /**
     * Bill text from the Intent; it is empty when actionStartForResult's size check failed, and
     * null when the extra is absent.
     */
    private String printBillInfo;
    /**
     * When true, startPrint refuses to print whatever printBillInfo holds; a missing extra reads
     * as false.
     */
    private boolean contentTooLarge;
    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Null until onDeviceConnected runs; asInterface returns null for a null binder, which
     * startPrint reports as printer_not_found.
     */
    private AidlPrinter printer = null;

    /**
     * Listener whose callbacks do nothing, used by printBarCode so each call can get its own
     * instance without an anonymous class.
     */
    private static class EmptyPrinterListener extends AidlPrinterListener.Stub {

        @Override
        public void onError(int errorCode) {

        }

        @Override
        public void onPrintFinish() {

        }
    }

    @Override
    public void onDeviceConnected(AidlDeviceService serviceManager) {
        try {
            // Any exception from fetching the printer, or from the steps of startPrint outside its
            // own try, ends the activity through showPrinterError with RESULT_CANCELED.
            printer = AidlPrinter.Stub.asInterface(serviceManager.getPrinter());
            startPrint();
        } catch (Exception e) {
            showPrinterError();
        }
    }

    @Override
    public void onBindState(boolean bConnect) {
        // A successful bind does nothing here; only a failed one ends the activity with
        // printer_not_found.
        if (!bConnect) {
            showResultAndFinish(getString(R.string.printer_not_found), false);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        hideKeyboard();
        messageView = findViewById(R.id.tvMessage);
        progressBar = findViewById(R.id.progressBar);
        loadIntentExtras();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Missing extras give null text and a false flag.
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        printBillInfo = intent.getStringExtra("printBillInfo");
        contentTooLarge = intent.getBooleanExtra("isPrintContentTooLarge", false);
    }

    public void getPrintState() {
        try {
            printer.getPrinterState();
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fixed sample list with the constructor variants for size, bold, alignment,
     * underline, no line wrap, line spacing, character spacing and left margin, each item three
     * times, and prints it with a listener that ignores the outcome.
     */
    public void printText() {
        try {
            List<PrintItemObj> data = new ArrayList<PrintItemObj>() {
                {
                    add(new PrintItemObj("默认打印数据测试"));
                    add(new PrintItemObj("默认打印数据测试"));
                    add(new PrintItemObj("默认打印数据测试"));

                    // 打印数据字体放大
                    add(new PrintItemObj("打印数据字体放大", 24));
                    add(new PrintItemObj("打印数据字体放大", 24));
                    add(new PrintItemObj("打印数据字体放大", 24));
                    // 打印数据加粗
                    add(new PrintItemObj("打印数据加粗", 8, true));
                    add(new PrintItemObj("打印数据加粗", 8, true));
                    add(new PrintItemObj("打印数据加粗", 8, true));
                    // 打印数据对齐方式
                    add(new PrintItemObj("打印数据左对齐测试", 8, false, PrintItemObj.ALIGN.LEFT));
                    add(new PrintItemObj("打印数据左对齐测试", 8, false, PrintItemObj.ALIGN.LEFT));
                    add(new PrintItemObj("打印数据左对齐测试", 8, false, PrintItemObj.ALIGN.LEFT));
                    add(new PrintItemObj("打印数据居中对齐测试", 8, false, PrintItemObj.ALIGN.CENTER));
                    add(new PrintItemObj("打印数据居中对齐测试", 8, false, PrintItemObj.ALIGN.CENTER));
                    add(new PrintItemObj("打印数据居中对齐测试", 8, false, PrintItemObj.ALIGN.CENTER));
                    add(new PrintItemObj("打印数据右对齐测试", 8, false, PrintItemObj.ALIGN.RIGHT));
                    add(new PrintItemObj("打印数据右对齐测试", 8, false, PrintItemObj.ALIGN.RIGHT));
                    add(new PrintItemObj("打印数据右对齐测试", 8, false, PrintItemObj.ALIGN.RIGHT));
                    // 打印数据加下划线
                    add(new PrintItemObj("打印数据下划线", 8, false, PrintItemObj.ALIGN.LEFT, true));
                    add(new PrintItemObj("打印数据下划线", 8, false, PrintItemObj.ALIGN.LEFT, true));
                    add(new PrintItemObj("打印数据下划线", 8, false, PrintItemObj.ALIGN.LEFT, true));
                    // 打印数据不换行
                    add(new PrintItemObj("打印数据不换行测试", 8, false, PrintItemObj.ALIGN.LEFT, false, false));
                    add(new PrintItemObj("打印数据不换行测试", 8, false, PrintItemObj.ALIGN.LEFT, false, false));
                    add(new PrintItemObj("打印数据不换行测试", 8, false, PrintItemObj.ALIGN.LEFT, false, false));
                    // 打印数据行间距
                    add(new PrintItemObj("打印数据行间距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 40));
                    add(new PrintItemObj("打印数据行间距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 40));
                    add(new PrintItemObj("打印数据行间距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 40));
                    // 打印数据字符间距
                    add(new PrintItemObj("打印数据字符间距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 29, 25));
                    add(new PrintItemObj("打印数据字符间距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 29, 25));
                    add(new PrintItemObj("打印数据字符间距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 29, 25));
                    // 打印数据左边距
                    add(new PrintItemObj("打印数据左边距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 29, 0, 40));
                    add(new PrintItemObj("打印数据左边距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 29, 0, 40));
                    add(new PrintItemObj("打印数据左边距测试", 8, false, PrintItemObj.ALIGN.LEFT, false, true, 29, 0, 40));
                }
            };
            printer.printText(data, new AidlPrinterListener.Stub() {

                @Override
                public void onError(int errorCode) {
                }

                @Override
                public void onPrintFinish() {
                }

            });
        } catch (Exception e) {
        }
    }

    /**
     * Decodes bmp/canvas.bmp from the assets and prints it at the bitmap's own width and height;
     * if decodeStream returns null, getWidth throws, the catch swallows it and nothing prints.
     */
    public void printBitmap() {
        InputStream in = null;
        try {
            in = getAssets().open("bmp/canvas.bmp");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            printer.printBmp(30, bitmap.getWidth(), bitmap.getHeight(), bitmap, new AidlPrinterListener.Stub() {

                @Override
                public void onError(int errorCode) {
                }

                @Override
                public void onPrintFinish() {
                }

            });
        } catch (Exception e) {
        } finally {
            // The finally block closes the asset stream whether decoding or printing failed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Sends nine barcode jobs for the same data that differ only in the fourth argument, 65
     * through 73; the first exception skips every remaining call.
     */
    public void printBarCode() {

        try {
            // 条形码
            printer.printBarCode(-1, 162, 18, 65, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 66, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 67, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 68, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 69, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 70, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 71, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 72, "123456789", new EmptyPrinterListener());

            printer.printBarCode(-1, 162, 18, 73, "123456789", new EmptyPrinterListener());
        } catch (Exception e) {
        }
    }

    public void setPrintGray() {

        try {
            printer.setPrinterGray(4);
            printer.setPrinterGray(1);

        } catch (Exception e) {
        }

    }

    /**
     * Touches views, so printer callbacks reach it through runOnUiThread. It hides the progress
     * bar, shows the message in the view and through showToastOrMsgBox, then finishes with an
     * empty result Intent; success only chooses the result code.
     */
    private void showResultAndFinish(String message, boolean success) {
        progressBar.setVisibility(View.INVISIBLE);
        messageView.setText(message);
        showToastOrMsgBox(message);

        if (success) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * A null text becomes the empty string. The text is kept only when
     * StringUtils.isStringWithinSize accepts it for GB2312 with limit 0.9; otherwise empty text
     * and a true flag are sent, so the new activity reports print_content_too_large. context must
     * be an Activity, or the cast throws ClassCastException.
     */
    public static void actionStartForResult(Context context, String printBillInfo, int requestCode) {
        if (printBillInfo == null) {
            printBillInfo = StringUtils.emptyString();
        }

        Intent intent = new Intent(context, LakalaPrintActivity.class);
        if (StringUtils.isStringWithinSize(printBillInfo, 0.9, "GB2312")) {
            intent.putExtra("printBillInfo", printBillInfo);
            intent.putExtra("isPrintContentTooLarge", false);
        } else {
            intent.putExtra("printBillInfo", StringUtils.emptyString());
            intent.putExtra("isPrintContentTooLarge", true);
        }

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The flag is checked before the text on purpose: a too-large bill arrives with emptied text
     * and would otherwise be reported as empty.
     */
    private void startPrint() {
        if (printer == null) {
            showResultAndFinish(getString(R.string.printer_not_found), false);
            return;
        }

        if (contentTooLarge) {
            showResultAndFinish(getString(R.string.print_content_too_large), false);
            return;
        }

        if (StringUtils.isNullOrTrimEmpty(printBillInfo)) {
            showResultAndFinish(getString(R.string.print_content_empty), false);
            return;
        }

        // Progress and the working message appear only after every check passes.
        progressBar.setVisibility(View.VISIBLE);
        messageView.setText(getString(R.string.printer_working));

        try {
            printer.printText(new ArrayList<PrintItemObj>() {
                {
                    // Runs inside the anonymous list's initializer before printText is called.
                    // String.split drops trailing empty strings, so "A\nB\n\n" gives two items, A
                    // and B, while blank lines in the middle stay as empty items; two newline
                    // items then follow the bill lines.
                    String[] printStringArray = getPrintBillInfo().split("\n");
                    for (String s : printStringArray) {
                        add(new PrintItemObj(s));
                    }

                    add(new PrintItemObj("\n"));
                    add(new PrintItemObj("\n"));
                }
            }, new AidlPrinterListener.Stub() {

                // Printer callbacks come in through the binder, so both relay to methods that
                // switch to the UI thread before touching views.
                @Override
                public void onError(int errorCode) {
                    relayPrintError(errorCode);
                }

                @Override
                public void onPrintFinish() {
                    relayPrintSuccess();
                }

            });
        } catch (Exception e) {
            // A RemoteException or other failure while submitting the job ends the activity as a
            // printer error.
            showPrinterError();
        }
    }

    /**
     * Code 1 maps to printer_error_no_paper and code 2 to printer_error_temp_hight, any other code
     * to its number, each wrapped in parentheses. The %s(%s) format below adds a second pair, so
     * code 5 yields the printer_error text followed by ((code:5)).
     */
    private void showPrintError(int code) {
        String message = StringUtils.emptyString();
        if (1 == code) {
            message = "(" + getString(R.string.printer_error_no_paper) + ")";
        } else if (2 == code) {
            message = "(" + getString(R.string.printer_error_temp_hight) + ")";
        } else {
            message = "(code:" + code + ")";
        }

        // A final copy is needed because message is reassigned and the anonymous Runnable can only
        // capture effectively final locals.
        final String finalMessage = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(String.format("%s(%s)",
                        getString(R.string.printer_error), finalMessage), false);
            }
        });
    }

    /**
     * Finishes with RESULT_OK on the UI thread once the printer reports the job done.
     */
    private void showPrintSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(getString(R.string.printer_success), true);
            }
        });
    }

    /**
     * Generic failure without a code, used when the printer cannot be obtained or the job cannot
     * be submitted.
     */
    private void showPrinterError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(getString(R.string.printer_error), false);
            }
        });
    }

    private String getPrintBillInfo() {
        return printBillInfo;
    }

    private void relayPrintError(final int code) {
        showPrintError(code);
    }

    private void relayPrintSuccess() {
        showPrintSuccess();
    }

    private void finishWithResult(String message, boolean success) {
        showResultAndFinish(message, success);
    }
}
