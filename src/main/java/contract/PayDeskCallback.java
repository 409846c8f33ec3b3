package contract;

import java.util.List;

import entity.RoomInfo;
import model.ApiResult;
import model.BillItem;
import model.TableInfo;
import payment.PayInfo;

/**
 * Results of the desk commands sent through TableManager. On a transport failure the ApiResult
 * is null and msg holds the failure text.
 */
public interface PayDeskCallback {
    void getAllRoomsAndTablesCallback(boolean success, String msg, ApiResult apiResult, List<RoomInfo> roomInfoList, List<TableInfo> tableInfoList);

    void getTableInfoCallback(boolean success, String msg, ApiResult apiResult, List<TableInfo> tableInfoList);

    void openTableCallback(boolean success, String msg, String guestNumber, ApiResult apiResult);

    void changeTableCallback(boolean success, String msg, ApiResult apiResult);

    void mergeTableCallback(boolean success, String msg, ApiResult apiResult);

    void getTableSaleListCallback(boolean success, String msg, ApiResult apiResult, List<BillItem> billItemList);

    void getTableBillListPrintContentCallback(boolean success, String msg, ApiResult apiResult, String printInfo);

    void giveDiscountOnTableBillCallback(boolean success, String msg, ApiResult apiResult);

    void cancelTableCallback(boolean success, String msg, ApiResult apiResult);

    void editTableCallback(boolean success, String msg, ApiResult apiResult);

    void returnTableFoodCallback(boolean success, String msg, ApiResult apiResult);

    void hurryTableCallback(boolean success, String msg, ApiResult apiResult);

    void wakeTableFoodCatCallback(boolean success, String msg, ApiResult apiResult);

    void hurryTableFoodCatCallback(boolean success, String msg, ApiResult apiResult);

    void wakeTableFoodCallback(boolean success, String msg, ApiResult apiResult);

    void hurryTableFoodCallback(boolean success, String msg, ApiResult apiResult);

    void wakeTableCallback(boolean success, String msg, ApiResult apiResult);

    void confirmTableFoodQtyCallback(boolean success, String msg, ApiResult apiResult);

    void sendPayInfoXmlToClientCallback(boolean success, String msg, Object tag, ApiResult apiResult, PayInfo payInfo);

    void checkClientPayInfoCallback(boolean success, String msg, Object tag, ApiResult apiResult);
}
