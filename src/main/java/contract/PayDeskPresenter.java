package contract;

/**
 * Sends the finished payment of the current pay context to the shop server.
 */
public interface PayDeskPresenter {
    void submitToClient(boolean freeSubmit, String cardNo, String openid);

    void onDestroy();
}
