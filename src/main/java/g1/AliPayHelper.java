/*
 * Alipay helper: the WxAli channel under pay number ALI, the channel WxPayHelper also uses.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 官方支付宝 (pay number ALI).
 */
public class AliPayHelper extends PayHelper {
    public AliPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.WxAli, "ALI");
    }
}
