/*
 * Shows a dialog that cannot be cancelled. As soon as it opens, it submits pending order data
 * through a pay-desk presenter, using the logged-in user's account and password, and then reports
 * the outcome. On success it hides both buttons, finishes the order list, and either starts local
 * bill printing or goes home. On failure it shows the second button, which resends the last failed
 * flow through a failed-command presenter. pendingFlow carries that flow from the submit callback
 * to the button click. A successful resend removes the flow's stored submit info and finishes with
 * its flow number as the result.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.cashier.FailedCommandPresenter;
import app.coupon.PayDeskPresenterImpl;
import app.spannable.SoundPlayer;

import order.PayFlowManager;

import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.telvebex.fwyzl.saas.R;

import contract.FailedCommandSubmitter;
import contract.SendCallback;

import contract.PayDeskPresenter;
import contract.PayDeskView;

import util.StringUtils;

public class PopPaySubmitActivity
        extends BaseDialogActivity
        implements PayDeskView, SendCallback {

    private Button submitButton;
    private Button deleteSubmitButton;
    private TextView messageView;
    private SoundPlayer soundPlayer;

    private FailedCommandSubmitter failedCommandPresenter;
    private PayDeskPresenter clientSubmitter;

    /**
     * Last failed flow handed back by submitToClientCallback. It may be null, and then a delete
     * click does nothing.
     */
    private SendOrderPackFlow pendingFlow;

    /**
     * Returning false marks the dialog as not cancelable. It leaves only through returnFlowNo or
     * navigation home.
     */
    @Override
    protected boolean isCancelable() {
        return false;
    }

    private void destroyFailedCommandPresenter() {
        if (failedCommandPresenter != null) {
            failedCommandPresenter.onDestroy();
        }
    }

    private void destroyClientSubmitter() {
        if (clientSubmitter != null) {
            clientSubmitter.onDestroy();
        }
    }

    /**
     * The context is cast to Activity to start this screen for a result, so passing any other kind
     * of Context throws ClassCastException.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent i = new Intent(context, PopPaySubmitActivity.class);
        ((Activity) context).startActivityForResult(i, requestCode);
    }

    /**
     * Removes this flow's stored submit info from the application database first, then reports the
     * same flow number back and finishes.
     */
    private void removeSubmitInfoAndFinish(SendOrderPackFlow flow) {
        PayFlowManager.getDefaultManager()
                .removeSubmitInfo(application.getDatabase(), flow.flowNo);
        this.returnFlowNo(flow.flowNo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request codes used when starting the local bill printing
        switch (requestCode) {
            // These six codes must match the ones passed to printOnDevice in showSubmitResult.
            // Whether printing succeeded or failed, the user ends up on the home screen.
            case 1001:
            case 1002:
            case 1003:
            case 1006:
            case 1004:
            case 1005:
                if (resultCode == RESULT_OK) {
                    FWYZLApplication.navToHomeOnRoot(PopPaySubmitActivity.this);
                    return;
                }
                //打印失败
                showToastOrMsgBox(R.string.print_failed);
                FWYZLApplication.navToHomeOnRoot(PopPaySubmitActivity.this);
        }
    }

    private void readIntent(){
        Intent intent = getIntent();
    }

    /**
     * Created once. The activity serves as both the view and the callback.
     */
    private void initFailedCommandPresenter() {
        if (failedCommandPresenter == null) {
            failedCommandPresenter = new FailedCommandPresenter(this, this);
        }
    }

    /**
     * Built with the app database and config. It must exist before requestSubmitToClient runs, and
     * onCreate calls that right after.
     */
    private void initClientSubmitter() {
        if (clientSubmitter == null) {
            clientSubmitter = new PayDeskPresenterImpl(
                    this
                    , this
                    , application.getDatabase(),
                    getAppConfig()
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_pay_submit);

        readIntent();

        soundPlayer = new SoundPlayer(this);

        messageView = (TextView) findViewById(R.id.tvMessage);
        submitButton = (Button) findViewById(R.id.btnSubmit);
        deleteSubmitButton = (Button) findViewById(R.id.btnDeleteSubmit);

        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.submit_order_to_svr));

        submitButton.setOnClickListener((View v) -> onSubmitButtonClick(v));
        deleteSubmitButton.setOnClickListener((View v) -> onDeleteButtonClick(v));

        hideKeyboard();

        // The delete button starts hidden. Only showSubmitResult reveals it, after a failed or
        // mismatched submission.
        this.deleteSubmitButton.setVisibility(View.INVISIBLE);
        // Both presenters are created before the first submit, because requestSubmitToClient and
        // sendFailedCommand use them without a null check.
        this.initClientSubmitter();
        this.initFailedCommandPresenter();
        this.requestSubmitToClient();

    }

    /**
     * Reads the flow number that returnFlowNo puts in the result intent. The data argument must
     * not be null.
     */
    public static String getPayInfoFlowNo(Intent data) {
        return data.getStringExtra("payInfoFlowNo");
    }

    private void onSubmitButtonClick(View v) {
        this.requestSubmitToClient();
    }

    /**
     * Despite its label, the delete button resends the pending failed flow through
     * resubmitFailedOrder.
     */
    private void onDeleteButtonClick(View v) {
        this.resubmitFailedOrder();
    }

    private void onFailedCommandSucceeded(Object data) {
        SendOrderPackFlow flow = (SendOrderPackFlow) data;
        this.removeSubmitInfoAndFinish(flow);
    }

    /**
     * Only success has an effect beyond hiding the loading indicator. The data is the
     * SendOrderPackFlow passed to sendFailedCommand; it is cast back and its submit info is
     * removed on the UI thread. On failure the dialog stays open with the delete button still
     * visible.
     */
    @Override
    public void submitFailedCommandCallback(boolean success, String dogNo, int result, Object data) {
        this.hideLoading();
        if (success) {
            this.runOnUiThread(() -> onFailedCommandSucceeded(data));
        }
    }

    /**
     * The mismatch check runs before success is tested. A message containing that text only
     * reveals delete and leaves the submit button as it is, even when success is true.
     */
    private void showSubmitResult(String message, boolean success, String PrintData) {
        this.messageView.setText(message);
        this.showLongOrShortToast(message);
        // paid amount does not match the receivable amount: only offer deleting the submission
        if (message.contains("付款金额与应收金额不符")) {
            this.deleteSubmitButton.setVisibility(View.VISIBLE);
            return;
        }

        if (success) {
            this.submitButton.setVisibility(View.GONE);
            this.deleteSubmitButton.setVisibility(View.GONE);

            // Clears the current order list only after a successful submission.
            application.getOrderManager().finishOrderList();

            if (this.getAppConfig().isKuaiCanMode())
                soundPlayer.playTradeSuccessSound();

            // Local printing happens only when it is enabled and the print data is not blank;
            // otherwise the user goes straight home. The request codes come back through
            // onActivityResult, which also navigates home.
            if (this.getAppConfig().useLocalPrinter() && !StringUtils.isNullOrTrimEmpty(PrintData))
                printOnDevice(this, PrintData, this.getAppConfig().getPrtBillCount(),
                        this.getAppConfig().PrtTailBlankLines, 1001, 1002,
                        1003, 1006,
                        1004, 1005);
            else
                FWYZLApplication.navToHomeOnRoot(PopPaySubmitActivity.this);
        } else {
            // On failure the submit button stays visible for a retry, and delete is shown for
            // resending pendingFlow.
            this.deleteSubmitButton.setVisibility(View.VISIBLE);
        }

    }


    /**
     * The result code is RESULT_CANCELED even though the flow was handled. The flow number extra
     * is what getPayInfoFlowNo reads back.
     */
    private void returnFlowNo(String flowNo) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("payInfoFlowNo", flowNo);
        setResult(RESULT_CANCELED, resultIntent);
        this.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyFailedCommandPresenter();
        this.destroyClientSubmitter();
        if (soundPlayer != null) {
            soundPlayer.destroy();
        }
    }

    /**
     * The sent content joins the flow's content and client content with a pipe, so "A" and "B"
     * become "A|B". A timeout value of 1 is used, and the flow itself rides along as data so the
     * callback can remove it.
     */
    private void resubmitFailedOrder() {
        final SendOrderPackFlow flow = this.pendingFlow;
        if (flow == null) return;
        String content = String.format("%s|%s", flow.content, flow.clientContent);
        String deviceInfo = "fwyzl android delete";
        int timeoutSeconds = 1;
        this.sendFailedCommand(flow.dogNo, content, deviceInfo, flow.flowNo, timeoutSeconds, flow);
    }

    private void sendFailedCommand(String dogNo, String content, String deviceInfo, String flowNo, int timeoutSeconds, Object data) {
        this.showLoading();
        this.failedCommandPresenter.submitFailedCommand(dogNo, content, deviceInfo, flowNo, timeoutSeconds, data);
    }

    /**
     * The loading indicator shown here is hidden in submitToClientCallback. The credentials come
     * from the logged-in user.
     */
    private void requestSubmitToClient() {
        this.showLoading();
        clientSubmitter.submitToClient(
                backEnabled
                , getFWYZLApplication().getLoginUser().getAccount()
                , getFWYZLApplication().getLoginUser().getPassword()
        );
    }

    @Override
    public void submitToClientCallback(boolean success, String message, String printData, SendOrderPackFlow lastFailedFlow) {
        this.hideLoading();
        // pendingFlow is stored before the UI update is posted, so a delete click after the result
        // appears sees this flow.
        this.pendingFlow = lastFailedFlow;
        this.runOnUiThread(() -> {
            this.showSubmitResult(message, success, printData);
        });
    }

}
