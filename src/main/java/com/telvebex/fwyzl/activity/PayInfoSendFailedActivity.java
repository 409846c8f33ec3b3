/*
 * Shows, in a dialog-style screen, the locally stored pay-info records that failed to reach the
 * ordering client, and lets the user delete or resend each one. A pull-to-refresh layout,
 * triggered automatically 100 ms after creation, calls loadFailedOrders. That method reads the
 * records for the configured DogNo from BillManager and hands the same list to the adapter, so
 * list positions and failedOrders indexes match. Item taps open confirmation boxes with request
 * code 12 (delete) or 13 (send), carrying the position as text. onActivityResult maps that text
 * back to a record and calls resendFailedOrder or retryFailedOrder. Both submit the failed command
 * through FailedCommandPresenter first, and reload the list once a record has been removed.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telvebex.fwyzl.activity.share.BaseDialogActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.telvebex.fwyzl.saas.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import httpcallback.CheckPayInfoCallback;

import java.util.ArrayList;
import java.util.List;

import util.DateUtils;
import util.StringUtils;

import okhttp3.Call;
import okhttp3.Response;

import com.telvebex.core.domain.Rslt;

import app.adapter.SendFailedOrderAdapter;

import payresult.PayCheckResult;

import t1.BillManager;

import app.cashier.FailedCommandPresenter;
import contract.SendCallback;

/**
 * 显示发送给点菜客户端失败的支付信息
 */

public class PayInfoSendFailedActivity extends BaseDialogActivity {

    /**
     * Pull-to-refresh container; its refresh callback is the only path into loadFailedOrders
     * besides the two success callbacks, and loadFailedOrders ends its refresh state.
     */
    private PtrClassicFrameLayout refreshLayout;
    private SendFailedOrderAdapter adapter;
    /**
     * Records in adapter order; each load replaces the whole list, so positions taken from the
     * adapter index into it only after the latest load.
     */
    private List<SendOrderPackFlow> failedOrders;

    /**
     * Closes with RESULT_CANCELED only when no failed records remain; otherwise the screen stays
     * open and shows a retry tip, so the user is warned while records are still pending.
     */
    private void closeOrWarnRetry(){
        if(failedOrders.isEmpty()){
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();
        } else {
            showLongToast(R.string.submit_to_client_failed_retry_tip);
        }
    }

    /**
     * Delete path: submits the record's content and client content joined by a pipe (for example
     * "A|B") with the delete tag. Only after the presenter reports success is the local row
     * removed by flowNo and the list reloaded. On failure the loading indicator shows errMsg,
     * falling back to the op_failed string, and the record is kept.
     */
    private void resendFailedOrder(final SendOrderPackFlow flow){
        showDftLoading(R.string.default_loading);
        new FailedCommandPresenter(this, new SendCallback() {
                    @Override
                    public void submitFailedCommandCallback(boolean success, String errMsg, int reqCode, Object extInfo) {
                        if (!success) {
                            hideLoading(StringUtils.notNullString(errMsg, getString(R.string.op_failed)), 2, 2000);
                            return;
                        }
                        hideLoading();
                        BillManager.getDefaultManager().removeOrderPaySubmitInfoItem(application.getDatabase(), flow.flowNo);
                        loadFailedOrders();
                    }
                }).submitFailedCommand(flow.dogNo, String.format("%s|%s", flow.content, flow.clientContent),
                "fwyzl android delete", flow.flowNo, 0, null);
    }

    private void readIntent(){
        getIntent();
    }

    private void retryFailedOrder(final SendOrderPackFlow flow){
        // create_time 距离现在超过指定时间，则不能重新提交
        long intervalSeconds = DateUtils.calculateDifference(flow.create_time, "yyyy-MM-dd HH:mm:ss", 0L) / 1000L;
        if(intervalSeconds > 1200L){
            showLongOrShortToast(getString(R.string.submit_to_client_retry_time_too_long_tip));
            return;
        }
        showDftLoading(R.string.default_loading);
        // Retry runs two steps in order: the failed command is submitted first with the retry tag,
        // and only if that succeeds is the pay desk info sent to the client again.
        new FailedCommandPresenter(this, new SendCallback() {
                    @Override
                    public void submitFailedCommandCallback(boolean success, String errMsg, int reqCode, Object extInfo) {
                        if (!success) {
                            hideLoading(StringUtils.notNullString(errMsg, getString(R.string.op_failed)), 2, 2000);
                            return;
                        }
                        CheckPayInfoCallback sendClientCB = new CheckPayInfoCallback() {
                            @Override
                            public void onFailure(Call call, Response response, String test, Exception error) {
                                // The loading indicator stays up across both steps and is hidden
                                // only here or in onSuccess, once the client send has finished.
                                hideLoading();
                                showMessageBox(test, false, false, 0, 0);
                            }

                            @Override
                            public void onSuccess(Call call, Response response, boolean pushedData, String json) {
                                hideLoading();
                                PayCheckResult rslt = new PayCheckResult();
                                rslt.parseResult(json);
                                if (rslt.isSuccess()) {
                                    // Success: the local record is dropped and the list reloaded
                                    // before the confirmation box is shown.
                                    BillManager.getDefaultManager().removeOrderPaySubmitInfoItem(application.getDatabase(), flow.flowNo);
                                    loadFailedOrders();
                                    showMessageBox(R.string.report_pay_finish_success, true, true, 5);
                                } else {
                                    // Failure: the record stays, and its client content is
                                    // overwritten with the client's return message, so a later
                                    // delete or retry submits that message after the pipe.
                                    BillManager.getDefaultManager().updateOrderPaySubmitInfoItemClientContent(application.getDatabase(), flow.flowNo, rslt.getReturnMsg());
                                    showMessageBox(rslt.getReturnMsg(), false, false, 0, 0);
                                }
                            }
                        };

                        // A biz_type of 1 passes true as the flag; any other value passes false.
                        application.getTableManager().sendPayDeskInfoXmlToClient(PayInfoSendFailedActivity.this, flow.biz_type==1, flow.dogNo, flow.content, sendClientCB);
                    }
                }).submitFailedCommand(flow.dogNo, String.format("%s|%s", flow.content, flow.clientContent),
                "fwyzl android retry", flow.flowNo, 0, null);
    }

    private void loadFailedOrders(){
        // Reads fresh from the database for the configured DogNo and gives the same list object to
        // the adapter, so adapter positions index failedOrders directly; refreshComplete ends the
        // spinner started by autoRefresh or by a pull.
        failedOrders = BillManager.getDefaultManager().getAllOrderPaySubmitInfoItem(application.getDatabase(), getAppConfig().DogNo);
        refreshLayout.refreshComplete();
        adapter.updateDataSource(failedOrders);
        adapter.notifyDataSetChanged();
    }

    /**
     * The Context is cast to Activity to start for a result, so the caller must be an Activity;
     * the request code is the caller's choice.
     */
    public static void actionStartForResult(Context ac, int code){
        Intent it = new Intent(ac, PayInfoSendFailedActivity.class);
        ((Activity) ac).startActivityForResult(it, code);
    }

    @Override
    protected boolean isDismissible() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 12 is the delete confirmation opened by onItemDel, and code 13 is the send
        // confirmation from onItemSend; both carry the list position as ext info text.
        if(requestCode==12){
            if(resultCode == Activity.RESULT_OK){
                String extInfo = ConfirmBoxActivity.getExtInfo(data);
                // The emptiness check keeps a stale confirmation from indexing into an empty list
                // after a reload.
                if(!failedOrders.isEmpty()) {
                    // The position text is parsed back to an int, giving 0 when it cannot be
                    // parsed; for example "2" selects failedOrders.get(2).
                    int index = StringUtils.parseToInt(extInfo, 0);
                    SendOrderPackFlow flow = failedOrders.get(index);
                    // The row is read again by dogNo and flowNo so the action uses the latest
                    // stored content, such as a client content rewritten by a failed retry; the
                    // in-memory record is used when no row comes back.
                    SendOrderPackFlow dbOrderFlow = BillManager.getDefaultManager().getOneOrderPaySubmitInfoItem(application.getDatabase(), flow.dogNo, flow.flowNo);
                    if (dbOrderFlow != null) {
                        resendFailedOrder(dbOrderFlow);
                    } else {
                        resendFailedOrder(flow);
                    }
                }
            }
        } else if(requestCode==13) {
            if (resultCode == Activity.RESULT_OK) {
                String extInfo = ConfirmBoxActivity.getExtInfo(data);
                if(!failedOrders.isEmpty()) {
                    int index = StringUtils.parseToInt(extInfo, 0);
                    SendOrderPackFlow flow = failedOrders.get(index);
                    // Same lookup as the delete branch: the stored row takes precedence over the
                    // in-memory record.
                    SendOrderPackFlow dbOrderFlow = BillManager.getDefaultManager().getOneOrderPaySubmitInfoItem(application.getDatabase(), flow.dogNo, flow.flowNo);
                    if (dbOrderFlow != null) {
                        retryFailedOrder(dbOrderFlow);
                    } else {
                        retryFailedOrder(flow);
                    }
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_info_send_failed);

        this.setDialogSize((ViewGroup) findViewById(R.id.containerParent), 0.9F, 0.8F);

        readIntent();

        // Starts empty so closeOrWarnRetry and onActivityResult have a list before the first load
        // finishes.
        failedOrders = new ArrayList<>();
        ListView listView = (ListView) findViewById(R.id.listFailedOrders);
        // adapter is assigned inside the setAdapter call, so it exists before any refresh can
        // reach loadFailedOrders.
        listView.setAdapter(adapter = new SendFailedOrderAdapter(this, new SendFailedOrderAdapter.ItemActionListener() {
            @Override
            public void onItemDel(int position) {
                showConfirm(R.string.delete_saved_order_list_hint, 12, "" + position);
            }

            @Override
            public void onItemSend(int position) {
                showConfirm(getString(R.string.message), getString(R.string.send_pay_info_failed_item_tip), getString(com.sunmi.paylib.R.string.cancel),
                        getString(R.string.submit), ""+position, 13);
            }
        }));

        refreshLayout = (PtrClassicFrameLayout) this.findViewById(R.id.container);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list cannot scroll further up, so ordinary
                // scrolling is not taken as a pull.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadFailedOrders();
            }
        });
        // The first load is posted to run 100 ms after onCreate, and it goes through the same
        // refresh path as a manual pull.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOrWarnRetry();
            }
        });

        hideKeyboard();
    }

}
