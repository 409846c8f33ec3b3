/*
 * Asks for an account and password in a dialog and checks them through a cashier presenter,
 * together with the configured DogNo. On success it returns the matching PosCashier serialized as
 * JSON. The title comes from the starting intent. Callers decode the result with getPosCashier,
 * and the close button finishes without setting a result.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.cashier.CashierPresenter;

import com.telvebex.core.domain.PosCashier;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusClearTitleEditText;

import contract.CashierCallback;
import contract.CashierView;

import java.util.List;

import util.JsonUtil;

public class AuthActivity
        extends BaseDialogActivity
        implements CashierCallback {

    private CusClearTitleEditText accountEdit;
    private CusClearTitleEditText passwordEdit;
    private CashierView cashierPresenter;
    private String title;

    /**
     * The context is cast to Activity, so it must be one. The title is shown in the dialog header.
     */
    public static void actionStartForResult(Context context, String title, int requestCode) {
        Intent i = new Intent(context, AuthActivity.class);
        i.putExtra("title", title);
        ((Activity) context).startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        this.readTitle();
        this.accountEdit = (CusClearTitleEditText) findViewById(R.id.editAccount);
        this.passwordEdit = (CusClearTitleEditText) findViewById(R.id.editPwd);
        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(this.title);

        // Confirm sends the current field text. Close just finishes, leaving whatever result was
        // last set.
        findViewById(R.id.btnConfirm).setOnClickListener(v -> onConfirmButtonClick(this));
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        initCashierPresenter();
    }

    /**
     * Created once, with the activity passed as both view and callback.
     */
    private void initCashierPresenter() {
        if (cashierPresenter == null) {
            cashierPresenter = new CashierPresenter(this, this);
        }
    }

    private void destroyCashierPresenter() {
        if (cashierPresenter != null) {
            cashierPresenter.onDestroy();
        }
    }

    private void readTitle() {
        final Intent i = this.getIntent();
        this.title = i.getStringExtra("title");
    }

    private void returnCashier(PosCashier cashier) {
        this.putCashierResult(cashier);
        this.finish();
    }

    /**
     * The result carries the cashier as JSON under the PosCashier key, the same key that
     * getPosCashier reads.
     */
    private void putCashierResult(PosCashier cashier) {
        Intent i = new Intent();
        this.setResult(RESULT_OK, i);
        i.putExtra("PosCashier", JsonUtil.defaultInstance().toJson(cashier));

    }

    /**
     * Reverses putCashierResult. The data must be this activity's result intent, or the JSON
     * lookup has nothing to decode.
     */
    public static PosCashier getPosCashier(Intent data) {
        return JsonUtil.defaultInstance().fromJson(data.getStringExtra("PosCashier"), PosCashier.class);
    }

    private static void onConfirmButtonClick(AuthActivity authActivity) {
        authActivity.confirm();
    }

    private void confirm() {
        this.requestCashierInfo();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyCashierPresenter();
    }

    /**
     * Reads both fields at click time, along with backEnabled and the configured DogNo. Empty
     * fields are sent as empty strings.
     */
    private void requestCashierInfo() {
        this.cashierPresenter.getCashierInfo(
                backEnabled
                , getAppConfig().DogNo
                , this.accountEdit.editor().getText().toString()
                , this.passwordEdit.editor().getText().toString()
        );
    }


    @Override
    public void getCashierListCallback(boolean success, String message, final List<PosCashier> cashiers) {

    }

    /**
     * On failure the message is shown and the dialog stays open for another try. On success the
     * cashier is returned on the UI thread and the activity closes.
     */
    @Override
    public void getCashierInfoCallback(boolean success, String message, final PosCashier cashier) {
        if (success == false) {
            this.showToastOrMsgBox(message);
            return;
        }
        this.runOnUiThread(() -> this.returnCashier(cashier));
    }

}
