/*
 * Receives the outcomes of RefundPresenter's three refund operations, each with a success flag and
 * a message.
 */
package app.refund;

import com.telvebex.core.domain.AppRefund;

import java.util.List;

public interface RefundView {
    void getLakalaFjzListCallback(boolean success, String errMsg, List<AppRefund> list);

    void cancelLakalaFjzCallback(boolean success, String errMsg);

    void setLakalaFjzSuccessCallback(boolean success, String errMsg);
}
