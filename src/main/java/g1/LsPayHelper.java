/*
 * Pay helper for the Leshua channel, shown at the cashier desk as pay number LS.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 乐刷 (pay number LS).
 */
public class LsPayHelper extends PayHelper {
    public LsPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.Leshua, "LS");
    }
}
