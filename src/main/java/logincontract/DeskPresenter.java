package logincontract;

/**
 * Login and desk requests: shop server login and status check, SaaS waiter login, and the list
 * of desks waiting for confirmation.
 */
public interface DeskPresenter {
    void connectToClient(String ipAddress, boolean wanFlag, String shopNo, String userNo, String userPwd, String userTel);

    void getUnConfirmDeskList(String account, String password, String tableNo);

    void saasLogin(String username, String password, String id, int requestCode);

    void checkServerStatus(String serverIp, boolean wanFlag, String dogNo, String userNo, String userPwd);

    void onDestroy();
}
