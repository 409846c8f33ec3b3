package onlinepay;

import e1.TradeNoGenerator;

/**
 * Small helpers of the online payments.
 */
public class OnlinePayUtils {

    /** A new trade number for an online payment. */
    public static String genTradeNo() {
        return TradeNoGenerator.genTradeNo();
    }

    /**
     * A WeChat payment code: 18 digits starting 10 to 15 (Alipay's start 25 to 30).
     */
    public static boolean isWxBarcode(String barcode) {
        if (barcode == null)
            return false;
        String code = barcode.trim();
        if (code.length() != 18 || !code.matches("\\d+"))
            return false;
        int prefix = Integer.parseInt(code.substring(0, 2));
        return prefix >= 10 && prefix <= 15;
    }
}
