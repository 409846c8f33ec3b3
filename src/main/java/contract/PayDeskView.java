/*
 * Receives the submit result: success, message, print data and the sent order flow.
 */
package contract;

import com.telvebex.fwyzl.model.SendOrderPackFlow;

public interface PayDeskView {
    void submitToClientCallback(boolean success, String message, String printData, SendOrderPackFlow flow);
}
