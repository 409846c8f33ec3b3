package paycontract;

import payservice.PayService;

/**
 * One barcode payment through a pay service, polled until paid, closed or out of retries.
 * Progress and the result go to PayCallback.
 */
public interface BarcodePayController {
    void startBarcode(PayService payService, Object rsltVal, boolean isOldBarcode, String oldBarcode,
                      boolean addOrderIcp, String barcode, String reqHost, String iniIpAddr, String versionAndPort,
                      String mobileMachineCode, String orderNo, String wxOpenId, String outTradeNo, String payTitle);

    void retryQuery(int retryCount);

    void onDestroy();
}
