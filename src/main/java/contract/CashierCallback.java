/*
 * Receives the results of cashier lookups: loading state changes, then one cashier or the cashier
 * list, each with a success flag and message.
 */
package contract;

import com.telvebex.core.domain.PosCashier;

import java.util.List;

public interface CashierCallback {
    void showLoading();

    void hideLoading();

    void hideLoading(String message);

    void getCashierInfoCallback(boolean success, String msg, PosCashier cashier);

    void getCashierListCallback(boolean success, String msg, List<PosCashier> cashiers);
}
