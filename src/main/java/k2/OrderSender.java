package k2;

import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.enums.OnlinePaywayChannel;

/**
 * Sends the cart as an order pack, fetches the bill's pay info and submits an order pack with its
 * payment. Results go to OrderCallbackListener.
 */
public interface OrderSender {
    void sendOrder(boolean fromAutoTimer, String tableNo, String remark, String paiHao);

    void getPayInfo(boolean isCoupon, String account, String password, String tableNo, String uniqueFlowNo);

    void submitOrderPack(OrderPay orderPay, String filterCompanyId, String wxcDcCode, String wxOpenId, String wxPayNo,
                         String wxTableNo, String tableOpenId, String yunyingId, OnlinePaywayChannel forcePayway,
                         boolean payNow);

    void onDestroy();
}
