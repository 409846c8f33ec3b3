package contract;

/**
 * Cashier lookups: one cashier by number and password, or the cashier list of the shop.
 */
public interface CashierView {
    void getCashierInfo(boolean isCoupon, String shopNo, String cashierNo, String pwd);

    void getCashierList();

    void onDestroy();
}
