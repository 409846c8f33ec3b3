/*
 * Listener for a barcode payment's query retries and final result.
 */
package paycontract;

public interface PayCallback {
    void payQuerying(int retryCount);

    void payTransFinished(String msg, boolean success, String orderNo, String totalFee, String payTitle);
}
