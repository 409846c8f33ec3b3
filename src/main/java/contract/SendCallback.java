/*
 * Receives the resend outcome together with the reqCode and extInfo values of the request.
 */
package contract;

public interface SendCallback {
    void submitFailedCommandCallback(boolean success, String msg, int reqCode, Object extInfo);
}
