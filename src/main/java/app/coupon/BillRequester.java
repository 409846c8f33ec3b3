/*
 * Builds shop-server commands for a desk's bill with CommandFactory, sends them through HttpClient
 * and turns the replies into ActivityCallback calls. getBillList fetches the bill lines and totals
 * their quantity and amount. getBillPaymentInfo fetches the amounts to pay, optionally priced for
 * a member card, and finishBillStepPay closes a bill paid in steps. Every request carries the dog
 * number and password from AppConfig and is tagged with this presenter, so onDestroy cancels
 * whatever is still pending.
 */
package app.coupon;

import android.content.Context;

import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import bill.BillPaymentInfo;
import command.CommandFactory;
import http.HttpCallback;
import http.HttpClient;
import l2.ActivityCallback;
import l2.BillPresenter;
import model.ApiResult;
import model.BillItem;
import okhttp3.Call;
import okhttp3.Response;
import presenter.BasePresenter;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * Bill requests of a desk to the shop server. The callbacks follow one form: the flag of the
 * request comes back first (bill list only), then a transport-error flag, then the business
 * result; account, password, table number and flow number of the request are echoed back.
 */
public class BillRequester extends BasePresenter implements BillPresenter {
    // the reply's fields read into BillPaymentInfo
    private static final String[] PAY_INFO_FIELDS = {"SubAmt", "DiscAmt", "MbDiscAmt", "SmallAmt", "ShouldAmt", "StepPay", "PosFlowNo"};

    private final Context context;
    private final ActivityCallback view;
    private final AppConfig config;

    public BillRequester(Context context, ActivityCallback view, AppConfig config) {
        this.context = context;
        this.view = view;
        this.config = config;
    }

    /**
     * In quick-service mode the bill is found by its flow number when one is given.
     */
    private String billDeskNo(String tableNo, String uniqueFlowNo) {
        // For example, in quick-service mode with uniqueFlowNo "F001" the bill is looked up by
        // "F001"; with a blank flow number, or outside that mode, tableNo is used.
        if (config.isKuaiCanMode() && !StringUtils.isNullOrTrimEmpty(uniqueFlowNo)) {
            return uniqueFlowNo;
        }
        return tableNo;
    }

    @Override
    public void getBillList(final boolean isCoupon, final String account, final String password, final String tableNo,
                            final String uniqueFlowNo) {
        // The bill is addressed through billDeskNo, so the same call serves both table service and
        // quick service; the last argument is always an empty string.
        String command = CommandFactory.getDeskSaleListCommand(context, account, password, config.DogNo, config.DogPwd,
                billDeskNo(tableNo, uniqueFlowNo), config.isKuaiCanMode(), StringUtils.emptyString()).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, isCoupon, config.DogNo, command, "GetDeskSaleList", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isJsonResponse, String body) {
                ApiResult result = new ApiResult();
                result.parseResult(body);
                // A business failure reports a null list and empty totals; the second flag, false,
                // says the transport worked, and the third, false, gives the business result.
                if (!result.isSuccess()) {
                    view.getBillListCallback(isCoupon, false, false, result.getReturnMsg(), account, password, tableNo,
                            uniqueFlowNo, null, "", "", "", 0);
                    return;
                }
                List<BillItem> billList = BillItem.parseBillList(result.getReturnList());
                // An empty bill is reported as a failure with the bill_list_empty_tip text, but
                // the empty list itself is passed on instead of null.
                if (billList.isEmpty()) {
                    view.getBillListCallback(isCoupon, false, false, context.getString(R.string.bill_list_empty_tip),
                            account, password, tableNo, uniqueFlowNo, billList, "", "", "", 0);
                    return;
                }
                // quantity counts the dishes, not set-meal details; the amount adds every line
                double qty = 0;
                double total = 0;
                List<String> foodNames = new ArrayList<>();
                for (BillItem item : billList) {
                    total += item.getSubTotalPrice();
                    if (!item.isSuitDetail()) {
                        qty += item.getSaleQtyVal();
                        foodNames.add(item.getPluName());
                    }
                }
                // Rounds the sum to cents to drop floating-point residue: lines of 12.5 and 7.333
                // add up to 19.833, Math.round(1983.3) gives 1983, and the total becomes 19.83.
                total = Math.round(total * 100) / 100.0;
                // Quantity is sent with trailing zeros removed, the amount both as a formatted
                // string and as the rounded double, and the dish names joined by commas, for
                // example "Rice,Soup".
                view.getBillListCallback(isCoupon, false, true, result.getReturnMsg(), account, password, tableNo,
                        uniqueFlowNo, billList, NumberFormatUtil.removeDoubleEndZero(qty),
                        NumberFormatUtil.formatNum(total, 2, false), String.join(",", foodNames), total);
            }

            @Override
            public void onFailure(Call call, Response response, String errMsg, Exception e) {
                // A transport error sets the second flag and carries HttpClient's error text.
                view.getBillListCallback(isCoupon, true, false, errMsg, account, password, tableNo, uniqueFlowNo,
                        null, "", "", "", 0);
            }
        }, DebugConfig.PrintCommand);
    }

    @Override
    public void getBillPaymentInfo(boolean isCoupon, String account, String password, String tableNo, String uniqueFlowNo) {
        // Without a card number, the request gets the plain, non-member pay info.
        getBillPaymentInfo(isCoupon, account, password, tableNo, uniqueFlowNo, StringUtils.emptyString());
    }

    /**
     * With a member card number the server prices the bill for that member; the fourth callback
     * argument then tells the payment is a member one.
     */
    @Override
    public void getBillPaymentInfo(boolean isCoupon, String account, String password, String tableNo, String uniqueFlowNo,
                                   String cardNo) {
        // Any card number that is not blank after trimming makes this a member request; the flag
        // is captured so that every callback path reports it.
        final boolean forMember = !StringUtils.isNullOrTrimEmpty(cardNo);
        // cardNo and uniqueFlowNo go through notNullString before they reach the command, and the
        // desk is again chosen by billDeskNo.
        String command = CommandFactory.getDeskPayInfoCommand(context, account, password, config.DogNo, config.DogPwd,
                billDeskNo(tableNo, uniqueFlowNo), StringUtils.notNullString(cardNo), config.isKuaiCanMode(),
                StringUtils.notNullString(uniqueFlowNo)).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, isCoupon, config.DogNo, command, "GetDeskPayInfo", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isJsonResponse, String body) {
                ApiResult result = new ApiResult();
                // parseResult is given PAY_INFO_FIELDS, the names that are read back one by one
                // with getField below.
                result.parseResult(body, PAY_INFO_FIELDS);
                if (!result.isSuccess()) {
                    view.getBillPaymentInfoCallback(false, false, result.getReturnMsg(), forMember, null);
                    return;
                }
                BillPaymentInfo info = new BillPaymentInfo();
                info.SubAmt = result.getField("SubAmt");
                info.DiscAmt = result.getField("DiscAmt");
                info.MbDiscAmt = result.getField("MbDiscAmt");
                info.SmallAmt = result.getField("SmallAmt");
                info.ShouldAmt = result.getField("ShouldAmt");
                // StepPay is true only for "Y" in either case; "N", an empty value or a null value
                // give false.
                info.StepPay = "Y".equalsIgnoreCase(result.getField("StepPay"));
                info.PosFlowNo = result.getField("PosFlowNo");
                view.getBillPaymentInfoCallback(false, true, result.getReturnMsg(), forMember, info);
            }

            @Override
            public void onFailure(Call call, Response response, String errMsg, Exception e) {
                view.getBillPaymentInfoCallback(true, false, errMsg, forMember, null);
            }
        }, DebugConfig.PrintCommand);
    }

    /**
     * Ends a bill paid in steps (暂结): the server closes the desk.
     */
    @Override
    public void finishBillStepPay(boolean isCoupon, String account, String password, String tableNo) {
        // Unlike the other two requests, this one addresses the desk by tableNo directly, even in
        // quick-service mode.
        String command = CommandFactory.getFinishStepPayCommand(context, account, password, config.DogNo, config.DogPwd,
                tableNo).toCommandString();
        HttpClient.sendWanTelvebexHttpServerCommand(this, isCoupon, config.DogNo, command, "FinishStepPay", new HttpCallback() {
            @Override
            public void onSuccess(Call call, Response response, boolean isJsonResponse, String body) {
                ApiResult result = new ApiResult();
                result.parseResult(body);
                // The business flag and message go straight to the view; there is no parsed
                // payload.
                view.finishBillStepPayCallback(false, result.isSuccess(), result.getReturnMsg());
            }

            @Override
            public void onFailure(Call call, Response response, String errMsg, Exception e) {
                view.finishBillStepPayCallback(true, false, errMsg);
            }
        }, DebugConfig.PrintCommand);
    }

    @Override
    public void onDestroy() {
        HttpClient.cancelRequest(this);
    }
}
