package cardpay;

import java.util.LinkedHashMap;
import java.util.Map;

import http.HttpClient;
import http.HttpResponse;
import http.RequestContext;
import http.ResponseCallback;
import httpcallback.CheckPayInfoCallback;

import util.JsonUtil;

/**
 * The WeChat member card pay of the cashier service (PayCSWxCardActivity): POSTs JSON to
 * {@code <cloud address>/api/cs/requestPayCSYccyWxCard}, the call CashierRequestApi makes, with
 * the screen's opFlag. The reply (code, msg, val "flowNo|balance") goes to the callback as the body
 * on the main thread; the call and response arguments are null.
 */
public class CardPayApi {

    public static void requestPayCSYccyWxCard(Object tag, String cardNo, String amount, String shopNo, String subject,
                                              String body, String deviceSerial, String usedScore, int opFlag,
                                              final CheckPayInfoCallback callback) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("CardNo", cardNo);
        params.put("PayAmt", amount);
        params.put("ShopNo", shopNo);
        params.put("Subject", subject);
        params.put("Body", body);
        params.put("DevSerial", deviceSerial);
        params.put("UsedScore", usedScore);
        params.put("OpFlag", opFlag);
        String url = new RequestContext(HttpClient.cloudServiceUrl()).url("api/cs/requestPayCSYccyWxCard");
        HttpClient.postJson(tag, url, JsonUtil.toJson(params), new ResponseCallback() {
            @Override
            public boolean onSuccess(String replyBody, HttpResponse response) {
                callback.onSuccess(null, null, false, replyBody);
                return false;
            }

            @Override
            public void onFailure(String msg, Exception e, HttpResponse response) {
                callback.onFailure(null, null, msg, e);
            }
        });
    }
}
