/*
 * A dialog-style screen for editing a sale quantity. The caller opens it with
 * actionStartForResult, passing a title, an old quantity and an order quantity, and the edit field
 * starts at the sum of the two quantities. Step buttons add or subtract 0.5, 1 or 5, and
 * subtraction never goes below 0. Confirm accepts only values from 0.01 to 1000 and returns both
 * the old and the new quantity, which the caller reads back with getOldNumber and getNewNumber.
 * The request uses the keys "oldQty"/"orderQty" and the result uses "old_number"/"new_number", so
 * each pair must stay in step with its reader.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearEditText;

import util.StringUtils;

public class ChangeSaleQtyActivity extends BaseDialogActivity {

    private CusClearEditText editText;
    private String title;
    /**
     * Defaults to 0 when the launching Intent lacks "oldQty".
     */
    private float oldQuantity;
    /**
     * Defaults to 1 when the launching Intent lacks "orderQty".
     */
    private float orderQuantity;

    private void readIntentExtras() {
        var intent = getIntent();
        this.title = intent.getStringExtra("title");
        this.oldQuantity = intent.getFloatExtra("oldQty", 0);
        this.orderQuantity = intent.getFloatExtra("orderQty", 1);
    }

    /**
     * Sends the untouched old quantity back with the new one, so the caller gets both values from
     * a single result Intent.
     */
    private void returnResult(float newNumber) {
        var result = new Intent();
        result.putExtra("old_number", this.oldQuantity);
        result.putExtra("new_number", newNumber);
        this.setResult(RESULT_OK, result);
    }

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException;
     * requestCode comes back to that activity's onActivityResult.
     */
    public static void actionStartForResult(final Context context, final String title, final float oldQty, final float orderQty, int requestCode) {
        var intent = new Intent(context, ChangeSaleQtyActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("oldQty", oldQty);
        intent.putExtra("orderQty", orderQty);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the confirmed value from a result Intent, giving 0 if the key is absent, as it is when
     * the dialog was closed.
     */
    public static float getNewNumber(final Intent intent) {
        return intent.getFloatExtra("new_number", 0.0f);
    }

    public static float getOldNumber(final Intent intent) {
        return intent.getFloatExtra("old_number", 0.0f);
    }

    /**
     * The current field text is parsed with 0.0f passed as the fallback; every step button and the
     * confirm check go through this.
     */
    public float getNumber() {
        return StringUtils.parseToFloat(editText.editor().getText().toString(), 0.0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_sale_qty);

        readIntentExtras();
        this.editText = (CusClearEditText) findViewById(R.id.editText);
        this.editText.setSelectAllOnFocus(true);

        var tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnAddHalf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper clamp here, so 999.5 + 1 shows 1000.5 and is rejected only on confirm;
                // float concatenation shows whole numbers as "3.0".
                editText.editor().setText("" + (getNumber() + 0.5f));
            }
        });

        findViewById(R.id.btnAddOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.editor().setText("" + (getNumber() + 1f));
            }
        });

        findViewById(R.id.btnAddFive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.editor().setText("" + (getNumber() + 5f));
            }
        });

        findViewById(R.id.btnRemoveHalf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var old = getNumber();
                old -= 0.5f;
                // Clamped at zero, so 0.3 - 0.5 = -0.2 is shown as 0.0.
                old = old < 0 ? 0 : old;
                editText.editor().setText("" + old);
            }
        });

        findViewById(R.id.btnRemoveOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var old = getNumber();
                old -= 1f;
                old = old < 0 ? 0 : old;
                editText.editor().setText("" + old);
            }
        });

        findViewById(R.id.btnRemoveFive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var old = getNumber();
                old -= 5f;
                old = old < 0 ? 0 : old;
                editText.editor().setText("" + old);
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                var num = getNumber();
                // On either bound the dialog stays open and no result is set; a value clamped to 0
                // by the minus buttons fails the lower bound.
                if (num > 1000f) {
                    showToastOrMsgBox(R.string.val_too_large);
                    return;
                }
                if (num < .01f) {
                    showToastOrMsgBox(R.string.val_too_small);
                    return;
                }
                // The result is set before finish so that it is delivered; the close button
                // finishes without one, leaving the platform default RESULT_CANCELED.
                returnResult(num);
                finish();
            }
        });

        // With oldQty 2 and orderQty 1 the field starts as "3.0", fully selected so that typing
        // replaces it.
        editText.editor().setText("" + (this.oldQuantity + this.orderQuantity));
        editText.editor().selectAll();
    }
}
