/*
 * A small dialog that computes moling by fen or by jiao, or clears it, on the shared BillManager
 * bill, then closes. Each of the three actions changes BillManager's state and returns RESULT_OK
 * with an empty intent, so the caller must read the new amounts from BillManager. The close button
 * finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;

import t1.BillManager;

public class PayMolingActivity extends BaseDialogActivity{

    private TextView cancelView;
    private TextView jiaoView;
    private TextView fenView;

    private String dogNo;

    /**
     * ctx must be an Activity, because of the cast used to start for result. The result comes back
     * under REQUEST_CODE.
     */
    public static void actionStartForResult(Context ctx, String dogNo, int REQUEST_CODE) {
        Intent intent = new Intent(ctx, PayMolingActivity.class);
        intent.putExtra("dogNo", dogNo);
        ((Activity) ctx).startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mo_ling);

        readIntentExtras();

        jiaoView = findViewById(R.id.tvMolingJiao);
        fenView = findViewById(R.id.tvMolingFen);
        cancelView = findViewById(R.id.cancelMoling);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        fenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeMolingByFen2();
            }
        });

        jiaoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                computeMolingByJiao2();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearMoling2();
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        dogNo = intent.getStringExtra("dogNo");
    }

    /**
     * Clearing is reported as RESULT_OK just like computing, so the caller refreshes in both
     * cases.
     */
    private void clearMoling2() {
        BillManager.getDefaultManager().clearMoling();

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void computeMolingByJiao2() {
        BillManager.getDefaultManager().computeMolingByJiao();
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void computeMolingByFen2() {
        BillManager.getDefaultManager().computeMolingByFen();
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
