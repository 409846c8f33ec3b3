package payservice;

import com.telvebex.core.domain.handler.PayBaseHandler;

import paymodel.PayQueryResponse;

/**
 * One online pay channel: shows a QR code for the customer to scan, takes the customer's payment
 * code, queries and closes a trade. Replies reach the handler on the main thread; its tag is the
 * pay service's trade number once the service answered, else the trade number the call was made
 * with.
 * <p>
 * caller: the request tag (cancelled together with it). payConfig: the caller's own pay setting;
 * the channel of the service decides the route, so it is not sent. wanFlag: the screens'
 * online/WAN switch; every call goes to the one cloud address. attach, extra: passed on as they
 * are. nonceStr: a fresh number per call, may be null.
 */
public interface PayService {

    /** Takes the customer's payment code (authCode) for totalFee under outTradeNo. */
    void startBarcode(Object caller, Object payConfig, String authCode, boolean wanFlag, String dogNo,
                      String subject, String totalFee, String body, String attach, String outTradeNo,
                      String nonceStr, String extra, PayBaseHandler<? super PayQueryResponse> handler);

    /** Creates a WeChat trade; the reply's trade carries the QR code to show (getPicUrl). */
    void startWxQrcode(Object caller, Object payConfig, String dogNo, String subject, String totalFee,
                       String body, String attach, String nonceStr, String extra, String foods,
                       String outTradeNo, PayBaseHandler<? super PayQueryResponse> handler);

    /** As startWxQrcode, for Alipay. */
    void startAliQrcode(Object caller, Object payConfig, String dogNo, String subject, String totalFee,
                        String body, String attach, String nonceStr, String extra, String foods,
                        String outTradeNo, PayBaseHandler<? super PayQueryResponse> handler);

    /** The trade's state: paid, closed, or still waiting. */
    void startQuery2(Object caller, String tradeNo, boolean wanFlag, String dogNo, String outTradeNo,
                     String attach, String nonceStr, PayBaseHandler<? super PayQueryResponse> handler);

    /** Closes an unpaid trade so it can no longer be paid. */
    void startClose(Object caller, String tradeNo, boolean wanFlag, String dogNo, String outTradeNo,
                    String attach, String nonceStr, PayBaseHandler<? super PayQueryResponse> handler);
}
