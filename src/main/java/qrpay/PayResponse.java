package qrpay;

import util.StringUtils;

/**
 * Reply of an online-pay call (QR code, barcode, query, close): whether the pay service took the
 * call, its message, and the trade as the service holds it. The trade is never null; a reply
 * without one gives an empty trade (no state).
 */
public class PayResponse {

    /** The trade in a pay-service reply ("Data"). */
    public static class Trade {
        public static final String StateNotPay = "NOTPAY";         // waiting for the customer
        public static final String StateUserPaying = "USERPAYING"; // customer is confirming on the phone
        public static final String StateSuccess = "SUCCESS";
        public static final String StateClosed = "CLOSED";

        public String OutTradeNo;   // the app's trade number
        public String TradeNo;      // the pay service's trade number
        public String TotalFee;
        public String State;
        public String PicUrl;       // the QR code to show, for QR code payments

        public boolean isPaySuccess() {
            return StateSuccess.equals(State);
        }

        public boolean isClosed() {
            return StateClosed.equals(State);
        }

        public boolean isPayProcessing() {
            return StateUserPaying.equals(State);
        }

        public String getPicUrl() {
            return PicUrl;
        }

        public String getOutTradeNo() {
            return OutTradeNo;
        }

        public String getTotalFee() {
            return TotalFee;
        }
    }

    private final boolean success;
    private final String resultMsg;
    private final Trade resultVal;

    protected PayResponse(boolean success, String resultMsg, Trade resultVal) {
        this.success = success;
        this.resultMsg = StringUtils.notNullString(resultMsg);
        this.resultVal = resultVal == null ? new Trade() : resultVal;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public Trade getResultVal() {
        return resultVal;
    }
}
