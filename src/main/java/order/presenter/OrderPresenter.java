/*
 * Sends an order of dishes and fetches a table's bill payment info for an OrderCallbackListener
 * view, reporting each outcome through the view's callbacks. sendOrder validates the cart and
 * records the table and remark. When no MenuClientSetting is cached, it first fetches one and
 * resumes from getClientSettingCallback. Both paths end in sendOrderPack, which posts the
 * serialized order over HTTP. getPayInfo runs a two-step chain through BillRequester: first the
 * bill list, then the payment info, with pangDingFoods carried from the first step to the second.
 * submitOrderPack posts one OrderPay through CouponApi.
 */
package order.presenter;

import android.content.Context;

import app.coupon.BillRequester;

import presenter.BasePresenter;

import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.enums.OnlinePaywayChannel;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.SubmitOrderPackResult;
import com.telvebex.fwyzl.saas.R;

import model.ApiResult;
import model.BillItem;
import bill.BillPaymentInfo;

import http.HttpCallback;
import http.HttpClient;
import http.HttpResponse;
import http.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import order.CouponApi;
import order.OrderList;

import callback.OrderCallbackListener;
import k2.OrderSender;

import l2.ActivityCallback;
import l2.BillPresenter;

import com.telvebex.core.domain.Rslt;

import cashier.ClientSettingPresenterImpl;

import util.AppLogger;
import util.JsonUtil;
import util.StringUtils;

public class OrderPresenter extends BasePresenter implements OrderSender,
        ClientSettingCallback, ActivityCallback {
    private OrderCallbackListener view;
    private ClientSettingPresenter clientSettingFetcher;
    private BillPresenter billRequester;
    /**
     * Null until the first successful getClientSettingCallback. Once set, it is reused for every
     * later sendOrder and is not refreshed here.
     */
    private MenuClientSetting clientSetting;
    private Context context;
    private AppConfig config;
    /**
     * Dish names from the last bill-list reply. They are reported with every getPayInfoCallback
     * that follows it.
     */
    private String pangDingFoods;

    private OrderList orderCart;
    /**
     * sendOrder stores tableNo and remark so that sendOrderPack can still use them when sending
     * resumes from getClientSettingCallback after the asynchronous settings fetch.
     */
    private String tableNo;
    private String remark;

    public OrderPresenter(Context context, OrderCallbackListener callback,
            AppConfig config, OrderList cart) {
        this.view = callback;
        this.context = context;
        this.config = config;
        orderCart = cart;
        clientSettingFetcher = new ClientSettingPresenterImpl(context, this);
        billRequester = new BillRequester(context, this, config);
    }

    /**
     * 验证是否能下单
     */
    private Rslt checkOrder(AppConfig config, OrderList orderCart) {
        // The checks run in a fixed order, and the first failure is returned. They are: table
        // number (skipped when isKuaiCanMode), dishes present, a market-price dish at zero price,
        // and required taste. A pass returns a business-success Rslt with an empty message, which
        // sendOrder tests with isDefaultBizSuccess.
        if (!config.isKuaiCanMode() && orderCart.checkTableNoIsEmpty()) {
            return new Rslt<>().bizErrorRslt(context.getString(R.string.order_empty_table_no));
        }

        if (!orderCart.checkHasOrderFood()) {
            return new Rslt<>().bizErrorRslt(context.getString(R.string.order_list_empty));
        }

        // 时价菜价格为零
        FoodInfo foodInfo = orderCart.getShiJiaFoodInfoWithZeroPrice();
        if (foodInfo != null) {
            return new Rslt<>().bizErrorRslt(String.format(Locale.CHINA,
                    context.getString(R.string.shi_jia_order_list_hint2), foodInfo.FoodName));
        }

        // 必选口味
        String name = orderCart.checkTasteRequireCondition();
        // Any non-blank name from checkTasteRequireCondition blocks the order. The name is shown
        // in quotes after the localized taste prompt.
        if (!StringUtils.isNullOrTrimEmpty(name)) {
            return new Rslt<>().bizErrorRslt(String.format(Locale.CHINA, "%s“%s”",
                    context.getString(R.string.taste_must_choose), name));
        }

        return new Rslt<>().bizSuccessRslt(StringUtils.emptyString());
    }

    /**
     * 发送下单
     */
    @Override
    public void sendOrder(boolean fromAutoTimer, String tableNo, String remark, String paiHao) {
        // Validation runs before the settings fetch. An invalid cart is rejected without a network
        // call and leaves the stored tableNo and remark unchanged.
        Rslt error = checkOrder(this.config, this.orderCart);
        if (!error.isDefaultBizSuccess()) {
            this.view.sendOrderCallback(false, error.getMessage(), false, null, null);
            return;
        }

        this.tableNo = tableNo;
        this.remark = remark;

        // Sending resumes in getClientSettingCallback. The paiHao argument is not kept across that
        // step.
        if (clientSetting == null) {
            clientSettingFetcher.getClientSetting(fromAutoTimer, config.DogNo);
            return;
        }

        // 快餐模式
        if (this.config.isKuaiCanMode()) {
            // 需要程序自动生成牌号
            if ("Y".equals(clientSetting.KcAutoGenPaiHao)) {
                sendOrderPack(fromAutoTimer);
            } else {
                // Only the exact value "Y" in KcAutoGenPaiHao skips this check. Null or any other
                // value lands here, where a blank or whitespace-only paiHao makes the view prompt
                // for one instead of sending.
                if (StringUtils.isNullOrTrimEmpty(paiHao)) {
                    this.view.sendOrderNeedPaiHao();
                } else {
                    sendOrderPack(fromAutoTimer);
                }
            }
        } else { // 桌餐模式
            sendOrderPack(fromAutoTimer);
        }
    }

    private void sendOrderPack(boolean fromAutoTimer) {
        // The pack carries the stored tableNo and remark, config.DogNo and DogPwd, the fixed tag
        // "wxc_dc", the kuai can flag and the printer settings from config.
        String orderPack = orderCart.genPosServerOrderPack(this.config.DogNo, this.config.DogPwd,
                this.tableNo, this.remark, "wxc_dc", StringUtils.emptyString(),
                StringUtils.emptyString(), StringUtils.emptyString(),
                StringUtils.emptyString(), StringUtils.emptyString(), false,
                this.config.isKuaiCanMode(),
                null,
                this.config.useLocalPrinter(),
                this.config.OrderPackPrint,
                this.config.NetPrinterName,
                this.context);
        if (DebugConfig.PrintOrderSendPack) {
            AppLogger.LogD("test", "send: " + orderPack);
        }
        // Sent as the "wxOrderPack" command. Every transport failure reaches the view with the
        // generic order_submit_error text and no returned JSON.
        HttpClient.sendWanTelvebexHttpServerCommand(this.context,
                fromAutoTimer, this.config.DogNo, orderPack, "wxOrderPack", new HttpCallback() {
                    @Override
                    public void onFailure(Call call, Response response, String text, Exception e) {
                        OrderPresenter.this.view.sendOrderCallback(false,
                                OrderPresenter.this.context.getString(R.string.order_submit_error),
                                false, clientSetting, null);
                    }

                    @Override
                    public void onSuccess(Call call, Response response, boolean isJsonResponse,
                            String text) {
                        if (DebugConfig.PrintOrderSendPack) {
                            AppLogger.LogD("test", "recv: " + text);
                        }

                        // Transport success alone is not enough: the body is parsed as an
                        // ApiResult, and its own success flag decides the first callback argument.
                        ApiResult apiResult = new ApiResult();
                        apiResult.parseResult(text);
                        if (apiResult.isSuccess()) {
                            String msg = apiResult.getReturnMsg();
                            String retJson = apiResult.getReturnMsgExt();
                            // 沽清的错误信息
                            if (msg.contains("因沽清未成功品项")) {
                                OrderPresenter.this.view.sendOrderCallback(true, msg, true, clientSetting, retJson);
                            } else {
                                OrderPresenter.this.view.sendOrderCallback(true, msg, false, clientSetting, retJson);
                            }
                        } else {
                            OrderPresenter.this.view.sendOrderCallback(false, apiResult.getReturnMsg(), false, clientSetting, null);
                        }
                    }
                }, DebugConfig.PrintCommand);
    }

    @Override
    public void getClientSettingCallback(
            boolean success, String mobileCode, boolean isFromAutoTimer, int errorCode,
            MenuClientSetting setting, HashMap<String, Object> payload) {
        // On failure, mobileCode is forwarded as the message. clientSetting stays null, so the
        // next sendOrder fetches the settings again.
        if (!success) {
            view.sendOrderCallback(false, mobileCode, false, setting, null);
            return;
        }
        if (setting == null) {
            view.sendOrderCallback(false, this.context.getString(R.string.get_menu_client_setting_failed), false,
                    setting, null);
            return;
        }

        clientSetting = setting;

        // This mirrors the branch in sendOrder, except that without automatic numbering it always
        // asks the view for a paiHao, because none was kept from the original call.
        if (this.config.isKuaiCanMode()) {
            // 需要程序自动生成牌号
            if ("Y".equals(clientSetting.KcAutoGenPaiHao)) {
                sendOrderPack(isFromAutoTimer);
            } else {
                view.sendOrderNeedPaiHao();
            }
        } else {
            sendOrderPack(isFromAutoTimer);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests that were started with this presenter as their tag, in both
        // CouponApi and HttpClient.
        CouponApi.cancelRequest(this);
        HttpClient.cancelRequest(this);
    }

    @Override
    public void getPayInfo(boolean isCoupon, String account, String password,
            String tableNo, String uniqueFlowNo) {
        // First step of the pay-info chain. The reply arrives in getBillListCallback, which starts
        // the second step with the same account, password, table and flow number.
        billRequester.getBillList(isCoupon, account, password, tableNo, uniqueFlowNo);
    }

    @Override
    public void getBillListCallback(boolean isCoupon, boolean transportError,
            boolean hasBill, String msg,
            String account, String password, String tableNo, String uniqueFlowNo,
            List<BillItem> billList, String totalQty, String totalAmountText,
            String pangDingFoods, double totalAmount) {
        // Stored before any branch so that every getPayInfoCallback, including failures, reports
        // these dish names.
        this.pangDingFoods = pangDingFoods;

        // A transport error and a missing bill both reach the view as the same failure with msg.
        if (transportError) {
            this.view.getPayInfoCallback(false, msg, null, this.pangDingFoods);
            return;
        }

        if (!hasBill) {
            this.view.getPayInfoCallback(false, msg, null, this.pangDingFoods);
            return;
        }

        // 获取帐单支付信息
        billRequester.getBillPaymentInfo(isCoupon, account, password, tableNo, uniqueFlowNo);
    }

    @Override
    public void getBillPaymentInfoCallback(
            boolean transportError, boolean hasPayInfo, String msg,
            boolean forMember, BillPaymentInfo billPaymentInfo) {
        // Both failure kinds report msg with no payment info. Only a reply that has payment info
        // reaches the view as a success.
        if (transportError) {
            this.view.getPayInfoCallback(false, msg, null, this.pangDingFoods);
            return;
        }

        if (!hasPayInfo) {
            this.view.getPayInfoCallback(false, msg, null, this.pangDingFoods);
            return;
        }

        view.getPayInfoCallback(true, msg, billPaymentInfo, this.pangDingFoods);
    }

    @Override
    public void finishBillStepPayCallback(
            boolean transportError, boolean stepPayFinished, String msg) {
    }

    @Override
    public void submitOrderPack(final OrderPay orderPay, String filterCompanyId,
            String wxcDcCode, String wxOpenId, String wxPayNo, String wxTableNo,
            String tableOpenId, String yunyingId,
            OnlinePaywayChannel forcePayway, boolean payNow) {
        // The payment is serialized through JsonUtil as a one-element JSON list.
        ArrayList<OrderPay> payInfo = new ArrayList<>();
        payInfo.add(orderPay);

        // A null forcePayway is sent as -1, otherwise as its getValue(). The device id comes from
        // getDeviceId(context).
        CouponApi.submitOrderPack(this,
                getDeviceId(this.context),
                filterCompanyId,
                wxcDcCode,
                wxOpenId,
                wxPayNo,
                wxTableNo,
                JsonUtil.defaultInstance().toJson(payInfo),
                tableOpenId, yunyingId,
                forcePayway == null ? -1 : forcePayway.getValue(),
                payNow,
                new ResponseCallback() {
                    @Override
                    public void onFailure(String errorInfo, Exception e, HttpResponse response) {
                        // A transport failure reports errorInfo with the original orderPay and no
                        // result data.
                        OrderPresenter.this.view.submitOrderPackCallback(false, errorInfo, orderPay,
                                null);
                    }

                    @Override
                    public boolean onSuccess(String s, HttpResponse response) {
                        // The body is read as a Rslt wrapping SubmitOrderPackResult. Its
                        // business-success flag, message and data go to the view along with the
                        // original orderPay.
                        Rslt<SubmitOrderPackResult> rslt = JsonUtil.defaultInstance()
                                .fromJsonRsltObject(s, SubmitOrderPackResult.class);
                        OrderPresenter.this.view.submitOrderPackCallback(
                                rslt.isDefaultBizSuccess(), rslt.getMessage(), orderPay,
                                rslt.getData());
                        return false;
                    }
                });
    }
}
