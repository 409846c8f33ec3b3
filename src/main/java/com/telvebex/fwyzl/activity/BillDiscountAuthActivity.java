/*
 * Asks for an account and password, looks the cashier up through CashierPresenter, and on success
 * returns that cashier's discount limits to the caller. The confirm button starts the lookup, and
 * the presenter answers through getCashierInfoCallback. That callback shows the failure message,
 * or on success packs the result on the UI thread and finishes. The presenter is created in
 * onCreate and released in onDestroy.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.cashier.CashierPresenter;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearTitleEditText;

import contract.CashierCallback;
import contract.CashierView;

import java.util.List;

/**
 * 折扣授权界面
 */
public class BillDiscountAuthActivity extends BaseDialogActivity implements CashierCallback {

    private CusClearTitleEditText accountInput;
    private CusClearTitleEditText passwordInput;

    /**
     * Created in onCreate; queryCashierInfo depends on it being there.
     */
    private CashierView cashierPresenter;


    //region 按钮点击

    private void submitAuth() {
        queryCashierInfo();
    }

    private void queryCashierInfo() {
        // Passes the text of both fields as entered, together with backEnabled and the DogNo
        // config value.
        cashierPresenter.getCashierInfo(backEnabled, getAppConfig().DogNo, accountInput.editor().getText().toString(), passwordInput.editor().getText().toString());
    }

    //------------------------------ region Presenter callback ------------------------------//

    @Override
    public void getCashierInfoCallback(boolean result, final String msgOrStatus, final PosCashier data) {
        if (!result) {
            showToastOrMsgBox(msgOrStatus);
        } else {
            // onAuthSuccess sets the activity's result and finishes it, so it is posted to the UI
            // thread.
            runOnUiThread(() -> onAuthSuccess(data));
        }
    }

    @Override
    public void getCashierListCallback(boolean result, final String msgOrStatus, final List<PosCashier> datas) {
    }

    //------------------------------ endregion Presenter callback ------------------------------//

    private void initPresenter() {
        // The null guard keeps a second call from replacing an existing presenter.
        if (cashierPresenter == null) {
            cashierPresenter = new CashierPresenter(this, this);
        }
    }

    private void releasePresenter() {
        if (cashierPresenter != null) {
            cashierPresenter.onDestroy();
        }
    }

    private void onAuthSuccess(PosCashier cashier) {
        returnAuthResult(cashier);
        finish();
    }

    //endregion 按钮点击

    //region 打开活动

    public static void actionStartForResult(Context context, int requestCode) {
        // The context is cast to Activity to start for a result, so it must be one.
        Intent intent = new Intent(context, BillDiscountAuthActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void readIntent() {
        Intent intent = getIntent();
    }

    /**
     * 设置返回的结果
     */
    private void returnAuthResult(PosCashier cashier) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        // These keys must match the static getters below, which BillDiscountActivity reads. The
        // entered account text becomes the authorizer id.
        intent.putExtra("discAmt", cashier.getDiscAmt());
        intent.putExtra("spDiscAmt", cashier.getSpDiscAmt(0));
        intent.putExtra("discountAuthId", accountInput.editor().getText().toString());
    }

    public static double getDiscAmt(Intent data) {
        // Returns 0 when the extra is missing.
        return data.getDoubleExtra("discAmt", 0D);
    }

    public static double getSpDiscAmt(Intent data) {
        return data.getDoubleExtra("spDiscAmt", 0D);
    }

    public static String getDiscountAuthId(Intent data) {
        return data.getStringExtra("discountAuthId");
    }

    //endregion 打开活动

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_discount_auth);
        readIntent();
        accountInput = (CusClearTitleEditText) findViewById(R.id.editAccount);
        passwordInput = (CusClearTitleEditText) findViewById(R.id.editPwd);
        passwordInput.setPasswordEnable();

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAuth();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult leaves the result as RESULT_CANCELED, which
                // BillDiscountActivity ignores.
                finish();
            }
        });

        initPresenter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }

}
