/*
 * Dialog listing pay flows whose send to the client failed, letting the user delete each one or
 * retry it. The list is read from PayFlowManager's database records for the configured DogNo, on
 * open and on swipe-to-refresh. Each row's delete or send action first asks for confirmation, with
 * the row position carried as extInfo. A confirmed delete submits a command with request code 1001
 * and, on success, marks the flow deleted locally. A confirmed retry submits with 1002, then on
 * success sends the pay info XML to the client and marks the flow as sent. Every local change
 * reloads the list, and the close button finishes only once no failed items remain.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import order.PayFlowManager;

import app.adapter.SendFailedOrderAdapter;
import app.cashier.FailedCommandPresenter;

import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.telvebex.fwyzl.saas.R;

import contract.FailedCommandSubmitter;
import contract.SendCallback;

import java.util.ArrayList;
import java.util.List;

import model.ApiResult;
import payment.PayInfo;

import util.DateUtils;
import util.StringUtils;

public class PopSendToClientFailedActivity extends BaseDialogTableManagerActivity
    implements SendCallback {

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Starts as an empty list so the isEmpty checks work before the first load; each load replaces
     * it.
     */
    private List items;
    private SendFailedOrderAdapter adapter;

    /**
     * Created lazily in ensureSubmitter and released in onDestroy; its results come back to
     * submitFailedCommandCallback.
     */
    private FailedCommandSubmitter submitter;

    public static void actionStartForResult(Context context, int reqCode) {
        Intent intent = new Intent(context, PopSendToClientFailedActivity.class);

        ((Activity)context).startActivityForResult(intent, reqCode);
    }

    private void finishIfNoFailures() {
        // Finishing with RESULT_CANCELED is allowed only when nothing is left; otherwise the
        // dialog stays open and a retry tip is shown.
        if(items.isEmpty()) {
            Intent data = new Intent();
            setResult(Activity.RESULT_CANCELED, data);

            finish();
        } else {
            showLongToast(R.string.submit_to_client_failed_retry_tip);
        }
    }

    private void deleteFlow(SendOrderPackFlow itemInfo) {
        // The command payload joins the stored content and client content with a pipe, as the
        // retry path does; request code 1001 routes the success callback to deleteFlowRecord.
        String content = String.format("%s|%s", itemInfo.content, itemInfo.clientContent);

        submitCommand(
            itemInfo.dogNo,
            content,
            "fwyzl android delete",
            itemInfo.flowNo,
            1001,
            itemInfo
        );
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
    }

    private void ensureSubmitter() {
        if(submitter == null)
            submitter = new FailedCommandPresenter(this, this);
    }

    private void startRefresh() {
        refreshSubmitList();
    }

    private void markSentToClient(SendOrderPackFlow itemInfo) {
        // Runs only after the pay info reached the client: the flow is flagged as sent, its
        // pending submit record removed, and the list reloaded from the database.
        PayFlowManager.getDefaultManager()
            .updatePayFlowSendToClient(application.getDatabase(), itemInfo.flowNo);

        PayFlowManager.getDefaultManager()
            .removeSubmitInfo(application.getDatabase(), itemInfo.flowNo);

        loadSubmitList ();

        showMessageBox(R.string.report_pay_finish_success, true, true, 5);
    }

    private void deleteFlowRecord(SendOrderPackFlow itemInfo) {
        // Runs only after the delete command succeeded; the local flow is flagged deleted and its
        // submit record removed before reloading.
        PayFlowManager.getDefaultManager().updatePayFlowDeleted(application.getDatabase(), itemInfo.flowNo);
        PayFlowManager.getDefaultManager().removeSubmitInfo(application.getDatabase(), itemInfo.flowNo);

        loadSubmitList();
    }

    /**
     * reqCode is the code given to submitCommand, where 1001 continues a delete and 1002 a retry;
     * extInfo is the same flow object handed in there.
     */
    private void dispatchCallback(int reqCode, Object extInfo) {
        if(reqCode == 1001) {
            deleteFlowRecord((SendOrderPackFlow) extInfo);
        } else if(reqCode == 1002) {
            sendPayInfoToClient((SendOrderPackFlow) extInfo);
        }
    }

    private void refreshSubmitList() {
        // The spinner is switched on here and off again at the end of loadSubmitList, which runs
        // synchronously.
        swipeRefresh.setRefreshing(true);
        loadSubmitList();
    }

    private void releaseSubmitter() {
        if(submitter != null)
            submitter.onDestroy();
    }

    private void sendPayInfoToClient(SendOrderPackFlow itemInfo) {
        showLoading();

        // A biz_type of 1 sets the first flag; the flow travels as extInfo and comes back in
        // sendPayInfoXmlToClientCallback.
        tablePresenter.sendPayInfoXmlToClient(
            itemInfo.biz_type == 1,
            itemInfo.dogNo,
            itemInfo.content,
            itemInfo
        );
    }

    private void submitCommand(String dogNo, String packContent, String deviceInfo, String flowNo, int reqCode, Object extInfo) {
        // ensureSubmitter must have run first, as onCreate does; the loading indicator is hidden
        // again in submitFailedCommandCallback.
        showLoading();
        submitter.submitFailedCommand(
            dogNo,
            packContent,
            deviceInfo,
            flowNo,
            reqCode,
            extInfo
        );
    }

    private void retryFlow(SendOrderPackFlow dataItem) {
        // The age since create_time, divided by 1000, is treated as seconds, so anything older
        // than 1200 s (20 minutes) gets a toast and nothing is submitted.
        long seconds = DateUtils.calculateDifference(dataItem.create_time, "yyyy-MM-dd HH:mm:ss", 0L) / 1000L;
        if(seconds > 1200L) {
            //订单太旧无法推送到客户端
            showLongOrShortToast(getString(R.string.submit_to_client_retry_time_too_long_tip));
        } else {
            String content = String.format("%s|%s", dataItem.content, dataItem.clientContent);

            submitCommand(
                dataItem.dogNo,
                content,
                "fwyzl android retry",
                dataItem.flowNo,
                1002,
                dataItem
            );
        }
    }

    private void sendItemToClient(int item) {
        // Request code 13 routes the confirmation to the retry branch of onActivityResult; the row
        // position travels as the confirm box's extInfo string.
        showConfirm(getString(R.string.message), getString(R.string.send_pay_info_failed_item_tip), getString(com.sunmi.paylib.R.string.cancel), getString(R.string.submit), "" + item, 13);
    }

    private void askItemDelete(int item) {
        // Request code 12 routes the confirmation to the delete branch of onActivityResult.
        showConfirm(
            R.string.delete_hint, 12, "" + item
        );
    }

    private void loadSubmitList() {
        // Only records for the current app config's DogNo are listed.
        items = PayFlowManager.getDefaultManager()
            .getAllSubmitInfoList(application.getDatabase(), getAppConfig().DogNo);

        swipeRefresh.setRefreshing(false);

        adapter.updateDataSource(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isCancelable() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 12) {
            if(resultCode == Activity.RESULT_OK) {
                String extInfoS = ConfirmBoxActivity.getExtInfo(data);

                if(! items.isEmpty()) {
                    // The position string is parsed back to an index, with 0 if unparsable, and it
                    // indexes the list as it stands now.
                    SendOrderPackFlow sendOrderPackFlow = (SendOrderPackFlow) items.get(StringUtils.parseToInt(extInfoS, 0));

                    // The stored record is re-read by dog and flow number and preferred over the
                    // list row when found, so the command carries the database's current content.
                    SendOrderPackFlow localPayFlow = PayFlowManager.getDefaultManager()
                        .getOneSubmitInfo(application.getDatabase(), sendOrderPackFlow.dogNo, sendOrderPackFlow.flowNo);

                    //先基于网络上传数据删除后端
                    if(localPayFlow != null) {
                        deleteFlow(localPayFlow);
                    } else {
                        deleteFlow(sendOrderPackFlow);
                    }
                }
            }
        } else if(requestCode == 13) {
            if(resultCode == Activity.RESULT_OK) {
                String extInfoS = ConfirmBoxActivity.getExtInfo(data);

                if(! items.isEmpty()) {
                    SendOrderPackFlow sendOrderPackFlow = (SendOrderPackFlow) items.get(StringUtils.parseToInt(extInfoS, 0));
                    retryFlow(sendOrderPackFlow);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pop_send_to_client_failed);
        setDialogSize((ViewGroup)findViewById(R.id.containerParent), 0.9f, 0.8f, true);

        readIntentExtras();
        // The table presenter and the submitter must both exist before any list action can send or
        // submit.
        initTablePresenter();

        ensureSubmitter();

        items = new ArrayList();
        ListView listView = (ListView) findViewById(R.id.listFailedOrders);
        adapter = new SendFailedOrderAdapter(this, new SendFailedOrderAdapter.ItemActionListener() {
            public void onItemDel(int item) {
                askItemDelete(item);
            }

            public void onItemSend(int item) {
                sendItemToClient(item);
            }
        });
        listView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads directly, since the layout has already set its own refreshing
                // state.
                loadSubmitList();
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishIfNoFailures();
            }
        });

        // Posted so the first load, with its refresh spinner, runs after onCreate returns rather
        // than during it.
        swipeRefresh.post(()->startRefresh());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseSubmitter();
        releaseTablePresenter();
    }

    public void sendPayInfoXmlToClientCallback(boolean result, String errMsg, Object extInfo, ApiResult apiResult, PayInfo payInfo) {
        hideLoading();

        if(result) {
            SendOrderPackFlow sendFlow = (SendOrderPackFlow) extInfo;

            // The follow-up writes the database and refreshes the adapter, so it is moved onto the
            // UI thread.
            runOnUiThread(() -> markSentToClient(sendFlow));
        } else {
            showMessageBox(errMsg, false, false, 0, 0);
        }
    }

    public void submitFailedCommandCallback(boolean result, String errMsg, int reqCode, Object extInfo) {
        hideLoading();

        // A failed submit hides the loading indicator and shows the error message.
        if(result) {
            // Success continues the delete or retry chosen by reqCode, on the UI thread.
            runOnUiThread(()->dispatchCallback(reqCode, extInfo));
        } else {
            showMessageBox(errMsg, false, false, 0, 0);
        }
    }
}
