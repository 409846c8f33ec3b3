/*
 * Shows the current table's bill in a dialog-sized screen and lets the user pay it in full or in
 * steps, apply a whole-bill discount, or print it. The first load is posted to the refresh layout
 * from onCreate. Loading is two chained requests: the bill list comes first, and only after it
 * arrives on the UI thread is the payment summary requested. That summary fills the totals and
 * enables the pay and discount buttons. A discount goes through a separate discount screen and
 * then the table presenter, after which only the summary is reloaded.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BillItemAdapter;
import app.coupon.BillRequester;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.saas.R;
import l2.ActivityCallback;
import l2.BillPresenter;
import order.PayFlowManager;
import model.ApiResult;
import model.BillItem;
import bill.BillPaymentInfo;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives bill presenter replies through the ActivityCallback methods, which hop to the UI
 * thread, and table presenter replies for print content and discounts.
 */
public class TableBillKCActivity extends BaseDialogTableManagerActivity implements ActivityCallback {

    private TextView totalQtyText, totalPayText, subTotalText, totalDiscountText, smallAmtText;
    private Button payButton, payStepButton, discountButton;
    private ListView billListView;
    private BillItemAdapter billAdapter;
    /**
     * Items of the last successful bill load; starts empty, is replaced rather than merged on each
     * reload, and is later handed to the pay context.
     */
    private List billList;
    /**
     * Bill total from the list callback; reset to 0 before each list request and passed to the
     * discount screen.
     */
    private double totalAmount;
    /**
     * Null until a payment summary loads with data; while null, openDiscount opens nothing.
     */
    private BillPaymentInfo paymentInfo;
    /**
     * Raised only when the payment summary is missing and the list view has no rows; cleared
     * before every summary request.
     */
    private boolean needReloadOnResult;
    /**
     * Flow number from the launching intent, sent with every request and copied into the pay
     * context.
     */
    private String uniqueFlowNo;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout discountArea, smallAmtArea;
    private BillPresenter presenter;
    /**
     * Value delivered with the bill list and forwarded unchanged to the pay context.
     */
    private String pangDingFoods;

    /**
     * 重新载入账单列表
     */
    private void reloadBillList() {
        // The spinner stays visible until onBillListLoaded turns it off, whether the load succeeds
        // or fails.
        refreshLayout.setRefreshing(true);
        loadBillList();
    }

    /**
     * 载入账单列表
     */
    private void loadBillList() {
        // A failed or empty load returns before totalAmount is set again, so it stays 0 rather
        // than keeping the old amount.
        totalAmount = 0D;
        // The reply comes back through getBillListCallback.
        presenter.getBillList(backEnabled,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                uniqueFlowNo);
    }

    /**
     * 加载账单支付信息
     */
    private void loadPaymentInfo() {
        // Reset so a flag left from an earlier empty result cannot close the screen after a later
        // message box.
        needReloadOnResult = false;
        // The reply comes back through getBillPaymentInfoCallback.
        presenter.getBillPaymentInfo(backEnabled,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                uniqueFlowNo);
    }

    /**
     * 启动本活动并等待返回结果
     *
     * @param activity    来源活动
     * @param requestCode 请求标识
     */
    public static void actionStartForResult(Context activity, String uniqueFlowNo, int requestCode) {
        // The caller must be an Activity, since the context is cast to start this screen for a
        // result; the flow number travels in the "uniqueFlowNo" extra read by readUniqueFlowNo.
        Intent intent = new Intent(activity, TableBillKCActivity.class);
        intent.putExtra("uniqueFlowNo", uniqueFlowNo);
        ((Activity) activity).startActivityForResult(intent, requestCode);
    }

    /**
     * 返回
     */
    private void finishWithCancel() {
        // An empty intent is set as data, so the caller receives RESULT_CANCELED with a non-null
        // intent.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * 释放各种对象
     */
    private void releasePresenter() {
        // Guarded so release is skipped when no presenter was created.
        if (presenter != null)
            presenter.onDestroy();
    }

    /**
     * 打开整单折扣对话框
     */
    private void openDiscount() {
        // A login without a cashier object passes this check; only a cashier lacking bill-discount
        // rights is refused.
        if (application.getLoginUser().getCashier() != null && !application.getLoginUser().getCashier().hasBillDiscountAuth()) {
            showToastOrMsgBox(R.string.no_auth_discount);
            return;
        }
        // With no loaded payment summary nothing happens, which matches the discount button
        // staying disabled until onPaymentInfoLoaded.
        if (paymentInfo != null) {
            // The sub-amount text is parsed with 0D as the fallback; request code 11 routes the
            // result to the discount branch of onActivityResult.
            BillDiscountActivity.actionStartForResult(this,
                    StringUtils.parseToDouble(paymentInfo.getSubAmt(), 0D),
                    totalAmount,
                    11);
        }
    }

    /**
     * 应用折扣
     *
     * @param discType    折扣类型
     * @param discValue   折扣值
     * @param onlyAuthUid 折扣授权ID
     */
    private void applyDiscount(String discType, String discValue, String onlyAuthUid) {
        // The indicator is hidden again in giveDiscountOnTableBillCallback, on both success and
        // failure.
        showLoading();
        // This goes through the table presenter, not the bill presenter, so the reply arrives in
        // giveDiscountOnTableBillCallback.
        tablePresenter.giveDiscountOnTableBill(
                backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                getAppConfig().isKuaiCanMode(),
                application.getTableManager().getCurrTableNo(),
                discType,
                discValue,
                onlyAuthUid,
                uniqueFlowNo);
    }

    @Override
    public void getBillListCallback(boolean isCoupon, boolean transportError, boolean hasBill, String msg, String account, String password, String tableNo, String uniqueFlowNo, List<BillItem> billList, String totalQty, String totalAmountText, String pangDingFoods, double totalAmount) {
        // The view update is posted with runOnUiThread; only some of the callback's values are
        // used.
        runOnUiThread(() -> onBillListLoaded(transportError, msg, hasBill, billList, totalAmount, pangDingFoods, totalQty));
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {
        // Same UI-thread hop as the bill list; the forMember flag is not used here.
        runOnUiThread(() -> onPaymentInfoLoaded(transportError, msg, hasPayInfo, billPaymentInfo));
    }

    @Override
    public void getTableBillListPrintContentCallback(boolean success, String message, ApiResult apiResult, String content) {
        hideLoading();
        // The server message is appended in parentheses after the localized prefix, e.g.
        // "prefix(timeout)".
        if (!success) {
            showToastOrMsgBox(
                    String.format(Locale.CHINA, "%s(%s)", getString(R.string.print_get_content_failed), message)
            );
            return;
        }
        // With a local printer the fetched text is printed on the device with the configured
        // trailing blank lines; with a network printer only a notice is shown.
        if (getAppConfig().useLocalPrinter()) {
            final int tailBlankLines = getAppConfig().PrtTailBlankLines;
            runOnUiThread(() -> printLocalContent(content, tailBlankLines));
        } else if (getAppConfig().useNetPrinter()) {
            showToastOrMsgBox(R.string.print_send_netprinter);
        }
    }

    @Override
    public void giveDiscountOnTableBillCallback(boolean success, String message, ApiResult apiResult) {
        hideLoading();
        if (!success) {
            showToastOrMsgBox(
                    String.format(Locale.CHINA, "%s(%s)", getString(R.string.discount_submit_failed), message)
            );
            return;
        }
        // After a discount only the payment summary is reloaded; the item list and spinner are
        // left as they are.
        runOnUiThread(() -> reloadPaymentInfo());
    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {

    }

    /**
     * 账单列表已加载
     *
     * @param error   出错标识
     * @param message 消息
     * @param data    数据
     */
    private void onBillListLoaded(boolean error, String message, boolean data, List billList, double billAmount, String pangDingFoods, String totalQty) {
        // Stopped first so the spinner ends on every outcome, including errors and empty bills.
        refreshLayout.setRefreshing(false);
        // A transport error and a bill-less reply both show the message and keep the previous list
        // and totals on screen.
        if (error) {
            showToastOrMsgBox(message);
            return;
        }
        if (!data) {
            showToastOrMsgBox(message);
            return;
        }
        // The field and the adapter get the same list, so the pay context later receives what is
        // displayed.
        this.billList = billList;
        totalAmount = billAmount;
        this.pangDingFoods = pangDingFoods;
        totalQtyText.setText(totalQty);
        billAdapter.updateDataSource(this.billList);
        billAdapter.notifyDataSetChanged();

        // Chains the second request; the summary is fetched only after a list load that has data.
        loadPaymentInfo();
    }

    /**
     * 账单支付信息已加载
     *
     * @param error         出错标识
     * @param message       消息
     * @param data          数据有效
     * @param paymentInfo   支付信息
     */
    private void onPaymentInfoLoaded(boolean error, String message, boolean data, BillPaymentInfo paymentInfo) {
        if (error) {
            showToastOrMsgBox(message);
            // A transport error blanks the amount due with a placeholder string and leaves the
            // buttons as they were.
            totalPayText.setText(R.string.nan);
            return;
        }
        // A reply without data, or with a null object, keeps the previous paymentInfo.
        if (!data || paymentInfo == null) {
            // The flag is raised only when the list view shows no rows, so a confirmed message box
            // closes the screen only for an empty bill.
            if (billListView.getCount() == 0) {
                needReloadOnResult = true;
            }
            // The last argument matches request code 10, which onActivityResult handles.
            showMessageBox(message, true, true, 5, 10);
            return;
        }

        this.paymentInfo = paymentInfo;

        // The discount and small-amount rows show only when the summary reports them; otherwise
        // they are set to GONE so they take no space.
        if (paymentInfo.hasDiscount())
            discountArea.setVisibility(View.VISIBLE);
        else
            discountArea.setVisibility(View.GONE);

        if (paymentInfo.hasSmallAmt())
            smallAmtArea.setVisibility(View.VISIBLE);
        else
            smallAmtArea.setVisibility(View.GONE);

        // Amounts are shown as the text the server supplied, with no local formatting.
        subTotalText.setText(paymentInfo.getSubAmt());
        totalDiscountText.setText(paymentInfo.getDiscAmt());
        smallAmtText.setText(paymentInfo.getSmallAmt());
        totalPayText.setText(paymentInfo.getShouldAmt());

        // These three buttons start disabled in onCreate and are enabled only here, after a
        // summary with data has loaded.
        payButton.setEnabled(true);
        payStepButton.setEnabled(true);
        discountButton.setEnabled(true);
    }

    /**
     * 本地打印内容
     *
     * @param content 内容
     */
    private void printLocalContent(String content, int tailBlankLines) {
        printText(this, content, 0, tailBlankLines);
    }

    /**
     * 重新加载支付信息
     */
    private void reloadPaymentInfo() {
        loadPaymentInfo();
    }

    /**
     * 关闭活动并返回取消结果
     */
    static void cancelAndFinish(TableBillKCActivity activity) {
        activity.finishWithCancel();
    }

    // 载入账单列表
    static void requestBillList(TableBillKCActivity activity) {
        activity.loadBillList();
    }

    /**
     * 读取单据标识
     */
    private void readUniqueFlowNo() {
        // Null when the launcher set no extra; that null is then passed in every request.
        uniqueFlowNo = getIntent().getStringExtra("uniqueFlowNo");
    }

    /**
     * 确保对象存在
     */
    private void ensurePresenter() {
        // Created once; later calls keep the existing presenter.
        if (presenter == null) {
            presenter = new BillRequester(this, this, getAppConfig());
        }
    }

    @Override
    protected boolean isBackAllowed() {
        // Back closes with RESULT_CANCELED, the same result as the close button, and then returns
        // false.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the discount screen started by openDiscount.
        if (requestCode == 10) {
            // 账单为空时，消息框确认后关闭本对话框
            if (resultCode == RESULT_OK && needReloadOnResult) {
                // The close runs 500 ms later on the main looper, and only when needReloadOnResult
                // was raised for an empty bill.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelAndFinish(TableBillKCActivity.this);
                    }
                }, 500);
            }
        } else if (requestCode == 11) {
            // 应用折扣
            if (resultCode == RESULT_OK) {
                // The three values read from the discount screen's result are sent on as they are.
                applyDiscount(
                        BillDiscountActivity.getDiscType(data),
                        BillDiscountActivity.getDiscValue(data),
                        BillDiscountActivity.getDiscountAuthId(data)
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_bill_kc);

        // 窗口，屏幕的90%x80%
        setDialogSize(findViewById(R.id.containerParent), 0.9F, 0.8F, true);

        // 读取参数
        readUniqueFlowNo();

        // 初始化
        initTablePresenter();
        // Starts empty, so openCashier has a non-null list even before any load finishes.
        billList = new ArrayList();
        payButton = findViewById(R.id.btnPay);
        payStepButton = findViewById(R.id.btnPayStep);
        discountButton = findViewById(R.id.btnDiscount);
        billListView = findViewById(R.id.listBill);
        totalPayText = findViewById(R.id.tvTotalPay);
        totalQtyText = findViewById(R.id.tvTotalQty);
        subTotalText = findViewById(R.id.tvSubTotal);
        totalDiscountText = findViewById(R.id.tvTotalDiscount);
        smallAmtText = findViewById(R.id.tvSmall);
        discountArea = findViewById(R.id.areaTotalDiscount);
        smallAmtArea = findViewById(R.id.areaSmall);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.bill));

        // Must run before the refresh listener and the start-up load, because both use presenter.
        ensurePresenter();

        // A pull-to-refresh calls loadBillList directly, since the gesture has already turned the
        // spinner on.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TableBillKCActivity.requestBillList(TableBillKCActivity.this);
            }
        });

        billAdapter = new BillItemAdapter(this);
        billListView.setAdapter(billAdapter);

        // 按钮事件
        findViewById(R.id.btnClose).setOnClickListener(view -> finishWithCancel());
        payButton.setOnClickListener(view -> openCashier(false));
        // Pay, step-pay and discount stay disabled until a payment summary loads.
        payButton.setEnabled(false);
        payStepButton.setOnClickListener(view -> openCashier(true));
        payStepButton.setEnabled(false);
        discountButton.setOnClickListener(view -> openDiscount());
        discountButton.setEnabled(false);
        // Printing does not wait for a loaded bill; it asks the server for print content for the
        // current table.
        findViewById(R.id.btnPrint).setOnClickListener(view -> printBill());

        // 隐藏软键盘
        hideKeyboard();

        // 查找账单
        refreshLayout.post(() -> refreshOnStart());
    }

    /**
     * 打开收银台
     */
    private void openCashier(boolean isStepPay) {
        // As with discounts, a missing cashier object passes; only a cashier without pay rights is
        // refused.
        if (application.getLoginUser().getCashier() != null && !application.getLoginUser().getCashier().hasPayBillAuth()) {
            showToastOrMsgBox(R.string.no_auth_pay);
            return;
        }
        // The summary, bill list, step-pay flag, pangDingFoods value and flow number are stored on
        // the order pay context of PayFlowManager's default manager before the cashier screen
        // starts.
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().setPaymentInfo(paymentInfo);
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().BillList = billList;
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay = isStepPay;
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PangDingFoods = pangDingFoods;
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UniquePayFlowNo = uniqueFlowNo;
        // Request code 0 has no branch in this class's onActivityResult, so the cashier's result
        // does not refresh this screen here.
        CashierDeskActivity.actionStartForResult(this, 0);
    }

    /**
     * 打印账单
     */
    private void printBill() {
        // Local printing asks for content with an empty printer name and true; network printing
        // passes the configured printer name and false.
        if (getAppConfig().useLocalPrinter()) {
            showDftLoading(R.string.print_get_content);
            tablePresenter.getTableBillListPrintContent(backEnabled,
                    getAppConfig().DogNo,
                    getAppConfig().DogPwd,
                    getFWYZLApplication().getLoginUser().getAccount(),
                    getFWYZLApplication().getLoginUser().getPassword(),
                    getAppConfig().isKuaiCanMode(),
                    application.getTableManager().getCurrTableNo(),
                    StringUtils.emptyString(),
                    true,
                    uniqueFlowNo);
        } else if (getAppConfig().useNetPrinter()) {
            showDftLoading(R.string.print_get_content);
            tablePresenter.getTableBillListPrintContent(backEnabled,
                    getAppConfig().DogNo,
                    getAppConfig().DogPwd,
                    getFWYZLApplication().getLoginUser().getAccount(),
                    getFWYZLApplication().getLoginUser().getPassword(),
                    getAppConfig().isKuaiCanMode(),
                    application.getTableManager().getCurrTableNo(),
                    getAppConfig().NetPrinterName,
                    false,
                    uniqueFlowNo);
        } else {
            // With neither printer type configured, no request is sent and only a notice is shown.
            showToastOrMsgBox(R.string.setting_not_use_printer2);
        }
    }

    /**
     * 启动后开始获取账单信息
     */
    private void refreshOnStart() {
        // Uses the spinner-showing reload rather than calling loadBillList directly.
        reloadBillList();
    }

    @Override
    public void onDestroy() {
        // Both presenters are released after the base teardown.
        super.onDestroy();
        releasePresenter();
        releaseTablePresenter();
    }
}
