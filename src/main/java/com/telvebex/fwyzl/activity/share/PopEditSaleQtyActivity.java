/*
 * Edits a sale quantity in a dialog, starting from oldQty plus orderQty and adjusting it by typing
 * or with add and remove buttons of 0.5, 1 and 5. Confirm accepts values from 0.01 to 1000 and
 * returns the new number and the unchanged oldQty as RESULT_OK extras. Close finishes without
 * setting a result, so the caller gets RESULT_CANCELED. Each button reads the current text through
 * getNumber, so typed edits and button steps combine.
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

public class PopEditSaleQtyActivity extends BaseDialogActivity {

    private String title;
    private double oldQty;        // 原数量
    private double orderQty;
    private CusClearEditText editText;

    /**
     * Missing extras give oldQty 0 and orderQty 1.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        title = intent.getStringExtra("title");
        oldQty = intent.getDoubleExtra("oldQty", 0f);
        orderQty = intent.getDoubleExtra("orderQty", 1.00f);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_pop_edit_sale_qty);
        this.readIntentExtras();

        editText = this.findViewById(R.id.editText);
        editText.setSelectAllOnFocus(true);

        ((TextView) findViewById(R.id.tvTitle)).setText(title);

        this.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        this.findViewById(R.id.btnAddHalf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final double number = getNumber();
                // number + 0.5f is summed first and only then turned into text, so 2.0 becomes
                // "2.5".
                editText.editor().setText(number + 0.5f + "");
            }
        });
        this.findViewById(R.id.btnAddOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final double number = getNumber();
                editText.editor().setText(number + 1f + "");
            }
        });
        this.findViewById(R.id.btnAddFive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final double number = getNumber();
                editText.editor().setText(number + 5f + "");
            }
        });

        // remove
        this.findViewById(R.id.btnRemoveHalf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                double number = getNumber() - 0.5f;
                // Removal is clamped at zero: 0.3 minus 0.5 gives -0.2, which is shown as "0.0".
                number = (number < 0f) ? 0f : number;
                editText.editor().setText(number + "");
            }
        });
        this.findViewById(R.id.btnRemoveOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                double number = getNumber() - 1f;
                number = (number < 0f) ? 0f : number;
                editText.editor().setText(number + "");
            }
        });
        this.findViewById(R.id.btnRemoveFive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                double number = getNumber() - 5;
                number = (number < 0f) ? 0f : number;
                editText.editor().setText(number + "");
            }
        });

        this.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final double number = getNumber();

                int maxSaleQty = 1000; // 最大售卖数量
                double minThreshold = 0.01f; // 最小售卖数量
                // Values above 1000 or below 0.01 keep the dialog open and show a message; 1000
                // and 0.01 themselves pass.
                if (number > maxSaleQty) {
                    showToastOrMsgBox(R.string.val_too_large);
                    return;
                }
                if (number < minThreshold) {
                    showToastOrMsgBox(R.string.val_too_small);
                    return;
                }
                returnNumberResult(number);
                finish();
            }
        });
        // The initial value is the sum, so oldQty 2.0 and orderQty 1.0 show "3.0", selected so
        // that typing replaces it.
        editText.editor().setText(oldQty + orderQty + "");
        editText.editor().selectAll();

    }

    /**
     * old_number echoes oldQty as received, not anything that was typed.
     */
    private void returnNumberResult(final double number) {
        final Intent data = new Intent();
        data.putExtra("old_number", oldQty);
        data.putExtra("new_number", number);
        this.setResult(RESULT_OK, data);
    }

    /**
     * oldPrice and requestPrice are stored as the oldQty and orderQty extras; packageContext must
     * be an Activity for the cast.
     */
    public static void actionStartForResult(final Context packageContext, final String title, double oldPrice, double requestPrice, final int requestCode) {
        final Intent intent = new Intent(packageContext, PopEditSaleQtyActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("oldQty", oldPrice);
        intent.putExtra("orderQty", requestPrice);
        ((Activity) packageContext).startActivityForResult(intent, requestCode);
    }

    /**
     * Both getters return 0 when the extra is absent.
     */
    public static double getNewNumber(final Intent data) {
        return data.getDoubleExtra("new_number", 0);
    }

    public static double getOldNumber(final Intent data) {
        return data.getDoubleExtra("old_number", 0);
    }

    /**
     * Parses the field's current text with StringUtils.parseToDouble, passing 0 as the second
     * argument.
     */
    public double getNumber() {
        final String numberStr = this.editText.editor().getText().toString();
        return StringUtils.parseToDouble(numberStr, 0.00f);
    }
}
