package order;

import java.util.Map;

import http.HttpClient;
import http.RequestContext;
import http.ResponseCallback;

import util.JsonUtil;

/**
 * The cashier-service calls (the non-SaaS counterparts of some CouponApi calls). Each one POSTs a
 * JSON object to {@code <cloud address>/api/cs/<call>}; the reply is an RsltCs envelope (code,
 * msg, val). Callbacks come on the main thread; {@link #cancelRequest} cancels by tag.
 */
public class CashierRequestApi {
    private static final String PATH = "api/cs/";

    private static void post(Object tag, RequestContext ctx, String call, Map<String, Object> body, ResponseCallback cb) {
        HttpClient.postJson(tag, ctx.url(PATH + call), JsonUtil.toJson(body), cb);
    }

    public static void cancelRequest(Object tag) {
        HttpClient.cancelRequest(tag);
    }

    /** val: PosCashier, null when unknown or the password is wrong. */
    public static void getCashierInfo(Object tag, RequestContext ctx, String shopNo, String cashierId, String cashierPass,
                                      ResponseCallback cb) {
        post(tag, ctx, "getCashierInfo",
                CouponApi.params("ShopNo", shopNo, "CashierId", cashierId, "CashierPass", cashierPass), cb);
    }

    /** val: list of TasteCateAndInfo. */
    public static void getAllTasteCateAndInfo(Object tag, RequestContext ctx, String shopNo, ResponseCallback cb) {
        post(tag, ctx, "getAllTasteCateAndInfo", CouponApi.params("ShopNo", shopNo), cb);
    }

    /** val: MenuClientSetting. */
    public static void getSetting(Object tag, RequestContext ctx, String shopNo, ResponseCallback cb) {
        post(tag, ctx, "getSetting", CouponApi.params("ShopNo", shopNo), cb);
    }

    /** val: list of CateWithFood. */
    public static void getCatWithFoodList(Object tag, RequestContext ctx, String shopNo, ResponseCallback cb) {
        post(tag, ctx, "getCatWithFoodList", CouponApi.params("ShopNo", shopNo), cb);
    }

    /** val: FoodInfo. */
    public static void getFoodInfo(Object tag, RequestContext ctx, String shopNo, String foodNo, ResponseCallback cb) {
        post(tag, ctx, "getFoodInfo", CouponApi.params("ShopNo", shopNo, "FoodNo", foodNo), cb);
    }

    /** val: list of ReasonInfo. */
    public static void getReasonList(Object tag, RequestContext ctx, String shopNo, ResponseCallback cb) {
        post(tag, ctx, "getReasonList", CouponApi.params("ShopNo", shopNo), cb);
    }

    /** val: list of AppRefund. */
    public static void getLakalaFjzList(Object tag, RequestContext ctx, String shopNo, ResponseCallback cb) {
        post(tag, ctx, "getLakalaFjzList", CouponApi.params("ShopNo", shopNo), cb);
    }

    public static void cancelLakalaFjz(Object tag, RequestContext ctx, String shopNo, String outTradeNo, ResponseCallback cb) {
        post(tag, ctx, "cancelLakalaFjz", CouponApi.params("ShopNo", shopNo, "OutTradeNo", outTradeNo), cb);
    }

    public static void setLakalaFjzSuccess(Object tag, RequestContext ctx, String shopNo, String outTradeNo, ResponseCallback cb) {
        post(tag, ctx, "setLakalaFjzSuccess", CouponApi.params("ShopNo", shopNo, "OutTradeNo", outTradeNo), cb);
    }

    /**
     * Pays amount with a member card (a card number or the code of a WeChat member card). The reply
     * is read with YccyPayResponse: val is "flowNo|balance". The address is the cloud-service setting.
     */
    public static void requestPayCSYccyWxCard(Object tag, String cardNo, String amount, String shopNo, String subject,
                                              String body, String deviceSerial, String usedScore, ResponseCallback cb) {
        post(tag, new RequestContext(HttpClient.cloudServiceUrl()), "requestPayCSYccyWxCard", CouponApi.params("CardNo", cardNo,
                "PayAmt", amount, "ShopNo", shopNo, "Subject", subject, "Body", body, "DevSerial", deviceSerial,
                "UsedScore", usedScore), cb);
    }
}
