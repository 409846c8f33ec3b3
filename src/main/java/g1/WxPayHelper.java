/*
 * WeChat Pay helper: the WxAli channel under pay number WX, the channel AliPayHelper also uses.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 官方微信 (pay number WX).
 */
public class WxPayHelper extends PayHelper {
    public WxPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.WxAli, "WX");
    }
}
