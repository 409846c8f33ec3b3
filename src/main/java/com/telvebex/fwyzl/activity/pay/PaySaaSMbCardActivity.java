/*
 * Runs a member-card payment screen. On creation it shows the bill totals from the shared
 * BillManager and sends two queries: one asks the card presenter for the card's balance and
 * points, the other asks the bill presenter for the bill's payment info. That payment info sets
 * the member discount and makes the bill's due amount the new total. Confirming either submits at
 * once when nothing is left to pay, or charges the amount left to the card and calls submitCardPay
 * after a successful charge. Presenter replies arrive through the CardPayView and BillPaymentView
 * callbacks and are moved to the UI thread before any view is touched. The flags payInProgress and
 * queryingCard, plus canGoBack, hold the screen's state between these calls.
 */
package com.telvebex.fwyzl.activity.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchInfo;
import com.telvebex.fwyzl.saas.R;

import d2.BillPaymentPresenter;
import d2.BillPaymentView;

import e1.TradeNoGenerator;

import f1.PayHelper;

import bill.BillPaymentInfo;
import model.BillItem;
import i1.PayEndInfo;

import cardpresenter.CardPayPresenterImpl;

import n2.BillPaymentPresenterImpl;

import util.NumberFormatUtil;
import util.StringUtils;

import t1.BillManager;

import cardcontract.CardPayPresenter;
import cardcontract.CardPayView;

import java.util.List;
import java.util.Locale;

/**
 * 会员卡支付：查询卡信息、获取账单优惠并通过会员卡扣款
 */

public class PaySaaSMbCardActivity extends PayBaseActivity implements CardPayView, BillPaymentView {
    TextView payAmountView; // 支付金额
    TextView cardNoView; // 存储卡号
    TextView cardCurrAmtView; // 存储账户当前余额
    TextView cardCurrScoreView; // 存储账户当前积分
    TextView subAmountView; // 该订单显示的总金额即消费金额
    TextView cardInfoTipView; // 扫卡后显示的提示内容
    TextView discTipView; //获取优惠失败提示
    TextView paidAmtView; // 已支付金额
    TextView submitClientView; // 提交给客户端的提示
    TextView submitFailedTipView; // 提交给客户端失败的提示
    Button confirmPayButton; // 确认支付
    Button payFinishButton; // 完成支付
    LinearLayout areaDist;//优惠区域
    TextView distAmount;//优惠金额

    private String mbDiscAmt;//会员优惠

    private String shouldAmt;//原订单支付金额

    private String smallAmt;//抹零金额

    /**
     * Generated once in onCreate, so every charge attempt from this screen sends the same trade
     * number, and it also becomes outFlowNo when nothing is left to pay.
     */
    private String tradeNo; // 支付过程生成一个订单流水号
    /**
     * True from onCreate until a charge succeeds or the zero-amount path runs; while true,
     * card-query tips go to cardInfoTipView, and afterwards query failures are shown as a toast
     * instead.
     */
    private boolean queryingCard; // 是否处于查卡阶段
    private CardPayPresenter cardPayPresenter;
    /**
     * Set in payByCard and cleared in payByCardCallback or on the zero-amount path, so a second
     * tap is ignored while a charge is outstanding.
     */
    private boolean payInProgress; // 是否正在支付
    /**
     * Snapshot of the bill total taken at the end of onCreate; back navigation writes it back to
     * BillManager, so the total replaced in getBillPaymentInfoCallback does not stay after
     * leaving.
     */
    private String billTotalAmount;//储存账单的总金额
    private BillPaymentPresenter billPaymentPresenter;
    private String subAmount;
    private boolean discountApplied; // set once the member discount is applied



    @Override
    protected void parseIntent(Intent intent) {

    }

    @Override
    protected PayHelper createDataManager() {
        return null;
    }

    /**
     * Appends the reason in parentheses only when it is not blank, so the text is the failure
     * string alone or, for example, the failure string followed by "(timeout)". It then reveals
     * the finish button and failure tip so the user can resubmit.
     */
    @Override
    protected void showErrorMessage(String message) {
        String strMessage = StringUtils.isNullOrTrimEmpty(message)
                ? String.format(Locale.CHINA, "%s", getString(R.string.report_pay_finish_failed))
                : String.format(Locale.CHINA, "%s(%s)", getString(R.string.report_pay_finish_failed), message);
        showMessageBox(strMessage, true, true, 5);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payFinishButton.setVisibility(View.VISIBLE);
                submitFailedTipView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Ends the card payment using the outFlowNo kept from the charge plus the flow number and
     * amount in the PayEndInfo; the reply goes to payByCardEndCallback, which does nothing with
     * it.
     */
    @Override
    protected void handlePayResult(PayEndInfo payEndInfo) {
        String dogNo = getAppConfig().DogNo;
        cardPayPresenter.payByCardEnd(dogNo, application.getStoreInfo().getDogNo(), payCardNo, outFlowNo,payEndInfo.flowNo  , payEndInfo.payAmt);
    }

    @Override
    protected void showPayMessage(String message) {
        runOnUiThread(() -> showSubmitClient(message));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8001 is the request code given to showConfirm after a failed card query; only a
        // RESULT_OK reply with that code closes this screen.
        if (requestCode == 8001&&resultCode== Activity.RESULT_OK) {
            this.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_yccy_card);

        readIntentExtras();
        tradeNo = TradeNoGenerator.genTradeNo();

        payAmountView = findViewById(R.id.tvPayAmount);
        subAmountView = findViewById(R.id.tvSubAmount);
        cardNoView = findViewById(R.id.tvCardNo);
        cardCurrAmtView = findViewById(R.id.tvCardCurrAmount);
        cardCurrScoreView = findViewById(R.id.tvCardCurrScore);
        cardInfoTipView = findViewById(R.id.tvTipCardInfo);
        discTipView=findViewById(R.id.tvTipDisc);
        paidAmtView = findViewById(R.id.tvPaidAmt);
        submitClientView = findViewById(R.id.tvTipSubmitClient);
        submitFailedTipView = findViewById(R.id.tvTipSubmitClientFailedTip);
        confirmPayButton = findViewById(R.id.btnConfirmPay);
        payFinishButton = findViewById(R.id.btnPayFinish);
        areaDist=findViewById(R.id.areaDist);
        distAmount=findViewById(R.id.tvDistAmt);

        payFinishButton.setOnClickListener(this::onPayFinishClick);
        confirmPayButton.setOnClickListener(this::onConfirmPayClick);
        // Tapping the balance, points or discount field re-runs its query; after a failure those
        // fields show the refresh text that invites the tap.
        cardCurrAmtView.setOnClickListener(this::onCardCurrAmtClick);
        cardCurrScoreView.setOnClickListener(this::onCardScoreClick);
        distAmount.setOnClickListener(this::onDistClick);

        // Leaves only when handleBackPress allows it, and restores the saved bill total first.
        initToolbar(title).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleBackPress()) {
                    BillManager.getDefaultManager().setBillTotalAmount(billTotalAmount);
                    finish();
                }
            }
        });

        subAmountView.setText(BillManager.getDefaultManager().getBillTotalAmountString());
        payAmountView.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
        paidAmtView.setText(BillManager.getDefaultManager().getPaidTotalAmtString());
        cardNoView.setText(StringUtils.splitStringWith(payCardNo,4,' ',true));

        // queryingCard must be set before queryCardInfo so the query tip is shown, and the
        // presenters must exist before either query is sent.
        queryingCard = true;
        initPresenters();
        queryCardInfo();
        // Both branches show the discount area and load payment info; the mode only changes which
        // flow number loadBillPaymentInfo sends.
        if (getAppConfig().isKuaiCanMode()){
            areaDist.setVisibility(View.VISIBLE);
            loadBillPaymentInfo();
        } else {
            areaDist.setVisibility(View.VISIBLE);
            loadBillPaymentInfo();
        }
        billTotalAmount=BillManager.getDefaultManager().getBillTotalAmount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Presenters are released here so that neither can call back into a destroyed activity.
        releasePresenters();
    }

    /**
     * Resubmits to the client without charging the card again, which is why showErrorMessage
     * reveals this button.
     */
    private void onPayFinishClick(View view) {
        submitCardPay();
    }

    private void onConfirmPayClick(View view) {
        payByCard();
    }

    private void onCardCurrAmtClick(View view) {
        queryCardInfo();
    }

    private void onCardScoreClick(View view) {
        queryCardInfo();
    }

    private void onDistClick(View view) {
        loadBillPaymentInfo();
    }

    private void showSubmitClient(String tip) {
        submitClientView.setText(tip);
    }

    private void releasePresenters() {
        if (cardPayPresenter != null) {
            cardPayPresenter.onDestroy();
        }

        if (billPaymentPresenter!=null)
            billPaymentPresenter.onDestroy();
    }

    /**
     * Checks run in this order: a stale preparation time rejects the payment first, then a charge
     * already in flight makes the tap a no-op.
     */
    private void payByCard() {
        // 距离准备支付的时间过长则不允许支付
        if (BillManager.getDefaultManager().longTimeSincePrepareToPayBeginTime()) {
            showLongToast(R.string.prepare_pay_time_err);
            return;
        }
        if (payInProgress) return;
        payInProgress = true;
        // Amounts under 0.0001 count as zero to absorb floating-point residue, so a remainder of
        // 0.00005 skips the card charge and submits directly.
        if (BillManager.getDefaultManager().getLeftShouldPayAmt() < 0.0001) {
            queryingCard = false;

            canGoBack = true;
            outFlowNo = tradeNo;
            confirmPayButton.setVisibility(View.GONE);
            submitCardPay();
            payInProgress = false;
            return;
        }

        showLoading();
        String cardInfoTip = String.format(Locale.CHINA, "%s...", getString(R.string.card_op_s));
        cardInfoTipView.setText(cardInfoTip);
        // Back navigation is blocked while the charge runs; onPayByCardResult sets it true again
        // in both outcomes.
        canGoBack = false;
        String dogNo = getAppConfig().DogNo;
        String shopNo = application.getStoreInfo().getDogNo(); // the shop number is the store's dog number, as PayCSWxCardActivity sends it
        String sysSource = "fwyzl";
        String dept = getFWYZLApplication().getLoginUser().getAccount();
        String flow = BillManager.getDefaultManager().getPosFlowNo();
        // Charges only the amount still left to pay, so earlier partial payments on the bill are
        // not charged twice.
        String amount = BillManager.getDefaultManager().getLeftShouldPayAmtString();
        cardPayPresenter.payByCard(dogNo, shopNo, payCardNo, amount, tradeNo, sysSource, dept,flow);
    }

    /*获取账单信息*/
    private void loadBillPaymentInfo() {
        showLoading();

        String fpNo = "";
        if (getAppConfig().isKuaiCanMode())fpNo =uniqueFlowNo;

        billPaymentPresenter.getBillPaymentInfo(

                application.getTableManager().getCurrTableNo(),
                application.getStoreInfo().getDogNo(),
                fpNo,
                payCardNo);
    }

    @Override
    public void getBillListCallback(boolean transportError, boolean hasBill, String message, List<BillItem> list, String subAmount, String discountAmount, String shouldAmt, float discountPercent) {

    }

    /**
     * Both failure branches show the message as a toast or box and in discTipView, and set the
     * discount field to refresh text so that tapping it calls loadBillPaymentInfo again.
     */
    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String message, BillPaymentInfo billInfo) {
        runOnUiThread(() -> {
            hideLoading();

            if (transportError) {
                showToastOrMsgBox(message);
                discTipView.setVisibility(View.VISIBLE);
                discTipView.setText(message);
                distAmount.setText(getString(R.string.refresh_click));
            } else {
                if (hasPayInfo == false) {
                    showToastOrMsgBox(message);
                    discTipView.setVisibility(View.VISIBLE);
                    discTipView.setText(message);
                    distAmount.setText(getString(R.string.refresh_click));

                } else {
                    subAmount = billInfo.getSubAmt();
                    discAmt=billInfo.getDiscAmt();
                    mbDiscAmt=billInfo.getMbDiscAmt();
                    shouldAmt=billInfo.getShouldAmt();
                    smallAmt=billInfo.getSmallAmt();
                    discountApplied=true;

                    // Overwrites the general discount just read, so the discount carried forward
                    // is the member discount.
                    discAmt=mbDiscAmt;

                    // Must run before the payable text is refreshed, because
                    // getLeftShouldPayAmtString is derived from the bill total set here.
                    BillManager.getDefaultManager().setBillTotalAmount(shouldAmt);

                    discTipView.setVisibility(View.GONE);
                    distAmount.setText(mbDiscAmt);

                    payAmountView.setText(BillManager.getDefaultManager().getLeftShouldPayAmtString());
                    subAmountView.setText(NumberFormatUtil.formatNum(subAmount, 2, false));

                }

            }
        });

    }

    private void queryCardInfo() {
        showLoading();
        if (queryingCard) {
            String cardInfoTip = String.format(Locale.CHINA, "%s...", getString(R.string.card_info_query));
            cardInfoTipView.setText(cardInfoTip);
        }
        // Zero is passed as the retry value for every query from this screen.
        int needRetry = 0;
        cardPayPresenter.getCardInfo(getAppConfig().DogNo, application.getStoreInfo().getDogNo(), payCardNo, needRetry);
    }

    private void initPresenters() {
        // Both presenters are created together under one null check, so calling this again neither
        // replaces them nor leaks them.
        if (cardPayPresenter == null) {
            cardPayPresenter = new CardPayPresenterImpl(this, this, this);
            billPaymentPresenter=new BillPaymentPresenterImpl(this,this,this,getAppConfig());
        }
    }


    @Override
    public void payByCardCallback(boolean success, String message, FwyzlPosMbCard posMbCard, String outFlowNo) {
        // Cleared on the calling thread before the UI hop, so a new confirm is accepted as soon as
        // the reply arrives.
        payInProgress = false;
        runOnUiThread(() -> onPayByCardResult(success, posMbCard, message, outFlowNo));
    }

    @Override
    public void payByCardEndCallback(boolean success, String message, FwyzlPosMbCard posMbCard) {

    }

    /**
     * Success needs both the flag and a non-null card; the member name, mobile, balance and points
     * are then stored as strings for the submission, and the confirm button is hidden before
     * submitCardPay runs. On failure the confirm button stays visible, so the user can try again.
     */
    private void onPayByCardResult(boolean success, FwyzlPosMbCard posMbCard, String message, String outFlowNo) {
        hideLoading();
        if (success && posMbCard != null) {
            queryingCard = false;
            String cardInfoTip = String.format(Locale.CHINA, "%s", getString(R.string.card_op_s_success));
            canGoBack = true;
            this.outFlowNo = outFlowNo;
            payMbName = posMbCard.MbName;
            payMbMobile = posMbCard.MbMobile;
            payMbLeftAmt = "" + posMbCard.CardCurrAmt;
            payMbLeftScore = "" + posMbCard.CardCurrScore;
            cardInfoTipView.setText(cardInfoTip);
            cardCurrAmtView.setText(NumberFormatUtil.formatNum(posMbCard.CardCurrAmt, 2, false));
            cardCurrScoreView.setText(NumberFormatUtil.formatNum(posMbCard.CardCurrScore, 2, false));
            confirmPayButton.setVisibility(View.GONE);
            submitCardPay();
        } else {
            canGoBack = true;
            String cardInfoTip = String.format(Locale.CHINA, "%s（%s）", getString(R.string.card_op_s_failed), message);
            cardInfoTipView.setText(cardInfoTip);
        }
    }

    @Override
    public void searchCardInfoCallback(boolean success, String message, List<FwyzlSearchInfo> searchInfoList) {

    }

    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard posMbCard, int state) {
        runOnUiThread(() -> handleCardInfoSuccess(posMbCard));
    }

    @Override
    public void getCardInfoFailed(String message, int state) {
        runOnUiThread(() -> handleCardInfoFailure(message));
    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String message) {

    }


    /**
     * The tip line is cleared only during the query stage, so it does not erase a later charge
     * message.
     */
    private void handleCardInfoSuccess(FwyzlPosMbCard posMbCard) {
        hideLoading();
        if (queryingCard) {
            String cardInfoTip = StringUtils.emptyString();
            cardInfoTipView.setText(cardInfoTip);
        }
        cardCurrAmtView.setText(NumberFormatUtil.formatNum(posMbCard.CardCurrAmt, 2, false));
        cardCurrScoreView.setText(NumberFormatUtil.formatNum(posMbCard.CardCurrScore, 2, false));
    }

    /**
     * Both fields show refresh text so that tapping either retries the query. The dialog uses
     * request code 8001, which onActivityResult checks.
     */
    private void handleCardInfoFailure(String message) {
        hideLoading();
        cardCurrAmtView.setText(getString(R.string.refresh_click));
        cardCurrScoreView.setText(getString(R.string.refresh_click));
        showConfirm(getString(R.string.message), String.format(Locale.CHINA, "%s，%s", getString(R.string.card_info_query_failed), getString(R.string.card_scan_retry_yn)), getString(com.sunmi.paylib.R.string.cancel), getString(com.sunmi.paylib.R.string.retry), 8001);

        if (queryingCard) {
            String cardInfoTip = String.format(Locale.CHINA, "%s（%s）", getString(R.string.card_info_query_failed), message);
            cardInfoTipView.setText(cardInfoTip);
        } else {
            String msg = String.format(Locale.CHINA, "%s（%s）", getString(R.string.card_info_query_failed), message);
            showLongOrShortToast(msg);
        }
    }

    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard posMbCard,int state) {

    }

    @Override
    public void doCardSAndSubmitOrderPackFailed(String msg, String order,int state) {

    }

    /**
     *
     * @param activity 启动该activity的窗口
     * @param cardNo 会员卡号
     * @param mbName 会员姓名
     * @param mbMobile 会员电话
     * @param mbId 会员ID
     * @param amount 金额
     * @param uniqueFlowNo 流水号
     */
    public static void actionStart(Context activity, String cardNo, String mbName, String mbMobile, String mbId, int amount, String uniqueFlowNo) {
        // Argument order for startPayActivity is card number, name, flow number, mobile, an empty
        // string, member ID and amount.
        PayBaseActivity.startPayActivity(activity, cardNo,mbName, uniqueFlowNo,
                mbMobile,
                StringUtils.emptyString(),
                mbId,
                amount, PaySaaSMbCardActivity.class);
    }


}
