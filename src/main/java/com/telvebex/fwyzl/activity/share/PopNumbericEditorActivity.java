/*
 * Dialog that lets the user step a number up or down by one between a minimum and a maximum, then
 * returns it to the caller. actionStartForResult packs the texts, bounds, starting value and an
 * opaque extInfo string into the intent. onCreate reads them, shows the value, and wires the plus
 * and minus buttons, which re-read the displayed text, apply the step only if it stays within
 * bounds, and refresh the button states. Confirming returns the displayed text and the unchanged
 * extInfo, which the caller reads back with getVal and getExtInfo.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvebex.fwyzl.saas.R;

import util.NumberFormatUtil;
import util.StringUtils;

public class PopNumbericEditorActivity extends BaseDialogActivity {

    private String title;
    private String content;
    private String subContent;
    private String confirmTitle;
    private double displayValue;
    private double minValue;
    private double maxValue;
    /**
     * Passed through untouched so the caller can match the result to whatever it was editing.
     */
    private String extInfo;

    private Button addButton;
    private Button removeButton;
    private TextView countView;

    private void readIntentExtras() {
        Intent intent = getIntent();

        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        subContent = intent.getStringExtra("subContent");

        // Missing extras default to 0; with all three missing the value shows 0 and both step
        // buttons start disabled.
        displayValue = intent.getDoubleExtra("displayVal", 0d);
        maxValue = intent.getDoubleExtra("maxVal", 0d);
        minValue = intent.getDoubleExtra("minVal", 0d);

        extInfo = intent.getStringExtra("extInfo");
        confirmTitle = intent.getStringExtra("confirmTitle");
    }

    private void sendResultIntent() {
        Intent intent = new Intent();

        // The value is returned as the displayed text, not as a double, so callers parse it
        // themselves.
        intent.putExtra("val", countView.getText().toString());
        intent.putExtra("extInfo", extInfo);

        setResult(RESULT_OK, intent);
    }

    /**
     * The argument order puts maxValue before minValue. The context is cast to Activity, so
     * callers must pass one.
     */
    public static void actionStartForResult(Context context, String title, String content, String subContent,
                                            String confirmTitle,
                                            double displayValue, double maxValue, double minValue,
                                            int reqCode, String extInfo) {
        Intent intent = new Intent(context, PopNumbericEditorActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("subContent", subContent);

        intent.putExtra("displayVal", displayValue);
        intent.putExtra("maxVal", maxValue);
        intent.putExtra("minVal", minValue);

        intent.putExtra("extInfo", extInfo);
        intent.putExtra("confirmTitle", confirmTitle);

        ((Activity)context).startActivityForResult(intent, reqCode);
    }

    private void updateButtonStates() {
        // Unparsable text counts as 0. Example with min 0 and max 3: at 3 plus is disabled and
        // minus enabled, at 0 minus is disabled and greyed, and in between both are enabled; only
        // the minus button changes text colour.
        double count = StringUtils.parseToDouble(countView.getText().toString(), 0d);

        if(count >= maxValue) {
            addButton.setEnabled(false);
        } else {
            addButton.setEnabled(true);
        }

        if(count <= minValue) {
            removeButton.setEnabled(false);
            removeButton.setTextColor(getResources().getColor(R.color.ele_gray));
        } else {
            removeButton.setEnabled(true);
            removeButton.setTextColor(getResources().getColor(R.color.ele_blue));
        }
    }

    /**
     * Both readers expect a non-null result intent.
     */
    public static String getExtInfo(Intent intent) {
        return intent.getStringExtra("extInfo");
    }

    public static String getVal(Intent intent) {
        return intent.getStringExtra("val");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_numberic_editor);
        readIntentExtras();

        addButton = (Button) findViewById(R.id.btnAdd);
        removeButton = (Button) findViewById(R.id.btnRemove);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        TextView tvContent = (TextView) findViewById(R.id.tvContent);

        tvTitle.setText(title);
        tvContent.setText(content);

        // Blank sub-content hides its view entirely instead of showing an empty line.
        if(StringUtils.isNullOrTrimEmpty(subContent)) {
            findViewById(R.id.tvSubContent).setVisibility(View.GONE);
        } else {
            TextView tvSubContent = (TextView) findViewById(R.id.tvSubContent);
            tvSubContent.setText(subContent);
        }

        // The confirm button keeps its layout text unless a non-blank title is supplied.
        if(!StringUtils.isNullOrTrimEmpty(confirmTitle)) {
            Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
            btnConfirm.setText(confirmTitle);
        }

        countView = (TextView) findViewById(R.id.tvCount);
        // This formatted text is what later steps parse and what is finally returned.
        countView.setText(NumberFormatUtil.getShortString(displayValue));

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double count = StringUtils.parseToDouble(countView.getText().toString(), 0d);
                count += 1;
                // The step is dropped if it would leave [minValue, maxValue]; with max 3 and value
                // 3, the new 4 is rejected and the text stays 3.
                if(count >= minValue && count <= maxValue) {
                    countView.setText(NumberFormatUtil.getShortString(count));
                    updateButtonStates();
                }
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double count = StringUtils.parseToDouble(countView.getText().toString(), 0d);
                count -= 1;
                // Same bounds check as plus: with min 0 and value 0, the new -1 is rejected.
                if(count >= minValue && count <= maxValue) {
                    countView.setText(NumberFormatUtil.getShortString(count));
                    updateButtonStates();
                }
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResultIntent();
                finish();
            }
        });

        // Sets the enabled states for the starting value before any tap.
        updateButtonStates();
    }
}
