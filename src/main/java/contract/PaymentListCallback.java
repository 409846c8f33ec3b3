/*
 * Receives the payment list lookup: a success flag, a message and the FwyzlPaymentInfo entries.
 */
package contract;

import com.telvebex.core.domain.FwyzlPaymentInfo;

import java.util.List;

public interface PaymentListCallback {
    void getPaymentListCallback(boolean success, String message, List<FwyzlPaymentInfo> infos);
}
