package card;

import com.telvebex.core.domain.OrderPay;
import com.tencent.wcdb.core.Database;

/**
 * Member card requests: lookup, search, consume, refund, end of a card payment, and card pay with
 * order pack submit. Results go to CardPayCallback.
 */
public interface CardPayService {
    void doCardSAndSubmitOrderPack(OrderPay order, String cardNo, boolean useOnlineCard, String fetchPwd, String payList,
                                   int index, String payDesc, String userInput, String takeNo);

    void searchCardInfo(String cardNo, boolean isCoupon, String pwd);

    void getCardInfo(String shopNo, boolean isCoupon, String password, int index);

    void payByCard(Database db, String shopNo, boolean isCoupon, String password, String mbCode, String mbName,
                   String payType, String payNo, String pwd, String auth, String voucher, int index);

    void refundByCard(Database db, String shopNo, boolean isCoupon, String password, String mbCode, String orderNo,
                      String refundNo, String orderAmt, String flowNo, int index);

    void payByCardEnd(String shopNo, boolean isCoupon, String password, String mobile, String payNo, String venderNo);

    void onDestroy();
}
