/*
 * Pay helper for the Pangding channel, shown at the cashier desk as pay number PD.
 */
package g1;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;

/**
 * 庞丁 (pay number PD).
 */
public class PdPayHelper extends PayHelper {
    public PdPayHelper(PayApi api) {
        super(api, OnlinePaywayChannel.Pangding, "PD");
    }
}
