/*
 * Reports each TableManager desk command back to the screen, one method per command, and every
 * method starts with a success flag and a message. Every method has an empty default body, so a
 * screen overrides only the replies it handles, and a reply to a method it did not override is
 * dropped without notice.
 */
package contract;

import java.util.List;

import entity.RoomInfo;
import model.ApiResult;
import model.BillItem;
import model.TableInfo;
import payment.PayInfo;

/**
 * Results of the desk commands sent through TableManager. On a transport failure the ApiResult
 * is null and msg holds the failure text. Each does nothing unless the implementer overrides it.
 */
public interface PayDeskCallback {
    /**
     * Rooms and tables come back together in one reply, as two separate lists.
     */
    default void getAllRoomsAndTablesCallback(boolean success, String msg, ApiResult apiResult, List<RoomInfo> roomInfoList, List<TableInfo> tableInfoList) {
    }

    default void getTableInfoCallback(boolean success, String msg, ApiResult apiResult, List<TableInfo> tableInfoList) {
    }

    /**
     * Unlike the other replies, this one also carries the guest number text.
     */
    default void openTableCallback(boolean success, String msg, String guestNumber, ApiResult apiResult) {
    }

    default void changeTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void mergeTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    /**
     * The table's sale lines arrive as BillItem entries.
     */
    default void getTableSaleListCallback(boolean success, String msg, ApiResult apiResult, List<BillItem> billItemList) {
    }

    /**
     * printInfo holds the text to print for the table's bill list.
     */
    default void getTableBillListPrintContentCallback(boolean success, String msg, ApiResult apiResult, String printInfo) {
    }

    default void giveDiscountOnTableBillCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void cancelTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void editTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void returnTableFoodCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void hurryTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void wakeTableFoodCatCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void hurryTableFoodCatCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void wakeTableFoodCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void hurryTableFoodCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void wakeTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    default void confirmTableFoodQtyCallback(boolean success, String msg, ApiResult apiResult) {
    }

    /**
     * Both pay-info replies carry an Object tag that matches the tag argument of the TableManager
     * call, and this one also carries a PayInfo.
     */
    default void sendPayInfoXmlToClientCallback(boolean success, String msg, Object tag, ApiResult apiResult, PayInfo payInfo) {
    }

    default void checkClientPayInfoCallback(boolean success, String msg, Object tag, ApiResult apiResult) {
    }
}
