/*
 * Results of CardPayService requests. Searches and payments report a success flag with a message,
 * while the card lookup and the combined card-pay-and-submit each split into a success and a
 * failed method. Most results carry an int index, and CardPayService requests take an index
 * parameter of the same name.
 */
package card;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.YccyPayResponse;

import java.util.List;

public interface CardPayCallback {
    void searchCardInfoCallback(boolean success, String msg, List<FwyzlSearchCardInfo> cardList);

    void getCardInfoSuccess(FwyzlPosMbCard card, int index);

    void getCardInfoFailed(String msg, int index);

    void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard card, int index);

    void doCardSAndSubmitOrderPackFailed(String fetchPwd, String msg, int index);

    void payByCardCallback(boolean success, String msg, FwyzlPosMbCard card, String payType, YccyPayResponse payResponse,
                           int index, String mbCode);

    void payByCardEndCallback(boolean success, String msg, FwyzlPosMbCard card);

    void refundByCardCallback(boolean success, String msg, int index);
}
