/*
 * Receives the results of DeskPresenter's four requests, one method each with a success flag and a
 * message: shop server login, server status check, the desks waiting for confirmation, and SaaS
 * waiter login.
 */
package logincontract;

import com.telvebex.core.domain.waiter.WaitingConfirmDesk;
import com.telvebex.fwyzl.model.WaiterLoginResp;

import java.util.List;

import entity.ServerStatus;

public interface DeskListCallback {
    void connectToClientCallback(boolean success, String msg, String shopNo, String userNo, String returnValue);

    void checkServerStatusCallback(boolean success, String msg, String dogNo, String userNo, ServerStatus serverStatus);

    void getUnConfirmDeskListCallback(boolean success, String msg, boolean isSaaSQueueLogin, List<WaitingConfirmDesk> list);

    void saasLoginCallback(boolean success, String msg, int requestCode, WaiterLoginResp result);
}
