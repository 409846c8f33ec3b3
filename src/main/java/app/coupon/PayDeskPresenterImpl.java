/*
 * Builds the payment report for the current order, stores it and sends it through a table manager,
 * then acts on the answer from that manager. The constructor creates a TablePresenter and a
 * CardPaymentPresenter, and both get this instance as their callback. submitToClient runs on
 * AsyncTaskRunner: it generates the order pay list, builds the report XML and saves it as a
 * SendOrderPackFlow. It then passes the XML to tableManager.sendPayInfoXmlToClient, with the flow
 * as the tag. The result comes back in sendPayInfoXmlToClientCallback, which records a failure or
 * clears the stored report and ends the card payments already reported, and then informs the view.
 * onDestroy releases both helpers.
 */
package app.coupon;

import android.content.Context;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import contract.PayDeskCallback;
import contract.TableManager;

import java.util.List;

import contract.PayDeskPresenter;
import contract.PayDeskView;

import card.CardPayCallback;
import card.CardPayService;

import app.card.pay.CardPaymentPresenter;
import app.cashier.TablePresenter;

import order.AsyncTaskRunner;
import order.BizTask;
import order.PayFlowManager;

import telvebex.model.system.IAction;
import com.telvebex.core.domain.Rslt;

import model.ApiResult;
import model.BillItem;
import payment.PayInfo;
import entity.RoomInfo;
import model.TableInfo;

import util.AppLogger;
import util.StringUtils;

/**
 * Implements three callback interfaces so the table and card helpers can report back to this
 * instance; among the callbacks, only sendPayInfoXmlToClientCallback does any work.
 */
public class PayDeskPresenterImpl implements PayDeskPresenter, PayDeskCallback, CardPayCallback {

    private final PayDeskView view;
    private final Context context;
    /**
     * Sends the report XML in submitToClient, and its answer returns through
     * sendPayInfoXmlToClientCallback.
     */
    private TableManager tableManager;
    /**
     * Used only after a successful report, to end card payments through payByCardEnd.
     */
    private CardPayService cardPayer;

    private AppConfig appConfig;
    private Database database;

    /**
     * All fields are assigned before the helpers are built, because the helpers receive this
     * instance.
     */
    public PayDeskPresenterImpl(Context context, PayDeskView view, Database database, AppConfig appConfig) {
        this.view = view;
        this.context = context;
        this.appConfig = appConfig;
        this.database = database;
        initTableManager();
        initCardPayer();
    }

    /**
     * The null check makes a repeat call do nothing, so only one helper exists for each presenter.
     */
    private void initTableManager() {
        if (tableManager == null) {
            tableManager = new TablePresenter(context, this);
        }
    }

    private void initCardPayer() {
        if (cardPayer == null) {
            cardPayer = new CardPaymentPresenter(context, this);
        }
    }

    /**
     * Calls onDestroy on the helper but keeps the reference, so the field stays non-null
     * afterwards.
     */
    private void destroyTableManager() {
        if (tableManager != null) {
            tableManager.onDestroy();
        }
    }

    private void destroyCardPayer() {
        if (cardPayer != null) {
            cardPayer.onDestroy();
        }
    }

    @Override
    public void openTableCallback(boolean ret, String tableNo, String tableName, ApiResult apiResult) {

    }

    @Override
    public void changeTableCallback(boolean ret, String msg, ApiResult apiResult) {

    }

    @Override
    public void wakeTableCallback(boolean ret, String msg, ApiResult apiResult) {

    }

    @Override
    public void cancelTableCallback(boolean ret, String msg, ApiResult apiResult) {

    }

    @Override
    public void mergeTableCallback(boolean ret, String msg, ApiResult apiResult) {

    }


    @Override
    public void checkClientPayInfoCallback(boolean ret, String msg, Object tag, ApiResult data) {

    }

    /**
     * Receives the send result for a flow that submitToClient built and saved, so flow.flowNo
     * always refers to a stored submit record.
     */
    @Override
    public void sendPayInfoXmlToClientCallback(boolean ret, String msg, Object tag, ApiResult data, PayInfo payInfo) {
        // tag is the flow passed as the last argument to sendPayInfoXmlToClient in submitToClient.
        SendOrderPackFlow flow = (SendOrderPackFlow) tag;
        // On failure the stored record is kept, with msg written into it, and no card payment is
        // ended.
        if (!ret) {
            //失败时写入发送失败原因
            PayFlowManager.getDefaultManager().updateSubmitInfoClientContent(database, flow.flowNo, msg);
            //金额不相符
            if (msg.contains("付款金额与应收金额不符")) {
                boolean debugFoodNoMode = DebugConfig.ShowFoodNo;
            }

            // Builds a tip such as "<failed text>(msg)", which uses the same format as the task
            // failure path in submitToClient.
            String errTip = String.format("%s(%s)",
                    context.getString(R.string.report_pay_finish_failed),
                    msg);
            view.submitToClientCallback(false, errTip, StringUtils.emptyString(), flow);
            return;
        }

        // Marks the flow as sent and only then deletes its stored record. When the debug flag is
        // set, both steps are skipped and the record stays.
        if (!DebugConfig.TestNotRemoveOrderPaySubmitInfo) {
            //成功后清除上报信息，drop掉发送信息
            PayFlowManager.getDefaultManager().updatePayFlowSendToClient(database, flow.flowNo);
            PayFlowManager.getDefaultManager().removeSubmitInfo(database, flow.flowNo);
        }

        //结算成功后结束已上报的会员卡支付
        if (payInfo != null && flow.biz_type == 1) {
            // This runs only when payInfo is present and biz_type is 1, which submitToClient sets
            // when freeSubmit is true. It loads the submitted pay flows for this DogNo whose
            // payway is YccySaaSCard.
            Rslt<List<OrderPayFlow>> listRslt = PayFlowManager.getDefaultManager().getSubmitPayFlowList(database, appConfig.DogNo, Payway.YccySaaSCard);
            if (listRslt.isDefaultBizSuccess()) {
                for (OrderPayFlow payFlow : listRslt.getData()) {
                    // Flows not yet sent to the client, and flows whose content does not parse,
                    // are skipped. Each remaining flow is ended as a success, using the card and
                    // trade numbers from its content and the bill and table numbers from payInfo.
                    if (!payFlow.isSendToClient()) {
                        continue;
                    }
                    OrderPayFlowContent pfContent = payFlow.parsePayContent();
                    if (pfContent == null) {
                        continue;
                    }

                    cardPayer.payByCardEnd(appConfig.DogNo, true, pfContent.MbCardNo
                            , pfContent.OutTradeNo, payInfo.billNo, payInfo.tableNo);
                }
            }
        }

        // On success, msg from the helper goes to the view as the third argument, where the
        // failure path passes an empty string.
        view.submitToClientCallback(true, context.getString(R.string.report_pay_finish_success), msg, flow);
    }

    @Override
    public void submitToClient(boolean freeSubmit, String cardNo, String openid) {
        // The task's result reaches doAction below, which reports only failures. A successful send
        // is reported later, from sendPayInfoXmlToClientCallback.
        AsyncTaskRunner.getInstance().addTask(new BizTask<SendOrderPackFlow>() {
            @Override
            public Rslt<SendOrderPackFlow> executeTask() {
                //1 生成上报信息
                Rslt<List<OrderPay>> submitInfoRslt = PayFlowManager.getDefaultManager().genOrderPayList(
                        database, appConfig.DogNo);
                // If generating the pay list fails, nothing is saved or sent, and the result
                // carries only the message.
                if (!submitInfoRslt.isDefaultBizSuccess()) {
                    return new Rslt<SendOrderPackFlow>().bizErrorRslt(submitInfoRslt.getMessage());
                }

                String sn = appConfig.DogNo;
                String sk = appConfig.DogPwd;
                // The table number, unique pay flow number, member-payment flag and StepPay all
                // come from the order pay context, while the serial, key and printer settings come
                // from appConfig.
                String payInfoXml = PayFlowManager.getDefaultManager().genSendToClientPayInfoXml(context,
                        sn, sk, cardNo, openid, appConfig.isKuaiCanMode(),
                        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo
                        , appConfig.NetPrinterName,
                        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UniquePayFlowNo,
                        appConfig.useLocalPrinter(),
                        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().isUseMbPayment(),
                        submitInfoRslt.getData(),
                        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay);

                //保存上报信息
                SendOrderPackFlow flow = new SendOrderPackFlow();
                // biz_type records freeSubmit, so that the callback knows whether to end reported
                // card payments.
                flow.biz_type = freeSubmit ? 1 : 0;
                flow.dogNo = appConfig.DogNo;
                flow.cmdName = "PayDesk";
                flow.content = payInfoXml;
                flow.flowNo = PayFlowManager.getDefaultManager().getPayFlowNo(appConfig.DogNo);
                // The record must be saved before sending, because the callback updates or removes
                // it by flowNo. A failed save returns the flow with an error, and doAction then
                // reports that error.
                if (!PayFlowManager.getDefaultManager().saveSubmitInfo(database, flow)) {
                    return new Rslt<SendOrderPackFlow>().bizErrorRslt(context.getString(R.string.save_submit_pay_info_failed), flow);
                }
                if (DebugConfig.PrintSendPayInfoToClient) {
                    AppLogger.LogD("test", "payinfo: " + payInfoXml);
                }

                // Normal path: the XML is sent with the flow as the tag, and an empty success
                // result is returned. The view is informed only when the callback arrives.
                if (!DebugConfig.TestNotSubmitOrderPayInfo) {
                    //发送服务端失败直接显示失败
                    tableManager.sendPayInfoXmlToClient(freeSubmit, appConfig.DogNo, payInfoXml, flow);
                } else {
                    // Test path: acts like a successful send by repeating the callback's clear
                    // steps. It then informs the view straight from the task, which also means
                    // card payments are not ended.
                    if (!DebugConfig.TestNotRemoveOrderPaySubmitInfo) {
                        //成功后清除上报信息
                        PayFlowManager.getDefaultManager().updatePayFlowSendToClient(database, flow.flowNo);
                        PayFlowManager.getDefaultManager().removeSubmitInfo(database, flow.flowNo);
                    }

                    view.submitToClientCallback(true,
                            context.getString(R.string.report_pay_finish_success),
                            StringUtils.emptyString(), flow);
                    return new Rslt<SendOrderPackFlow>().bizSuccessRslt(context.getString(R.string.report_pay_finish_success), flow);
                }
                return new Rslt<SendOrderPackFlow>().bizSuccessRslt(StringUtils.emptyString(), flow);
            }
        }, new IAction.With2<Boolean, Rslt<SendOrderPackFlow>>() {
            @Override
            public void doAction(Boolean ret, Rslt<SendOrderPackFlow> sendOrderPackFlowRslt) {
                // The view gets the failed tip and whatever flow the result carries. The early
                // return after generation attaches no flow.
                if (!sendOrderPackFlowRslt.isDefaultBizSuccess()) {
                    String errTip = String.format("%s(%s)",
                            context.getString(R.string.report_pay_finish_failed),
                            sendOrderPackFlowRslt.getMessage());
                    view.submitToClientCallback(false, errTip, StringUtils.emptyString(), sendOrderPackFlowRslt.getData());
                }
            }
        });
    }

    @Override
    public void searchCardInfoCallback(boolean ret, String msg, List<FwyzlSearchCardInfo> cardList) {

    }

    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard card, int appId) {

    }

    @Override
    public void getCardInfoFailed(String msg, int appId) {

    }

    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard card, int appId) {

    }

    @Override
    public void doCardSAndSubmitOrderPackFailed(String msg, String data, int appId) {

    }

    @Override
    public void payByCardCallback(boolean ret, String msg, FwyzlPosMbCard card, String
            orderNo, YccyPayResponse payResponse, int appId, String tag) {

    }

    @Override
    public void returnTableFoodCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void wakeTableFoodCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void hurryTableFoodCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void wakeTableFoodCatCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void hurryTableFoodCatCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void hurryTableCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void confirmTableFoodQtyCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void getAllRoomsAndTablesCallback(boolean ret, String msg, ApiResult apiResult, List<RoomInfo> roomInfoList, List<TableInfo> tableInfoList) {

    }

    @Override
    public void getTableInfoCallback(boolean ret, String msg, ApiResult data, List<TableInfo> tableInfoList) {

    }

    @Override
    public void payByCardEndCallback(boolean ret, String msg, FwyzlPosMbCard card) {

    }

    @Override
    public void refundByCardCallback(boolean ret, String msg, int appId) {

    }

    @Override
    public void editTableCallback(boolean ret, String msg, ApiResult data) {

    }

    @Override
    public void getTableBillListPrintContentCallback(boolean ret, String msg, ApiResult data, String printInfo) {

    }

    @Override
    public void getTableSaleListCallback(boolean ret, String msg, ApiResult apiResult, List<BillItem> billItemList) {

    }

    @Override
    public void giveDiscountOnTableBillCallback(boolean ret, String msg, ApiResult data) {

    }

    /**
     * Releases both helpers. The fields are not cleared, so this presenter should not be used
     * afterwards.
     */
    @Override
    public void onDestroy() {
        destroyTableManager();
        destroyCardPayer();
    }
}
