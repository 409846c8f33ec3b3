/*
 * Pay helper for the Dlb channel, shown at the cashier desk as pay number DLB.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 哆啦宝 (pay number DLB).
 */
public class DlbPayHelper extends PayHelper {
    public DlbPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.Dlb, "DLB");
    }
}
