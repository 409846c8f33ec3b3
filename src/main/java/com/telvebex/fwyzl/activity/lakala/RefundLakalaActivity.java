/*
 * Lists refund records fetched through the presenter and lets the user act on a row in one of two
 * ways. One is to start a refund by launching an external payment app's activity with a Bundle of
 * transaction fields. The other is to cancel the row's record through the presenter. Each
 * presenter call shows a loading state, and its callback hides it and hands the result to a
 * handler on the main thread; a successful outcome triggers a fresh list fetch. When the external
 * app returns RESULT_OK, the saved trade number is reported back through setLakalaFjzSuccess. That
 * trade number survives activity recreation through the saved instance state.
 */
package com.telvebex.fwyzl.activity.lakala;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvebex.core.domain.AppRefund;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.RefundAdapter;
import app.coupon.LakalaRefundPresenter;
import app.refund.RefundPresenter;
import app.refund.RefundView;
import e1.TradeNoGenerator;

public class RefundLakalaActivity extends BaseActivity implements RefundView {
    private RecyclerView recyclerView;
    private RefundAdapter adapter;
    private RefundPresenter presenter;
    private SwipeRefreshLayout refreshLayout;
    private boolean editMode;
    private TextView editButton;
    /**
     * Raw list of AppRefund objects; each successful fetch replaces it. Adapter callbacks pass
     * positions that index into it, so it must stay in step with what the adapter shows.
     */
    private List refundList;
    private AppRefund selectedRefund;
    /**
     * Kept apart from selectedRefund because only this value is written in onSaveInstanceState and
     * read back in onCreate, so markRefundSuccess still has it if the activity is recreated while
     * the external app is open.
     */
    private String selectedTradeNo;

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, RefundLakalaActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void cancelRefundRequest() {
        showLoading();
        // Relies on startCancelRefund having set selectedRefund first; the outcome arrives in
        // cancelLakalaFjzCallback.
        presenter.cancelLakalaFjz(backEnabled, getAppConfig().DogNo, selectedRefund.OutTradeNo);
    }

    private void releasePresenter() {
        RefundPresenter refundPresenter = this.presenter;
        if (refundPresenter != null) {
            refundPresenter.onDestroy();
        }
    }

    private void fetchRefundList() {
        showLoading();
        // The outcome arrives in getLakalaFjzListCallback, which clears the loading state and the
        // refresh spinner.
        presenter.getLakalaFjzList(backEnabled, getAppConfig().DogNo);
    }

    private void readIntent() {
        Intent intent = getIntent();
    }

    private void initPresenter() {
        if (presenter == null) {
            // This activity is passed for both constructor arguments, and as a RefundView it
            // receives the presenter's callbacks.
            presenter = new LakalaRefundPresenter(this, this);
        }
    }

    private void handleCancelResult(boolean success, String errMsg) {
        if (!success) {
            showToastOrMsgBox(getString(R.string.refund_del_failed) + "(" + errMsg + ")");
        } else {
            // A successful cancel is followed by a new fetch, so the list shows the state after
            // the cancellation.
            fetchRefundList();
        }
    }

    private void handleListResult(boolean success, String errMsg, List<AppRefund> rsltList) {
        // Stops the spinner for both success and failure, whether the fetch came from a pull or
        // from beginRefresh.
        refreshLayout.setRefreshing(false);
        if (!success) {
            showToastOrMsgBox(getString(R.string.loading_failed) + "(" + errMsg + ")");
        } else {
            RefundAdapter refundAdapter = this.adapter;
            // The field and the adapter get the same list, so later row positions resolve to the
            // records on screen.
            this.refundList = rsltList;
            refundAdapter.updateDataSource(rsltList);
            this.adapter.notifyDataSetChanged();
        }
    }

    private void startRefreshDelayed() {
        // Reached through refreshLayout.post, so the spinner is set only after the layout is
        // attached and measured.
        beginRefresh();
    }

    private void handleSuccessResult(boolean success, String errMsg) {
        if (!success) {
            showToastOrMsgBox(getString(R.string.loading_failed) + "(" + errMsg + ")");
        } else {
            // Shows loading_failed on failure; on success it refetches so the list reflects the
            // recorded refund.
            fetchRefundList();
        }
    }

    private void beginRefresh() {
        // Setting refreshing programmatically does not fire OnRefreshListener, so the fetch has to
        // be started explicitly.
        refreshLayout.setRefreshing(true);
        fetchRefundList();
    }

    private void startRefund(int id) {
        // Ignores positions past the end, for example a tap that arrives while the list is still
        // the empty one from onCreate.
        if (refundList.size() <= id) {
            return;
        }
        selectedRefund = (AppRefund) refundList.get(id);
        // Copied into the saved-state field before leaving the app, so the result handler can
        // report success for this order after recreation.
        selectedTradeNo = selectedRefund.OutTradeNo;
        try {
            // The explicit component targets one installed app; if it is absent,
            // startActivityForResult throws ActivityNotFoundException and the refund_failed box is
            // shown.
            ComponentName comp = new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity");
            Intent intent = new Intent();
            intent.setComponent(comp);

            Bundle bundle = new Bundle();
            bundle.putString("msg_tp", "0200");                     //报文类型
            // The record's isScan() chooses the pay_tp and proc_cd pair: scan records get
            // "1"/"680000" and card records get "0"/"200000".
            if(selectedRefund.isScan()) {
                bundle.putString("pay_tp", "1");                    //支付方式 1 扫码 0 刷卡
                bundle.putString("proc_cd", "680000");              //处理码
            } else {
                bundle.putString("pay_tp", "0");                    //支付方式 1 扫码 0 刷卡
                bundle.putString("proc_cd", "200000");              //处理码
            }
            bundle.putString("proc_tp", "00");
            bundle.putString("amt", selectedRefund.getTotalFeeString());          //交易金额
            bundle.putString("order_no", selectedRefund.OutTradeNo); //订单
            bundle.putString("appid",getPackageName());
            bundle.putString("time_stamp", TradeNoGenerator.getLakalaTimeStamp());
            bundle.putString("order_info", selectedRefund.Remark);
            intent.putExtras(bundle);
            // Request code 10 is the only one onActivityResult acts on.
            startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException e){
            showMessageBox(R.string.refund_failed, true, true, 5);
        } catch (Exception e) {
            // Any other launch failure shows refund_error instead of refund_failed.
            showMessageBox(R.string.refund_error, true, true, 5);
        }
    }

    private void startCancelRefund(int id) {
        if (refundList.size() <= id) {
            return;
        }
        selectedRefund = (AppRefund) refundList.get(id);
        cancelRefundRequest();
    }

    private void markRefundSuccess() {
        showLoading();
        // Uses selectedTradeNo rather than selectedRefund because only the trade number is
        // restored after recreation.
        presenter.setLakalaFjzSuccess(backEnabled, getAppConfig().DogNo, selectedTradeNo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putString("selected_trade_no", selectedTradeNo);
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.leftListView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        // Both listener methods receive the adapter position, which the handlers bounds-check
        // against refundList.
        adapter = new RefundAdapter(this, new RefundAdapter.RefundListener() {
            @Override
            public void onRefund(int id) {
                startRefund(id);
            }

            @Override
            public void onRefundCancel(int id) {
                startCancelRefund(id);
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void cancelLakalaFjzCallback(boolean success, String errMsg) {
        // hideLoading runs on the calling thread. runOnUiThread then runs the handler at once when
        // already on the main thread, and otherwise queues it.
        hideLoading();
        runOnUiThread(() -> handleCancelResult(success, errMsg));
    }

    @Override
    public void getLakalaFjzListCallback(boolean success, String errMsg, List<AppRefund> rsltList) {
        hideLoading();
        runOnUiThread(() -> handleListResult(success, errMsg, rsltList));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if(10 == requestCode){
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Reports the success to the presenter and shows the message at the same time;
                    // the list refresh follows from setLakalaFjzSuccessCallback.
                    markRefundSuccess();
                    showMessageBox(R.string.refund_success, true, true, 5);
                    break;
                case Activity.RESULT_CANCELED:
                // Result code -2 is handled like a cancel. If a "reason" extra is present it is
                // appended, so reason "X" shows as refund_failed followed by "(X)".
                case -2:
                    boolean flag = false;
                    if(data != null) {
                        String sMessage = data.getStringExtra("reason");
                        if(sMessage != null) {
                            flag = true;
                            showMessageBox(getString(R.string.refund_failed) + "(" + sMessage + ")", true, true, 5);
                        }
                    }
                    // Plain message when there is no result Intent or it has no "reason" extra.
                    if(!flag) {
                        showMessageBox(R.string.refund_failed, true, true, 5);
                    }
                    break;
                default:
                    showMessageBox(R.string.refund_failed, true, true, 5);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_lakala);
        if (savedInstanceState != null) {
            // Restored first, so a result delivered after recreation finds the trade number.
            selectedTradeNo = savedInstanceState.getString("selected_trade_no");
        }
        readIntent();
        // Starts empty so that taps before the first fetch hit the bounds guard.
        refundList = new ArrayList();
        initToolbar(null);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.menu_lakala));
        editButton = findViewById(R.id.tvEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = !editMode;
                if(editMode)
                    editButton.setText(getString(R.string.refund_edit_exit));
                else
                    editButton.setText(getString(R.string.refund_edit));
                // Each toggle copies the current records into a new list and hands that instance
                // to the adapter along with the new edit mode.
                List newList = refundList;
                refundList = new ArrayList();
                refundList.addAll(newList);
                adapter.setEditMode(editMode);
                adapter.updateDataSource(refundList);
                adapter.notifyDataSetChanged();
            }
        });
        initPresenter();
        initRecyclerView();
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh only refetches, because the layout has already shown its own
                // spinner.
                fetchRefundList();
            }
        });
        // Posted so the first refresh runs after the swipe layout has been laid out.
        refreshLayout.post(() -> startRefreshDelayed());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter release what it holds once the activity is destroyed.
        releasePresenter();
    }

    @Override
    public void setLakalaFjzSuccessCallback(boolean success, String errMsg) {
        hideLoading();
        runOnUiThread(() -> handleSuccessResult(success, errMsg));
    }
}
