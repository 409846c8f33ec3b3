/*
 * Pay helper for the Sxf channel, shown at the cashier desk as pay number SXF.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 随行付 (pay number SXF).
 */
public class SxfPayHelper extends PayHelper {
    public SxfPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.Sxf, "SXF");
    }
}
