/*
 * Pay helper for the Saobei channel, shown at the cashier desk as pay number LcSb.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 利楚扫呗 (pay number LcSb).
 */
public class LcSbPayHelper extends PayHelper {
    public LcSbPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.Saobei, "LcSb");
    }
}
