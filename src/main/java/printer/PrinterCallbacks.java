package printer;

/**
 * Callbacks of the Sunmi (woyou) printer service.
 */
public interface PrinterCallbacks {

    /**
     * Result of one PrinterService call.
     */
    interface PrintCallback {
        void onReturnString(String result);

        void onRunResult(boolean isSuccess);

        void onRaiseException(int code, String msg);
    }
}
