/*
 * A four-field form for quantity, amount, days and remark, opened for a result. The same keys
 * ("edtQty", "edtAmt", "edtDays", "edtRemark") are used in both directions: the caller's values
 * prefill the fields, and the confirmed values come back under those keys for the static getters
 * to read. Close finishes without setting a result.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import util.StringUtils;

public class PopJcCreateFlowActivity extends BaseDialogActivity {

    private String qty;
    private String amt;
    private String days;
    private String remark;

    private CusClearEditText qtyEdit;
    private CusClearEditText amtEdit;
    private CusClearEditText daysEdit;
    private CusClearEditText remarkEdit;

    /**
     * Missing extras are null and are then skipped by the blank checks in onCreate.
     */
    private void readExtras() {

        final Intent intent = getIntent();

        qty = intent.getStringExtra("edtQty");
        amt = intent.getStringExtra("edtAmt");
        days = intent.getStringExtra("edtDays");
        remark = intent.getStringExtra("edtRemark");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_jc_create_flow);

        readExtras();

        qtyEdit = findViewById(R.id.edtQty);
        amtEdit = findViewById(R.id.edtAmt);
        daysEdit = findViewById(R.id.edtDays);
        remarkEdit = findViewById(R.id.edtRemark);

        // Only non-blank values are written, so a blank or null input leaves the layout's initial
        // text.
        if (!StringUtils.isNullOrTrimEmpty(qty)) {
            qtyEdit.editor().setText(qty);
        }

        if (!StringUtils.isNullOrTrimEmpty(amt)) {
            amtEdit.editor().setText(amt);
        }

        if (!StringUtils.isNullOrTrimEmpty(days)) {
            daysEdit.editor().setText(days);
        }

        if (!StringUtils.isNullOrTrimEmpty(remark)) {
            remarkEdit.editor().setText(remark);
        }

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Confirm does no validation, so all four fields are returned as typed, including empty
        // ones.
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnResult();
                finish();
            }
        });

        // Focus starts on quantity with its text selected, so typing replaces the prefilled value.
        qtyEdit.requestFocus();
        qtyEdit.editor().selectAll();
    }

    /**
     * Each value comes from the field's current text via toString.
     */
    private void returnResult() {

        final Intent intent = new Intent();

        intent.putExtra("edtQty", qtyEdit.editor().getText().toString());
        intent.putExtra("edtAmt", amtEdit.editor().getText().toString());
        intent.putExtra("edtDays", daysEdit.editor().getText().toString());
        intent.putExtra("edtRemark", remarkEdit.editor().getText().toString());

        setResult(RESULT_OK, intent);
    }

    public static void actionStartForResult(Context context, String qty, String amt, String days, String remark, int requestCode) {

        // The context is cast to Activity for startActivityForResult.
        final Intent intent = new Intent(context, PopJcCreateFlowActivity.class);

        intent.putExtra("edtQty", qty);
        intent.putExtra("edtAmt", amt);
        intent.putExtra("edtDays", days);
        intent.putExtra("edtRemark", remark);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The getters read the result Intent built by returnResult, using the same keys as the input
     * extras.
     */
    public static String getAmt(Intent intent) {
        return intent.getStringExtra("edtAmt");
    }

    public static String getDays(Intent intent) {
        return intent.getStringExtra("edtDays");
    }

    public static String getQty(Intent intent) {
        return intent.getStringExtra("edtQty");
    }

    public static String getRemark(Intent intent) {
        return intent.getStringExtra("edtRemark");
    }
}
