package contract;

/**
 * Sends again a command that failed to reach the shop server; reports through SendCallback.
 */
public interface FailedCommandSubmitter {
    void submitFailedCommand(String dogNo, String content, String deviceInfo, String flowNo, int reqCode, Object extInfo);

    void onDestroy();
}
