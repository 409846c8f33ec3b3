/*
 * Sends one online pay channel's barcode, QR code, query and close requests through PayApi and
 * turns each reply into handler calls. Every request starts from newRequest, which adds the shop
 * number, the channel value and the pay number fixed at construction. The operation then adds its
 * own fields, and send posts the request with the caller as its cancel tag. send parses the reply
 * as a PayQueryResponse and reports it to the handler under the service's trade number, or under
 * the number the request was keyed on when the reply names none.
 */
package f1;

import com.telvebex.core.domain.handler.PayBaseHandler;
import com.telvebex.core.enums.OnlinePaywayChannel;
import com.telvebex.fwyzl.FWYZLApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import e1.PayApi;
import entity.ServerStatus;
import http.HttpResponse;
import http.ResponseCallback;
import paymodel.PayQueryResponse;
import payservice.PayService;
import util.StringUtils;

/**
 * The pay service of one online pay channel, through the cloud's pay calls (PayApi). Every request
 * names the channel (OnlinePaywayChannel value) and the pay number the cashier desk shows it under
 * (WX, ALI, DLB, LcSb...). The g1 helpers are the channels the pay screens name.
 */
public class PayHelper implements PayService {
    /**
     * These are PayType values that tell the qrcode operation which wallet's code to create.
     */
    private static final String PayTypeWx = "WX";
    private static final String PayTypeAli = "ALI";

    private final PayApi api;
    private final OnlinePaywayChannel channel;
    private final String payNo;

    public PayHelper(PayApi api, OnlinePaywayChannel channel, String payNo) {
        this.api = api;
        this.channel = channel;
        this.payNo = payNo;
    }

    /** The shop the shop server answered for at login. */
    public ServerStatus getStoreInfo() {
        return FWYZLApplication.getInstance().getStoreInfo();
    }

    @Override
    public void startBarcode(Object caller, Object payConfig, String authCode, boolean wanFlag, String dogNo,
                             String subject, String totalFee, String body, String attach, String outTradeNo,
                             String nonceStr, String extra, PayBaseHandler<? super PayQueryResponse> handler) {
        // A barcode payment charges the customer's scanned authCode. The handler is keyed by
        // outTradeNo because the service has not yet named a trade number.
        Map<String, Object> request = newRequest(dogNo, outTradeNo, attach, nonceStr);
        request.put("AuthCode", authCode);
        request.put("TotalFee", totalFee);
        request.put("Subject", subject);
        request.put("Body", body);
        request.put("Extra", extra);
        send(caller, PayApi.OpBarcode, request, outTradeNo, handler);
    }

    @Override
    public void startWxQrcode(Object caller, Object payConfig, String dogNo, String subject, String totalFee,
                              String body, String attach, String nonceStr, String extra, String foods,
                              String outTradeNo, PayBaseHandler<? super PayQueryResponse> handler) {
        // WeChat and Alipay QR codes share one request builder and differ only in PayType.
        startQrcode(caller, PayTypeWx, dogNo, subject, totalFee, body, attach, nonceStr, extra, foods, outTradeNo, handler);
    }

    @Override
    public void startAliQrcode(Object caller, Object payConfig, String dogNo, String subject, String totalFee,
                               String body, String attach, String nonceStr, String extra, String foods,
                               String outTradeNo, PayBaseHandler<? super PayQueryResponse> handler) {
        startQrcode(caller, PayTypeAli, dogNo, subject, totalFee, body, attach, nonceStr, extra, foods, outTradeNo, handler);
    }

    @Override
    public void startQuery2(Object caller, String tradeNo, boolean wanFlag, String dogNo, String outTradeNo,
                            String attach, String nonceStr, PayBaseHandler<? super PayQueryResponse> handler) {
        Map<String, Object> request = newRequest(dogNo, outTradeNo, attach, nonceStr);
        request.put("TradeNo", tradeNo);
        // Query and close are keyed by the service's tradeNo, so a failure is reported under that
        // number rather than under outTradeNo.
        send(caller, PayApi.OpQuery, request, tradeNo, handler);
    }

    @Override
    public void startClose(Object caller, String tradeNo, boolean wanFlag, String dogNo, String outTradeNo,
                           String attach, String nonceStr, PayBaseHandler<? super PayQueryResponse> handler) {
        Map<String, Object> request = newRequest(dogNo, outTradeNo, attach, nonceStr);
        request.put("TradeNo", tradeNo);
        send(caller, PayApi.OpClose, request, tradeNo, handler);
    }

    // foods: the order's foods, which some channels (Pangding) list on the trade.
    private void startQrcode(Object caller, String payType, String dogNo, String subject, String totalFee,
                             String body, String attach, String nonceStr, String extra, String foods,
                             String outTradeNo, PayBaseHandler<? super PayQueryResponse> handler) {
        Map<String, Object> request = newRequest(dogNo, outTradeNo, attach, nonceStr);
        request.put("PayType", payType);
        request.put("TotalFee", totalFee);
        request.put("Subject", subject);
        request.put("Body", body);
        request.put("Extra", extra);
        request.put("Foods", foods);
        send(caller, PayApi.OpQrcode, request, outTradeNo, handler);
    }

    private Map<String, Object> newRequest(String dogNo, String outTradeNo, String attach, String nonceStr) {
        // LinkedHashMap keeps the fields in the order they are put.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("DogNo", dogNo);
        request.put("Channel", channel.getValue());
        request.put("PayNo", payNo);
        request.put("OutTradeNo", outTradeNo);
        request.put("Attach", attach);
        request.put("NonceStr", nonceStr);
        return request;
    }

    // tradeNo: the handler's tag until the service names its own trade number.
    private void send(Object caller, String op, Map<String, Object> request, final String tradeNo,
                      final PayBaseHandler<? super PayQueryResponse> handler) {
        // The caller becomes the HTTP tag, so HttpClient.cancelRequest(caller) drops the reply and
        // neither handler method is called.
        api.post(caller, op, request, new ResponseCallback() {
            @Override
            public boolean onSuccess(String body, HttpResponse response) {
                PayQueryResponse reply = PayQueryResponse.parse(body);
                // For example, a reply whose TradeNo is empty or blank is reported under the
                // tradeNo passed in, while a reply naming "T1" is reported under "T1".
                String tag = reply.getResultVal().TradeNo;
                // The handler's onSuccess runs for any 2xx reply, including a business failure, so
                // the handler has to check the reply itself. isSuccess is what goes back to the
                // caller of this callback.
                handler.onSuccess(StringUtils.isNullOrTrimEmpty(tag) ? tradeNo : tag, reply.getResultMsg(), reply);
                return reply.isSuccess();
            }

            @Override
            public void onFailure(String msg, Exception e, HttpResponse response) {
                // A failure with no exception, such as a missing address or a non-2xx status, is
                // reported without an exception. A network error passes its exception on.
                if (e == null)
                    handler.onFailure(tradeNo, msg);
                else
                    handler.onFailure(tradeNo, msg, e);
            }
        });
    }
}
