/*
 * Pay helper for the CSRCBank channel, shown at the cashier desk as pay number CSRC.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 常熟农商行 (pay number CSRC).
 */
public class CsrcPayHelper extends PayHelper {
    public CsrcPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.CSRCBank, "CSRC");
    }
}
