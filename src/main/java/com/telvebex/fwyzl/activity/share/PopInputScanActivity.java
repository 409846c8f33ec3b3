/*
 * A general input dialog with an optional barcode scan, opened for a result. Scans go through
 * CaptureActivity with request code 8100, and the scanned value comes back as an EventBus
 * CaptureEvent rather than through onActivityResult. For that reason the activity registers in
 * onCreate and unregisters in onDestroy. The event handler closes the capture screen, writes the
 * result into the field and can confirm automatically. confirm rejects blank text, applies the
 * maxVal cap, and returns "val" with the unchanged orgVal.
 */
package com.telvebex.fwyzl.activity.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import util.StringUtils;

/**
 *
 * 通用弹出输入框，带扫描功能
 *
 */
public class PopInputScanActivity extends BaseDialogActivity {

    private String title;
    private String subTitle;
    private String hint;
    private String orgVal;
    private String displayVal;
    private String maxVal;
    private String keyboardType;
    /**
     * When true, onCreate opens the scanner immediately after setting up the views.
     */
    private boolean scanFirst;
    /**
     * When true, a non-blank scan result with request code 8100 runs confirm straight away, so
     * maxVal still applies.
     */
    private boolean autoConfirmAfterScan;

    private CusClearEditText editText;
    private Button scanButton;

    private void readExtras() {

        final Intent intent = getIntent();

        title = intent.getStringExtra("title");
        subTitle = intent.getStringExtra("subTitle");
        hint = intent.getStringExtra("hint");
        orgVal = intent.getStringExtra("orgVal");
        displayVal = intent.getStringExtra("displayVal");
        maxVal = intent.getStringExtra("maxVal");
        keyboardType = intent.getStringExtra("keyboardType");
        scanFirst = intent.getBooleanExtra("scanFirst", false);
        autoConfirmAfterScan = intent.getBooleanExtra("autoConfirmAfterScan", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_input_scan);

        readExtras();

        // Registration must happen before any scan can start, because the scan result only arrives
        // through this subscription.
        EventBus.getDefault().register(this);

        editText = findViewById(R.id.editText);
        scanButton = findViewById(R.id.btnScan);

        if (!StringUtils.isNullOrTrimEmpty(hint)) {
            editText.editor().setHint(hint);
        }

        scanButton.setOnClickListener(this::onScanClicked);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvSubTitle)).setText(subTitle);

        findViewById(R.id.btnClose).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.btnConfirm).setOnClickListener(this::onConfirmClicked);

        editText.editor().setText(displayVal);

        if ("int".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if ("string".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_TEXT);
        }
        else if ("numberic".equals(keyboardType)) {
            editText.editor().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        editText.requestFocus();
        editText.editor().selectAll();

        // 直接呼出扫描
        if (scanFirst) {
            // 8100 is the tag that onEventMainThread checks, so this value and the one in
            // onScanClicked must match it.
            CaptureActivity.actionStart(this, title, 8100, StringUtils.emptyString());
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(CaptureEvent event) {

        Activity captureActivity = event.captureActivity;
        // The capture screen is closed and its reference cleared first, even when the result is
        // blank or carries another request code.
        if (captureActivity != null) {
            captureActivity.finish();
            event.captureActivity = null;
        }

        // A blank scan leaves the current text untouched.
        if (StringUtils.isNullOrTrimEmpty(event.result)) {
            return;
        }

        if (8100 == event.requestCode) {
            editText.editor().setText(event.result);
            // The cursor is moved after the scanned text so further typing appends to it.
            setCursorToEnd();

            if (autoConfirmAfterScan) {
                confirm();
            }
        }
    }

    public void setCursorToEnd() {

        Editable etext = editText.editor().getText();
        Selection.setSelection(etext, etext.length());
    }

    private void onScanClicked(final View view) {

        // The scanner launch is passed to checkPermissionByXX for the CAMERA permission.
        checkPermissionByXX(Manifest.permission.CAMERA, this,() -> {

            CaptureActivity.actionStart(this, title, 8100, StringUtils.emptyString());
        });
    }

    private void onCloseClicked(final View view) {
        finish();
    }

    private void onConfirmClicked(final View view) {
        confirm();
    }

    /**
     * Blank text makes confirm return without a result, leaving the dialog open. For example, with
     * maxVal "5" and text "7", the field is reset to "5", a warning is shown and the dialog stays
     * open, even when the confirm came from a scan.
     */
    private void confirm() {

        if (StringUtils.isNullOrTrimEmpty(editText.editor().getText().toString())) {
            return;
        }

        if (!StringUtils.isNullOrTrimEmpty(maxVal)) {

            double maxValNum = StringUtils.parseToDouble(maxVal, 0);
            double currentValNum = StringUtils.parseToDouble(editText.editor().getText().toString(), 0);

            if (currentValNum > maxValNum) {

                editText.editor().setText(maxVal);
                showToastOrMsgBox(R.string.warn_max_val);

                return;
            }
        }

        returnResult();
        finish();
    }

    private void returnResult() {

        final Intent intent = new Intent();

        intent.putExtra("orgVal", orgVal);
        intent.putExtra("val", editText.editor().getText().toString());

        setResult(RESULT_OK, intent);
    }

    public static void actionStartForResult(Context context, String title, String subTitle,  String hint, String orgVal,
            String displayVal, String maxVal, String keyboardType, int requestCode, boolean scanFirst, boolean autoConfirmAfterScan) {

        // requestCode belongs to the caller and is separate from the internal scan code 8100. The
        // context is cast to Activity.
        final Intent intent = new Intent(context, PopInputScanActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("subTitle", subTitle);
        intent.putExtra("hint", hint);
        intent.putExtra("orgVal", orgVal);
        intent.putExtra("displayVal", displayVal);
        intent.putExtra("maxVal", maxVal);
        intent.putExtra("keyboardType", keyboardType);
        intent.putExtra("scanFirst", scanFirst);
        intent.putExtra("autoConfirmAfterScan", autoConfirmAfterScan);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the "val" extra that returnResult put into the result Intent.
     */
    public static String getVal(Intent intent) {
        return intent.getStringExtra("val");
    }
}
