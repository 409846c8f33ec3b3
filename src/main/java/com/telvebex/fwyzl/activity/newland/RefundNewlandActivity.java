/*
 * Lists refund records fetched through a presenter and lets the user either hand one record to an
 * external app for the refund itself or cancel it. When the external app reports success, the
 * activity reports that success back through the presenter. Each presenter callback hides the
 * loading indicator, then moves to the UI thread to update the list or show an error. The chosen
 * record is kept in selectedRefund, and its order number is also written to the instance state, so
 * a success result that arrives after the activity is recreated can still be reported. A
 * successful cancel or success report reloads the list.
 */
package com.telvebex.fwyzl.activity.newland;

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
import java.util.Locale;

import e1.TradeNoGenerator;
import app.refund.RefundPresenter;
import app.refund.RefundView;
import app.coupon.LakalaRefundPresenter;
import app.adapter.RefundListAdapter;

public class RefundNewlandActivity extends BaseActivity implements RefundView {
    private RefundPresenter presenter;
    /**
     * Holds the records as a raw list, so items are cast to AppRefund when read. A successful load
     * replaces it as a whole; a failed load keeps the previous contents.
     */
    private List refundList;
    private RefundListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private boolean editMode = false;
    private TextView editButton;
    private AppRefund selectedRefund;
    /**
     * Order number restored from the saved state. markRefundSuccess falls back to it when
     * selectedRefund is null, which is the case after the activity is recreated.
     */
    private String savedOutTradeNo;

    /**
     * The context must be an Activity, otherwise the cast throws ClassCastException.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, RefundNewlandActivity.class);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * hideLoading runs on the calling thread; the list itself is applied on the UI thread through
     * runOnUiThread.
     */
    @Override
    public void getLakalaFjzListCallback(boolean succeeded, String errMsg, List<AppRefund> list) {
        hideLoading();
        runOnUiThread(()->onRefundListLoaded(succeeded, errMsg, list));
    }

    @Override
    public void cancelLakalaFjzCallback(boolean succeeded, String errMsg) {
        hideLoading();
        runOnUiThread(()->onCancelResult(succeeded, errMsg));
    }

    @Override
    public void setLakalaFjzSuccessCallback(boolean succeeded, String errorMessage) {
        hideLoading();
        runOnUiThread(() -> onSetSuccessResult(succeeded, errorMessage));
    }

    /**
     * Only request code 10, the one used by startNewlandRefund, is handled here. Result -1 is
     * Activity.RESULT_OK: the success is reported through the presenter and a message is shown.
     * Result 0 (RESULT_CANCELED) and -2 may carry a "reason" extra that is appended to the failure
     * text. Any other result shows the plain failure message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (10 == requestCode) {
            switch (resultCode) {
                case -1:
                    markRefundSuccess();
                    showMessageBox(R.string.refund_success, true, true, 5);
                    return;

                case 0:
                case -2:
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        String failedInfo = bundle != null ? bundle.getString("reason") : null;
                        if (failedInfo != null) {
                            // For example, a reason of "timeout" produces the refund_failed text
                            // followed by "(timeout)".
                            showMessageBox(getString(R.string.refund_failed)+"("+
                                    failedInfo+")", true, true, 5);
                            return;
                        }
                    }
                    showMessageBox(R.string.refund_failed, true, true, 5);
                    break;

                default:
                    showMessageBox(R.string.refund_failed, true, true, 5);
                    break;
            }
        }
    }

    /**
     * The order matters here. The saved order number is read first, the presenter is created
     * before anything can call loadRefundList, and refreshLayout is assigned before the first
     * refresh is posted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            savedOutTradeNo = savedInstanceState.getString("selected_out_trade_no");
        }
        setContentView(R.layout.activity_refund_lakala);

        readLaunchIntent();

        refundList = new ArrayList();
        initToolbar(null);

        TextView pageTitle = (TextView)findViewById(R.id.tvTitle);
        pageTitle.setText(getString(R.string.menu_newland_refund));

        editButton = (TextView)findViewById(R.id.tvEdit);
        editButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggling edit mode swaps the button label and pushes the mode to the
                        // adapter, which then redraws every row.
                        editMode = !editMode;

                        if (editMode) {
                            editButton.setText(
                                    getString(R.string.refund_edit_exit));
                        } else {
                            editButton.setText(
                                    getString(R.string.refund_edit));
                        }

                        // The adapter receives a new list object that holds the same entries; the
                        // records themselves are not changed.
                        List old = refundList;
                        refundList = new ArrayList<>();
                        refundList.addAll(old);

                        adapter.setEditMode(editMode);
                        adapter.updateDataSource(refundList);
                        adapter.notifyDataSetChanged();
                    }
                });

        initPresenter();
        initRecyclerView();

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadRefundList();
                    }
                });

        // The first refresh is posted to run after the layout is attached, so the refresh spinner
        // can show.
        refreshLayout.post(()-> refreshOnLaunch());
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    private void loadRefundList() {
        showLoading();
        presenter.getLakalaFjzList(backEnabled, getAppConfig().DogNo);
    }

    private void readLaunchIntent() {
        getIntent();
    }

    private void initPresenter() {
        if (presenter == null) {
            presenter = new LakalaRefundPresenter(this, this);
        }
    }

    /**
     * On success the list is reloaded from the server. On failure the text is shown in the form
     * "<refund_del_failed>(<errMsg>)".
     */
    private void onCancelResult(boolean succeeded, String errMsg) {
        if (succeeded) {
            loadRefundList();
        } else {
            String format = getString(R.string.refund_del_failed);
            String text = String.format(Locale.CHINA, "%s(%s)",
                    format, errMsg);
            showToastOrMsgBox(text);
        }
    }

    private void onRefundListLoaded(boolean succeeded,
                                String errMsg, List list) {
        // The spinner is stopped on both success and failure.
        refreshLayout.setRefreshing(false);
        if (succeeded) {
            refundList = list;
            adapter.updateDataSource(list);
            adapter.notifyDataSetChanged();
        } else {
            String format = getString(R.string.loading_failed);
            String text = String.format(Locale.CHINA, "%s(%s)",
                    format, errMsg);
            showToastOrMsgBox(text);
        }
    }

    private void refreshOnLaunch() {
        beginRefresh();
    }

    /**
     * A failed success report reuses the loading_failed text rather than a text of its own.
     */
    private void onSetSuccessResult(boolean succeeded, String errorMessage) {
        if (succeeded) {
            loadRefundList();
        } else {
            String format = getString(R.string.loading_failed);
            String text = String.format(Locale.CHINA, "%s(%s)",
                    format, errorMessage);
            showToastOrMsgBox(text);
        }
    }

    private void beginRefresh() {
        refreshLayout.setRefreshing(true);
        loadRefundList();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView)findViewById(R.id.leftListView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        adapter = new RefundListAdapter(this,
                new RefundListAdapter.RefundListener() {
                    @Override
                    public void onRefund(int adapterPosition) {
                        startNewlandRefund(adapterPosition);
                    }

                    @Override
                    public void onRefundCancel(int adapterPosition) {
                        cancelRefundAt(adapterPosition);
                    }
                });
        recyclerView.setAdapter(adapter);
    }

    private void startNewlandRefund(int adapterPosition) {
        // A stale position is ignored; for example, with 3 records, position 3 returns without
        // doing anything.
        if (refundList.size() <= adapterPosition) {
            return;
        }

        // Kept so that markRefundSuccess knows which order to report when the result comes back.
        selectedRefund = (AppRefund) refundList.get(adapterPosition);

        try {
            // The explicit component targets one installed app. If that app is absent,
            // ActivityNotFoundException shows refund_failed; any other exception shows
            // refund_error.
            ComponentName componentName = new ComponentName(
                    "com.newland.caishen",
                    "com.newland.caishen.ui.activity.MainActivity");

            Intent intent = new Intent();
            intent.setComponent(componentName);

            Bundle bundle = new Bundle();
            // The keys and their fixed values are the fields the external app reads. Only
            // systraceno, amt, order_no, print_info and time_stamp change from one record to the
            // next.
            bundle.putString(
                    "msg_tp", "0200");
            bundle.putString(
                    "pay_tp", "0");
            bundle.putString(
                    "proc_tp", "00");
            bundle.putString(
                    "proc_cd", "200000");
            bundle.putString(
                    "systraceno", selectedRefund.SysTraceNo);
            bundle.putString(
                    "amt", selectedRefund.getTotalFeeString());
            bundle.putString(
                    "order_no", selectedRefund.OutTradeNo);
            bundle.putString(
                    "appid", getPackageName());
            bundle.putString(
                    "time_stamp", TradeNoGenerator.getNewlandTimeStamp());
            bundle.putString(
                    "print_info", selectedRefund.Remark);

            intent.putExtras(bundle);
            // This request code must match the check in onActivityResult.
            startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException exception) {
            showMessageBox(R.string.refund_failed, true,true, 5);
        } catch (Exception exception) {
            showMessageBox(R.string.refund_error, true,true, 5);
        }
    }

    private void cancelRefundAt(int adapterPosition) {
        // Same bounds guard as startNewlandRefund.
        if (refundList.size() <= adapterPosition) {
            return;
        }

        selectedRefund = (AppRefund) refundList.get(adapterPosition);
        cancelLakalaRefund();
    }

    private void cancelLakalaRefund() {
        showLoading();
        presenter.cancelLakalaFjz(backEnabled, getAppConfig().DogNo,
                selectedRefund.OutTradeNo);
    }

    private void markRefundSuccess() {
        showLoading();
        // Uses the live selection if there is one, otherwise the order number restored after
        // recreation. If both are null, null is sent.
        presenter.setLakalaFjzSuccess(backEnabled, getAppConfig().DogNo,
                selectedRefund != null ? selectedRefund.OutTradeNo : savedOutTradeNo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedRefund != null) {
            outState.putString("selected_out_trade_no", selectedRefund.OutTradeNo);
        } else if (savedOutTradeNo != null) {
            outState.putString("selected_out_trade_no", savedOutTradeNo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is released after the superclass has torn down.
        releasePresenter();
    }
}
