/*
 * Results of CardPayPresenter requests. CardPayPresenterImpl passes the retryCount given to
 * getCardInfo back as state, and the tradeNo given to payByCard back as outFlowNo, whether the
 * call succeeds or fails.
 */
package cardcontract;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchInfo;

import java.util.List;

public interface CardPayView {
    void searchCardInfoCallback(boolean success, String message, List<FwyzlSearchInfo> searchInfoList);

    void getCardInfoSuccess(FwyzlPosMbCard card, int state);

    void getCardInfoFailed(String message, int state);

    void payByCardCallback(boolean success, String message, FwyzlPosMbCard card, String outFlowNo);

    void payByCardEndCallback(boolean success, String message, FwyzlPosMbCard card);

    void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard card, int state);

    void doCardSAndSubmitOrderPackFailed(String msg, String order, int state);
}
