/*
 * Runs a QR-code payment dialog. It records a prepared online pay flow, asks the pay service for a
 * QR code, shows it, and queries the payment status on each countdown tick. onCreate resolves the
 * PayService from the current order's pay number and calls prepareOnlinePay. The base class then
 * calls back onQrcodePayResult, onQueryResult, onClosePayResult and onOrderClosed; these update
 * PayFlowManager records and post view work through runOnUiThread. Cancelling and refreshing the
 * QR both close the current order first, and the ReqCh codes tell them apart. Failed closes and
 * the success message open dialogs whose answers return through onActivityResult under the ReqCode
 * values, and only the confirmed success path sets RESULT_OK.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import order.PayFlowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telvebex.fwyzl.saas.R;

import java.util.Locale;

import onlinepay.PayServiceFactory;
import e1.TradeNoGenerator;
import payservice.PayService;

import telvebex.model.system.Action;
import telvebex.model.system.IAction;
import com.telvebex.core.domain.Rslt;

import util.StringUtils;

/**
 * 扫码支付弹窗
 */
public class PopPayQrcodeActivity extends PopOnlinePayBaseDialogActivity {

    /**
     * Read from the isWx extra in onExtrasLoaded, then passed both to the pay-flow record and to
     * startQrcodePay.
     */
    private boolean isWx;

    private TextView tipsView;
    private TextView queryCounterView;

    private SimpleDraweeView qrImageView;
    private PayService payService;

    private Button queryButton;
    private Button cancelButton;
    private Button getQrcodeButton;

    /**
     * Set once a status query succeeds. After that, cancel turns into a plain close and QR refresh
     * is refused.
     */
    private boolean paySuccess;
    /**
     * Guards the countdown so it starts only on the first successful QR after each
     * prepareOnlinePay, which resets this flag.
     */
    private boolean qrRequested;
    /**
     * The paywayTag of the last successful QR response, and null before one arrives. Manual
     * queries, cancel and refresh all act on it.
     */
    private String currentPayNo;

    /**
     * The countdown length passed to the base startCountdown; each tick reports the remaining
     * count to QueryCountdownAction.
     */
    private static int TimeOut = 40;

    // 启动扫码支付弹窗
    public static void actionStartForResult(Context context, double totalAmount, String amountStr, boolean isWx, int requestCode) {
        // The base createIntent gets an empty first argument and the amounts; the isWx extra is
        // added on top. The context must be an Activity because of the cast below.
        Intent intent = createIntent(context, StringUtils.emptyString(), totalAmount, amountStr, PopPayQrcodeActivity.class);
        intent.putExtra("isWx", isWx);

        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    /// region 覆盖方法

    @Override
    protected void dismissLoading() {
        this.hideLoading();
    }

    @Override
    protected void onExtrasLoaded(Intent intent) {
        // Defaults to false when the extra is absent.
        this.isWx = intent.getBooleanExtra("isWx", false);
    }

    @Override
    protected PayService getPayService() {
        // Resolved lazily from the pay number of the current order's PaywayItem, then cached.
        // onCreate treats null as an unsupported channel.
        if(this.payService == null){
            String payNo = PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PaywayItem.getPayNo();
            payService = PayServiceFactory.getPayServiceByPayNo(payNo);
        }

        return payService;
    }

    /// endregion

    /// region 覆盖---二维码扫描支付请求回调

    @Override
    protected void onQrcodePayResult(boolean success, String msg, String outTradeNo, String qrcodeUrl, String paywayTag) {
        // Shows the QR on success or the loading placeholder on failure, with the message and
        // paywayTag as the tip.
        this.runOnUiThread(() -> showQrcode(msg, paywayTag, success, qrcodeUrl));
        if (success) {
            this.currentPayNo = paywayTag;

            // Links the returned outTradeNo to the pay flow before any status query runs.
            PayFlowManager.getDefaultManager().updateOnlinePayFlow(application.getDatabase(), paywayTag, outTradeNo);
            // The counter text is cleared only when no polling is running, so a live query status
            // is not wiped.
            if (!this.polling) this.runOnUiThread(() -> clearQueryCounter());

            // A refreshed QR after prepareOnlinePay starts a fresh countdown, because qrRequested
            // was reset there.
            if (!qrRequested) {
                this.qrRequested = true;
                this.runOnUiThread(() -> startCountdown(paywayTag));
            }
        }
    }

    /// endregion

    /// region 覆盖---条码支付请求回调

    @Override
    protected void onBarcodePayResult(boolean success, String msg, String qrcode, String paywayTag) {

    }

    /// endregion

    /// region 覆盖---关闭订单回调

    @Override
    protected void onClosePayResult(boolean success, String msg, String paywayTag, int requestCode, String paywayName) {
        // ReqCh_1001 comes from cancelPayment. On success, the flow record is cancelled and the
        // dialog closes. On failure, a confirm dialog opens, and OK on it finishes through
        // ReqCode_CancelFailed.
        if (requestCode == ReqCh_1001) {
            if (success) {
                PayFlowManager.getDefaultManager().cancelPayFlow(application.getDatabase(), paywayName, true);
                this.runOnUiThread(() -> closeActivity());
            } else {
                this.showConfirm(this.getString(R.string.info),
                        String.format(Locale.getDefault(),"%s(%s)", this.getString(R.string.cancel_pay_failed), msg),
                        this.getString(R.string.hao_de), this.getString(R.string.cancel_pay_confirm), ReqCode_CancelFailed);
            }
        } else if (requestCode == ReqCh_1002) {
            // ReqCh_1002 comes from refreshQrcode. On success, a new QR is prepared without
            // closing on error. On failure, OK on the confirm dialog prepares one anyway through
            // ReqCode_CloseAndRefreshShouldConfirm.
            if (success) {
                this.runOnUiThread(() -> reloadQrcodeSilently());
            } else {
                this.showConfirm(this.getString(R.string.info),
                        String.format(Locale.getDefault(), "%s(%s)", this.getString(R.string.close_failed_when_refresh_qrcode), msg),
                        this.getString(R.string.hao_de), this.getString(R.string.refresh_pay_confirm), ReqCode_CloseAndRefreshShouldConfirm);
            }
        }
    }

    /// endregion

    /// region 覆盖---查询订单支付---回调

    @Override
    protected void onQueryResult(boolean success, String msg, String paywayTag, String paywayName) {
        // The tip always shows the query message, whether or not the query succeeded.
        this.runOnUiThread(() -> showTipsText(msg, paywayName));
        if (success) {
            // Stops the countdown, and its end action switches the buttons on the UI thread, so
            // cancel becomes close.
            cancelCountdown(new Action() {
                private void refresh(){
                    PopPayQrcodeActivity.this.refreshButtons();
                }

                @Override
                public void doAction() {
                    runOnUiThread(()-> refresh());
                }
            });
            this.paySuccess = true;

            // The success is recorded in the pay flow before the message box is shown.
            PayFlowManager.getDefaultManager().updateOnlinePaySuccess(application.getDatabase(), paywayName);

            this.runOnUiThread(() -> this.showPaySuccessMessage(msg));
        } else if (!polling) {
            // Only a manual query clears the counter on failure; while polling, the next tick
            // rewrites it.
            this.runOnUiThread(() -> clearQueryCounterOnFailure());
        }
    }

    /// endregion

    @Override
    protected void onOrderClosed(String msg, String paywayTag, String paywayName) {
        // When the order is closed remotely, the flow record is cancelled and the message shown,
        // but the dialog stays open.
        PayFlowManager.getDefaultManager().cancelPayFlow(application.getDatabase(), paywayName, true);
        this.runOnUiThread(() -> showTipsOnly(msg));
    }

    @Override
    protected boolean isPollingDone() {
        return false;
    }

    @Override
    protected void showLoading2() {
        this.showLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ReqCode_CancelFailed and ReqCode_PaySuccess act only on RESULT_OK, and any other result
        // leaves the dialog as it is.
        if(requestCode == ReqCode_CancelFailed){
            if(resultCode == Activity.RESULT_OK){
                this.finish();
            }
        }
        else if(requestCode == ReqCode_CloseAndRefreshShouldConfirm){
            if(resultCode == Activity.RESULT_OK){
                this.prepareOnlinePay(false);
            }
        }
        else if(requestCode == ReqCode_PaySuccess){
            if(resultCode == Activity.RESULT_OK){
                this.finishWithSuccess();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadExtras must run before prepareOnlinePay, since the isWx value it passes is set
        // through onExtrasLoaded.
        setContentView(R.layout.activity_pop_pay_qrcode);

        // 加载附加参数
        this.loadExtras();

        // 绑定UI
        tipsView = (TextView) findViewById(R.id.tvTips);
        queryCounterView = (TextView) findViewById(R.id.tvQueryConter);

        queryButton = (Button) findViewById(R.id.btnQuery);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        qrImageView = (SimpleDraweeView) this.findViewById(R.id.imgQrcode);

        getQrcodeButton = (Button) this.findViewById(R.id.btnGetQrcode);

        // 绑定事件
        queryButton.setOnClickListener(this::onQueryClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        getQrcodeButton.setOnClickListener(this::onGetQrcodeClick);

        cancelButton.setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.tvTitle)).setText(String.format(Locale.getDefault(),"%s: %s", this.getString(R.string.daizhifu), PayFlowManager.getDefaultManager().getNotPaidAmountString()));

        // 获取支付实例
        PayService payService = this.getPayService();
        // An unsupported channel finishes the dialog before any pay flow is recorded.
        if (payService == null) {
            this.showLongToast(this.getString(R.string.pay_channel_not_support));
            this.finish();
            return;
        }

        // 设置弹窗尺寸
        setDialogSize((ViewGroup) findViewById(R.id.containerParent), 0.9f, -1,true);

        // 准备获取二维码
        prepareOnlinePay(true);
    }

    /**
     * 从后台重新刷新二维码
     */
    private void reloadQrcodeSilently(){
        this.prepareOnlinePay(false);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the countdown so no later tick queries status or touches views of the destroyed
        // dialog; null means no end action is run.
        this.cancelCountdown(null);
    }

    private void refreshButtons(){
        // Runs when the countdown ends or a query succeeds, and puts all three buttons back into
        // view.
        this.clearQueryCounter();

        this.queryButton.setVisibility(View.VISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.getQrcodeButton.setVisibility(View.VISIBLE);

        // After success, cancel becomes a close that finishes directly and refresh is hidden; a
        // result is set only through the success message box.
        if(this.paySuccess){
            this.cancelButton.setText(this.getString(R.string.close));
            this.cancelButton.setOnClickListener(this::onFinishClick);

            this.getQrcodeButton.setVisibility(View.GONE);
        }
    }

    private void onQueryClick(View view){
        this.queryPayStatus();
    }

    private void refreshQrcode(){
        // Refresh is refused after success and skipped during polling. Otherwise the current order
        // is closed, and the new QR is requested in onClosePayResult.
        if(paySuccess){
            this.showLongOrShortToast(this.getString(R.string.pay_success_tip));
            return;
        }

        if(this.polling) return;

        this.closeOrder(this.currentPayNo, ReqCh_1002);
    }

    private void onGetQrcodeClick(View view){
        this.refreshQrcode();
    }

    private void queryPayStatus(){
        // Skipped while polling. This call passes true, where countdown ticks pass false.
        if(this.polling) return;

        this.queryCounterView.setText(this.getString(R.string.pay_querying_s));

        this.queryPayStatus(this.currentPayNo, true);
    }

    private void onCancelClick(View view){
        this.cancelPayment();
    }

    private void cancelPayment(){
        // After success there is no order to close, so the dialog just ends.
        if(this.paySuccess){
            this.closeActivity();
        }
        else{
            this.closeOrder(this.currentPayNo, PopPayQrcodeActivity.ReqCh_1001);
        }
    }

    private void closeActivity(){
        this.finish();
    }

    private void onFinishClick(View view){
        this.finish();
    }

    private void clearQueryCounter(){
        this.queryCounterView.setText(StringUtils.emptyString());
    }

    private void clearQueryCounterOnFailure(){
        this.queryCounterView.setText(StringUtils.emptyString());
    }

    private void showQrcode(String msg, String outTradeNo, boolean success, String qrcodeUrl){
        // The second argument appears in parentheses after the message.
        this.tipsView.setText(String.format("%s(%s)", msg, outTradeNo));
        if(success){
            qrImageView.setImageURI(Uri.parse(qrcodeUrl));
        }
        else{
            // Shows the loading image from the app's mipmap resources through an android.resource
            // URI.
            qrImageView.setImageURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.mipmap.card_loading));
        }
    }

    private void showTipsText(String msg, String paywayTag){
        this.tipsView.setText(String.format("%s(%s)",msg, paywayTag));
    }

    private void showPaySuccessMessage(String msg){
        // RESULT_OK from this box returns under ReqCode_PaySuccess and leads to finishWithSuccess.
        this.showMessageBox(msg, false, true, 5, ReqCode_PaySuccess);
    }

    private void showTipsOnly(String msg){
        this.tipsView.setText(msg);
    }

    private void finishWithSuccess(){
        this.setResultOk();
        this.finish();
    }

    private void setResultOk(){
        // The intent carries no extras, so the caller learns only that payment succeeded.
        Intent intent = new Intent();
        this.setResult(Activity.RESULT_OK, intent);
    }

    private void startCountdown(String paywayTag){
        this.startCountdown(TimeOut, new QueryCountdownAction(this, paywayTag), new CountdownEndAction(this));
    }

    /**
     * 准备|获取二维码
     */
    private void prepareOnlinePay(boolean closeOnError){
        this.showLoading();

        // One new trade number serves as both ids of the flow record and as the id given to
        // startQrcodePay.
        String flowId = TradeNoGenerator.genTradeNo();
        Rslt<String> rslt = PayFlowManager.getDefaultManager().addPayFlowPrepareForOnlinePay(application.getDatabase(), this.getAppConfig().DogNo, "" + this.totalFee,
                flowId, flowId, this.isWx);
        // On failure, the message is shown as a toast. closeOnError is true on first open, so the
        // dialog closes; a refresh passes false and keeps it open.
        if(!rslt.isDefaultBizSuccess()){
            this.hideLoading();
            this.showLongToast(rslt.getMessage());
            if(closeOnError){
                this.closeActivity();
            }
            return;
        }

        // Reset before the request, so the next successful QR starts a new countdown.
        this.qrRequested = false;
        this.startQrcodePay(flowId, this.isWx);
    }

    /**
     * A static class that holds an explicit activity reference; the countdown calls it on each
     * tick.
     */
    private static class QueryCountdownAction implements IAction.With1<Integer> {

        final PopPayQrcodeActivity activity;
        final String paywayTag;

        QueryCountdownAction(PopPayQrcodeActivity activity, String paywayTag){
            this.activity = activity;
            this.paywayTag = paywayTag;
        }

        @Override
        public void doAction(Integer remaining) {
            // Only ticks with a positive count query status, and they use the paywayTag of the QR
            // that started the countdown. For example, remaining 12 shows the querying text
            // followed by "(12)".
            if(remaining > 0){
                activity.queryCounterView.setText(String.format(Locale.getDefault(), "%s(%d)", activity.getString(R.string.pay_querying_s), remaining));
                activity.queryPayStatus(this.paywayTag, false);
            }
        }
    }

    /**
     * 倒计时结束后刷新按钮
     */
    private static class CountdownEndAction implements Action {

        final PopPayQrcodeActivity activity;

        CountdownEndAction(PopPayQrcodeActivity activity){
            this.activity = activity;
        }

        @Override
        public void doAction() {
            // The base class may call this off the UI thread, so the button refresh is posted back
            // to it.
            activity.runOnUiThread(() -> activity.refreshButtons());
        }
    }

    /// region 请求码

    private static int ReqCode_CancelFailed = 2001;
    /**
     * The ReqCode values tag dialog results in onActivityResult, and the ReqCh values tag
     * closeOrder calls in onClosePayResult. The two sets of numbers do not overlap.
     */
    private static int ReqCode_CloseAndRefreshShouldConfirm = 2003;
    private static int ReqCode_PaySuccess = 2002;


    private static int ReqCh_1001 = 1001;
    private static int ReqCh_1002 = 1002;

    /// endregion
}
