/*
 * Callbacks for order requests: the send-order result with a sold-out hint, the client setting and
 * the raw reply JSON; sendOrderNeedPaiHao with no data; the pay info with a BillPaymentInfo; and
 * the order pack submit result.
 */
package callback;

import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.fwyzl.model.SubmitOrderPackResult;

import bill.BillPaymentInfo;

public interface OrderCallbackListener {
    void sendOrderCallback(boolean success, String message, boolean soldOutHint, MenuClientSetting setting,
                           String retJson);

    void sendOrderNeedPaiHao();

    void getPayInfoCallback(boolean success, String message, BillPaymentInfo billInfo, String pangDingFoods);

    void submitOrderPackCallback(boolean success, String message, OrderPay orderPay, SubmitOrderPackResult result);
}
