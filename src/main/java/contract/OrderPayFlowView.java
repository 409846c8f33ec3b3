/*
 * Receives OrderPayFlowPresenter results: the refreshed list, the next page from getMoreList, and
 * whether deleting old flows worked.
 */
package contract;

import com.telvebex.fwyzl.model.OrderPayFlow;

import java.util.List;

public interface OrderPayFlowView {
    void refresListCallback(boolean success, String message, List<OrderPayFlow> list);

    void getMoreListCallback(boolean success, String message, List<OrderPayFlow> list);

    void deleteHistoryCallback(boolean success, String message);
}
