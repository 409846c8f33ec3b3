/*
 * Declares the desk commands a screen can send to the shop server. They run from loading rooms and
 * tables, through opening, changing, merging and cancelling tables, to hurrying or waking dishes
 * and checking a client payment. Nearly every command takes the same leading arguments:
 * showDialog, the local server URL, staff number, POS number and a command string, followed by its
 * own fields. Replies arrive through the matching PayDeskCallback method.
 */
package contract;

import com.tencent.wcdb.core.Database;

/**
 * Desk (table) commands to the shop server. Each reports through PayDeskCallback.
 */
public interface TableManager {
    /**
     * This is the only command here that also receives a Database.
     */
    void getAllRoomsAndTables(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, Database db);

    void getTableInfo(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String tableType, String tableStatus);

    /**
     * openTable puts posNo and cmd before localURL, unlike the other commands, so callers must
     * pass its arguments in this order.
     */
    void openTable(boolean showDialog, String posNo, String cmd, String localURL, String staffNo, String deskNo, String numString);

    void changeTable(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String oldTableNo, String newTableNo);

    void mergeTable(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String fromTable, String toTable);

    void getTableSaleList(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, boolean combine, String name, String businessDate);

    void getTableBillListPrintContent(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, boolean printer, String tableNo, String tableName, boolean groupByGoodsCode, String isPrinterStr);

    /**
     * The give flag, the password and the operate text travel with the desk number, desk name and
     * num.
     */
    void giveDiscountOnTableBill(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, boolean give, String deskNo, String deskName, String num, String pwd, String operate);

    void cancelTable(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String deskNo);

    void editTable(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String deskNo, String btnName);

    void returnTableFood(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String deskNo, String deskName, String billNo, String guestNo, String pwd);

    void hurryTable(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String desk);

    void wakeTableFoodCat(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String desk, String catName);

    void hurryTableFoodCat(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String desk, String catName);

    void wakeTableFood(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String desk, String goodsCode);

    void hurryTableFood(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String desk, String goodsCode);

    void wakeTable(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String desk);

    void confirmTableFoodQty(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String tableNo, String tableName, String goodsCode, String qty);

    /**
     * This command sends a ready XML body and takes no staff, POS or command arguments. Its tag
     * also appears in sendPayInfoXmlToClientCallback.
     */
    void sendPayInfoXmlToClient(boolean showDialog, String localURL, String xmlData, Object tag);

    /**
     * The guest number and the amounts travel as strings. The isTail and isComboPay flags and the
     * caller's tag come after them.
     */
    void checkClientPayInfo(boolean showDialog, String localURL, String staffNo, String posNo, String cmd, String deskNo, String guestNum, String payAmount, String disAmount, String payId, boolean isTail, boolean isComboPay, Object tag);

    void onDestroy();
}
