package com.telvebex.fwyzl.activity.share;

import java.util.List;

import app.cashier.TablePresenter;
import contract.PayDeskCallback;
import entity.RoomInfo;
import model.ApiResult;
import model.BillItem;
import model.TableInfo;
import payment.PayInfo;

/**
 * Base of the full screens that work on tables. The desk commands go through tablePresenter and answer through the
 * PayDeskCallback methods, which do nothing unless a subclass overrides them.
 */
public class BaseTableManagerActivity extends BaseActivity implements PayDeskCallback {
    protected TablePresenter tablePresenter;

    protected void initTablePresenter() {
        if (tablePresenter == null)
            tablePresenter = new TablePresenter(this, this);
    }

    /** Cancels the presenter's pending commands. */
    protected void releaseTablePresenter() {
        if (tablePresenter != null) {
            tablePresenter.onDestroy();
            tablePresenter = null;
        }
    }

    @Override
    public void getAllRoomsAndTablesCallback(boolean success, String msg, ApiResult apiResult, List<RoomInfo> roomInfoList, List<TableInfo> tableInfoList) {
    }

    @Override
    public void getTableInfoCallback(boolean success, String msg, ApiResult apiResult, List<TableInfo> tableInfoList) {
    }

    @Override
    public void openTableCallback(boolean success, String msg, String guestNumber, ApiResult apiResult) {
    }

    @Override
    public void changeTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void mergeTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void getTableSaleListCallback(boolean success, String msg, ApiResult apiResult, List<BillItem> billItemList) {
    }

    @Override
    public void getTableBillListPrintContentCallback(boolean success, String msg, ApiResult apiResult, String printInfo) {
    }

    @Override
    public void giveDiscountOnTableBillCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void cancelTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void editTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void returnTableFoodCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void hurryTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void wakeTableFoodCatCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void hurryTableFoodCatCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void wakeTableFoodCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void hurryTableFoodCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void wakeTableCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void confirmTableFoodQtyCallback(boolean success, String msg, ApiResult apiResult) {
    }

    @Override
    public void sendPayInfoXmlToClientCallback(boolean success, String msg, Object tag, ApiResult apiResult, PayInfo payInfo) {
    }

    @Override
    public void checkClientPayInfoCallback(boolean success, String msg, Object tag, ApiResult apiResult) {
    }
}
