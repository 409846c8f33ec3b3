/*
 * Shows one table's bill as a dialog-sized screen and lets the user pay it in full or in steps,
 * apply a whole-bill discount, or print it. On start it loads the bill lines through the
 * presenter. Only when they arrive does it request the payment summary, and that summary enables
 * the pay, step-pay and discount buttons. Paying copies the loaded bill state into the shared pay
 * context of PayFlowManager before the cashier screen opens. Dialogs and child screens report back
 * through request codes 10 to 13, which onActivityResult turns into closing, discounting or ending
 * a step pay.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import order.PayFlowManager;
import l2.ActivityCallback;
import l2.BillPresenter;
import model.ApiResult;
import model.BillItem;
import bill.BillPaymentInfo;
import util.StringUtils;
import app.coupon.BillRequester;
import app.adapter.BillItemAdapter;

public class TableBillActivity extends BaseDialogTableManagerActivity implements ActivityCallback {
    public TableBillActivity() {

    }

    /**
     * The context is cast to Activity so the bill can report a result, so callers must pass an
     * Activity or the cast throws ClassCastException.
     */
    public static void actionStartForResult(Context context, String title, String uniqueFlowNo, int requestCode) {
        Intent intent = new Intent(context, TableBillActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("uniqueFlowNo", uniqueFlowNo);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * The permission check only runs when a cashier is attached to the login user; with no cashier
     * the payment goes straight ahead.
     */
    private void startCashier(boolean isStepPay) {
        if (application.getLoginUser().getCashier() != null && !application.getLoginUser().getCashier().hasPayBillAuth()) {
            showToastOrMsgBox(R.string.no_auth_pay);
        } else {
            // The cashier screen reads its data from the shared pay context, so every field must
            // be filled here before it is launched.
            PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().setPaymentInfo(paymentInfo);
            PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().BillList = billList;
            PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay = isStepPay;
            PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PangDingFoods = pendingFoods;
            CashierDeskActivity.actionStartForResult(this, 0);
        }
    }

    /**
     * Cases are checked in order: missing list, missing payment info, empty list, non-empty list.
     * For example, an empty list where needPay and isStepPay are both false sets finishOnReturn
     * and shows a box with 10 as its last argument, the code the first branch of onActivityResult
     * closes the screen on.
     */
    private void checkAndPay(boolean isStepPay) {
        if (billList == null) {
            showToastOrMsgBox(R.string.bill_list_empty_tip);
        } else if (paymentInfo == null) {
            showToastOrMsgBox(R.string.payment_info_empty_tip);
        } else if (billList.isEmpty()){
            if (paymentInfo.needPay()) {
                startCashier(isStepPay);
            } else if (paymentInfo.isStepPay()) {
                // The trailing 12 matches the onActivityResult branch that submits the end of the
                // step pay once the user confirms.
                showConfirm(getString(R.string.info),
                        getString(R.string.bill_end_step_pay_tip),
                        getString(com.sunmi.paylib.R.string.cancel),
                        getString(com.sunmi.paylib.R.string.confirm),
                        12);
            } else {
                // Set before the box is shown, so a confirmed close (code 10) leaves the bill
                // screen instead of staying on an empty bill.
                finishOnReturn = true;
                showMessageBox(getString(R.string.payment_zero_to_pay_tip), true, true, 5, 10);
            }
        } else {
            startCashier(isStepPay);
        }
    }

    /**
     * The two printer paths send the same request and differ only in the printer name and the
     * flag. The local path sends an empty name and true, and prints the returned text on the
     * device. The net path sends the configured printer name and false.
     */
    private void printBill() {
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
                    StringUtils.emptyString()
                    );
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
                    StringUtils.emptyString()
            );
        } else {
            showToastOrMsgBox(R.string.setting_not_use_printer2);
        }
    }

    /**
     * Turns the spinner on by hand for the first load; the swipe listener calls loadBillList
     * directly because the layout already shows its spinner there.
     */
    private void refreshBills() {
        refreshLayout.setRefreshing(true);
        loadBillList();
    }

    private void finishOk() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void loadBillList() {
        // Reset before the request so a failed load leaves 0.0 here instead of the previous
        // table's total, which the discount dialog would otherwise receive.
        billTotal = 0.0;
        presenter.getBillList(backEnabled,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                StringUtils.emptyString()
                );
    }

    private void loadPaymentInfo() {
        // Cleared on every reload so an earlier zero-pay or empty result does not close the screen
        // after a later, valid load.
        finishOnReturn = false;
        presenter.getBillPaymentInfo(backEnabled,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                StringUtils.emptyString()
                );
    }

    private void finishCancel() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    private void destroyPresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    /**
     * Like payment, the discount right is only checked when a cashier is attached, and nothing
     * opens until payment info has loaded.
     */
    private void openDiscountDialog() {
        if (application.getLoginUser().getCashier() != null && !application.getLoginUser().getCashier().hasBillDiscountAuth()) {
            showToastOrMsgBox(R.string.no_auth_discount);
        } else {
            if (paymentInfo != null) {
                // An unparsable subtotal becomes 0.0, so a value such as "abc" opens the dialog
                // with a zero base; the result comes back under request code 11.
                BillDiscountActivity.actionStartForResult(this, StringUtils.parseToDouble(paymentInfo.getSubAmt(), 0.0), billTotal, 11);
            }
        }
    }

    private void submitStepPay() {
        showLoading();
        presenter.finishBillStepPay(backEnabled,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo()
                );
    }

    /**
     * The three values come from the discount dialog's result intent; success reloads only the
     * payment info, since the discount changes the totals but not the bill lines.
     */
    private void giveDiscount(String disType, String disVal, String authId) {
        showLoading();
        tablePresenter.giveDiscountOnTableBill(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                getAppConfig().isKuaiCanMode(), application.getTableManager().getCurrTableNo(),
                disType,
                disVal,
                authId,
                StringUtils.emptyString()
        );
    }

    /**
     * Creates the presenter once; it is handed this activity both as context and as the callback
     * target for its results.
     */
    private void ensurePresenter() {
        if (presenter == null) {
            presenter = new BillRequester(this, this, getAppConfig());
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        uniqueFlowNo = intent.getStringExtra("uniqueFlowNo");
        title = intent.getStringExtra("title");
    }

    /**
     * Runs on the UI thread through getBillListCallback. The spinner is stopped before any early
     * return so it never stays on after an error.
     */
    private void onBillListLoaded(boolean transportError, String errorMsg, boolean hasBill, List<BillItem> billItems, double total, String pendingFoods, String totalQty) {
        refreshLayout.setRefreshing(false);
        if (transportError) {
            showToastOrMsgBox(errorMsg);
            return;
        }

        // Payment info is requested only after the bill lines are stored, because checkAndPay and
        // openDiscountDialog expect both to belong to the same load.
        if (hasBill) {
            billList = billItems;
            billTotal = total;
            this.pendingFoods = pendingFoods;
            totalQtyView.setText(totalQty);
            billAdapter.updateDataSource(billList);
            billAdapter.notifyDataSetChanged();
            loadPaymentInfo();
        } else {
            showToastOrMsgBox(errorMsg);
        }
    }

    /**
     * Runs on the UI thread through getBillPaymentInfoCallback. On a transport error the total
     * shows a placeholder and the buttons keep their current state.
     */
    private void onPaymentInfoLoaded(boolean transportError, String errorMsg, boolean hasPayInfo, BillPaymentInfo billPaymentInfo) {
        if (transportError) {
            showToastOrMsgBox(errorMsg);
            totalPayView.setText(R.string.nan);
            return;
        }

        // A true flag with a null object is treated like no payment info, so paymentInfo is never
        // replaced by null here.
        if (hasPayInfo && billPaymentInfo != null) {
            paymentInfo = billPaymentInfo;
            if (paymentInfo.hasDiscount()) {
                totalDiscountArea.setVisibility(View.VISIBLE);
            } else {
                totalDiscountArea.setVisibility(View.GONE);
            }

            if (paymentInfo.hasSmallAmt()) {
                smallAmtArea.setVisibility(View.VISIBLE);
            } else {
                smallAmtArea.setVisibility(View.GONE);
            }

            subTotalView.setText(paymentInfo.getSubAmt());
            totalDiscountView.setText(paymentInfo.getDiscAmt());
            smallAmtView.setText(paymentInfo.getSmallAmt());
            totalPayView.setText(paymentInfo.getShouldAmt());
            // The buttons start disabled in onCreate and are first enabled here, so they cannot
            // act before a summary exists.
            payButton.setEnabled(true);
            payStepButton.setEnabled(true);
            discountButton.setEnabled(true);
        } else {
            // With no bill lines shown, confirming the message box (code 10) closes the screen.
            if (billListView.getCount() == 0) {
                finishOnReturn = true;
            }
            showMessageBox(errorMsg, true, true, 5, 10);
        }
    }

    private void printText(String content, int printFooterBlans) {
        printText(this, content, 0, printFooterBlans);
    }

    private void reloadPaymentInfo() {
        loadPaymentInfo();
    }

    /**
     * Back always leaves with a cancelled result from here, and the false return tells the base
     * class not to handle back itself.
     */
    @Override
    protected boolean isBackAllowed() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
        return false;
    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {
        hideLoading();
        if (transportError) {
            showToastOrMsgBox(msg);
            return;
        }

        // Only a finished step pay shows a box with code 13, whose confirmation closes the screen
        // with RESULT_OK; an unfinished one just shows the message.
        if (stepPayFinished) {
            showMessageBox(msg, true, true, 5, 13);
        } else {
            showToastOrMsgBox(msg);
        }


    }

    @Override
    public void getBillListCallback(boolean isCoupon,
                                    boolean transportError,
                                    boolean hasBill,
                                    String msg,
                                    String account,
                                    String password,
                                    String tableNo,
                                    String uniqueFlowNo,
                                    List<BillItem> billList,
                                    String totalQty,
                                    String totalAmountText,
                                    String pangDingFoods,
                                    double totalAmount) {

        // Results are marshalled to the UI thread because the views are touched.
        runOnUiThread(() -> {
            // Of all the arguments only these reach the handler; totalAmount becomes billTotal and
            // pangDingFoods becomes pendingFoods.
            onBillListLoaded(transportError, msg, hasBill, billList, totalAmount, pangDingFoods, totalQty);
        });
    }


    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {
        runOnUiThread(() -> {
            onPaymentInfoLoaded(transportError, msg, hasPayInfo, billPaymentInfo);
        });
    }

    /**
     * Unlike the list callbacks, only the printing is posted to the UI thread here; the tail blank
     * line count is read from config before posting.
     */
    @Override
    public void getTableBillListPrintContentCallback(boolean isOk, String errorMsg, ApiResult result, String printContent) {
        hideLoading();
        if (isOk) {
            if (getAppConfig().useLocalPrinter()) {
                final int printFooterBlans = getAppConfig().PrtTailBlankLines;
                runOnUiThread(() -> {
                    printText(printContent, printFooterBlans);
                });
            } else if (getAppConfig().useNetPrinter()) {
                showToastOrMsgBox(R.string.print_send_netprinter);
            }
        } else {
            // The message is built as label followed by the error in brackets, e.g.
            // "label(timeout)".
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.print_get_content_failed), errorMsg));
        }
    }

    @Override
    public void giveDiscountOnTableBillCallback(boolean isOk, String errorMsg, ApiResult result) {
        hideLoading();
        if (isOk) {
            // Reloading payment info refreshes the subtotal, discount and payable totals after the
            // discount is applied.
            runOnUiThread(this::reloadPaymentInfo);
        } else {
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.discount_submit_failed), errorMsg));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Codes 10 and 13 close the screen 500 ms after the box is confirmed. Code 10 only does so
        // when finishOnReturn was set and closes as cancelled; code 13 closes as RESULT_OK.
        if(requestCode == 10)
        {
            if (resultCode == Activity.RESULT_OK && finishOnReturn) {
                // A Handler built with no arguments uses the looper of the current thread, here
                // the main thread running onActivityResult.
                Handler handle = new Handler();
                handle.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        finishCancelDelayed(TableBillActivity.this);
                    }
                }, 500L);
            }
        }
        else if(requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                Handler handle = new Handler();
                handle.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        finishOkDelayed(TableBillActivity.this);
                    }
                }, 500L);
            }
        }
        else if(requestCode == 11){
            if (resultCode == Activity.RESULT_OK) {
                // 给整单赠送
                String disType = BillDiscountActivity.getDiscType(intent);
                String disVal = BillDiscountActivity.getDiscValue(intent);
                String authId = BillDiscountActivity.getDiscountAuthId(intent);
                giveDiscount(disType, disVal, authId);
            }

        } else if (requestCode == 12) {
            // ending the step pay was confirmed
            if (resultCode == Activity.RESULT_OK) {
                submitStepPay();
            }
        }
    }

    /**
     * Read from the start intent but not used elsewhere in this class.
     */
    private String uniqueFlowNo;
    private BillPresenter presenter;
    private String title;
    private Button payButton;
    private Button payStepButton;
    private Button discountButton;
    private ListView billListView;
    private TextView totalPayView;
    private TextView totalQtyView;
    private TextView subTotalView;
    private TextView totalDiscountView;
    private TextView smallAmtView;
    private LinearLayout totalDiscountArea;
    private LinearLayout smallAmtArea;

    private SwipeRefreshLayout refreshLayout;
    private BillItemAdapter billAdapter;
    /**
     * Starts as an empty list in onCreate and is replaced by each successful bill load; it is null
     * only if onCreate has not run.
     */
    private List<BillItem> billList;
    /**
     * Stays null until the first summary loads; pay and discount both check it before acting.
     */
    private BillPaymentInfo paymentInfo;
    /**
     * Tells the code 10 branch of onActivityResult to close the screen after a message box; set by
     * an empty or zero-pay result and cleared by loadPaymentInfo.
     */
    private boolean finishOnReturn;
    /**
     * Passed unchanged to the pay context as PangDingFoods.
     */
    private String pendingFoods;
    /**
     * Total from the last bill load, given to the discount dialog next to the parsed subtotal.
     */
    private double billTotal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_bill);
        setDialogSize((ViewGroup)findViewById(R.id.containerParent), 0.9f, 0.8f, true);

        readIntentExtras();
        // The table presenter (printing, discounts) is set up here and released in onDestroy,
        // separate from the bill presenter created by ensurePresenter.
        initTablePresenter();
        billList = new ArrayList<>();

        payButton = (Button)findViewById(R.id.btnPay);
        payStepButton = (Button)findViewById(R.id.btnPayStep);
        discountButton = (Button)findViewById(R.id.btnDiscount);
        billListView = (ListView)findViewById(R.id.listBill);
        totalPayView = (TextView)findViewById(R.id.tvTotalPay);
        totalQtyView = (TextView)findViewById(R.id.tvTotalQty);
        subTotalView = (TextView)findViewById(R.id.tvSubTotal);
        totalDiscountView = (TextView)findViewById(R.id.tvTotalDiscount);
        smallAmtView = (TextView)findViewById(R.id.tvSmall);
        totalDiscountArea = (LinearLayout)findViewById(R.id.areaTotalDiscount);
        smallAmtArea = (LinearLayout)findViewById(R.id.areaSmall);
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        TextView titleView = findViewById(R.id.tvTitle);
        titleView.setText(title);

        ensurePresenter();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBillList();
            }
        });

        billAdapter = new BillItemAdapter(this);
        billListView.setAdapter(billAdapter);

        findViewById(R.id.btnClose).setOnClickListener((view) -> {
            onCloseClick(view);
        });

        payButton.setOnClickListener((view) -> {
            onPayClick(view);
        });
        payButton.setEnabled(false);

        payStepButton.setOnClickListener((view) -> {
            onPayStepClick(view);
        });
        payStepButton.setEnabled(false);

        discountButton.setOnClickListener((view) -> {
            onDiscountClick(view);
        });
        discountButton.setEnabled(false);

        findViewById(R.id.btnPrint).setOnClickListener((view) -> {
            onPrintClick(view);
        });

        // INVISIBLE rather than GONE keeps the button's space in the layout when step pay is
        // hidden.
        if (backEnabled) {
            payStepButton.setVisibility(View.VISIBLE);
        } else {
            payStepButton.setVisibility(View.INVISIBLE);
        }

        hideKeyboard();
        // Posted so the first load runs after the layout is attached, letting the refresh spinner
        // show.
        refreshLayout.post(() -> {
            onRefreshTriggered();
        });
    }

    private void onCloseClick(View view) {
        finishCancel();
    }

    private void onPayClick(View view) {
        checkAndPay(false);
    }

    private void onPayStepClick(View view) {
        // Step pay needs both the visible button and the SupportPayStep setting equal to 1; any
        // other value only shows a hint to change the setting.
        if (getAppConfig().SupportPayStep == 1) {
            checkAndPay(true);
        } else {
            showToastOrMsgBox(getString(R.string.go_to_setting_setup_tip));
        }
    }

    private void onDiscountClick(View view) {
        openDiscountDialog();
    }

    private void onPrintClick(View view) {
        printBill();
    }

    private void onRefreshTriggered() {
        refreshBills();
    }

    /**
     * Static helpers let the delayed anonymous Runnables call the private finish methods through
     * an explicit activity reference.
     */
    static void finishOkDelayed(TableBillActivity activity) {
        activity.finishOk();
    }

    static void reloadBillList(TableBillActivity activity) {
        activity.loadBillList();
    }

    static void finishCancelDelayed(TableBillActivity activity) {
        activity.finishCancel();
    }

    /**
     * Both presenters are released after the base teardown so their callbacks stop calling into
     * this finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyPresenter();
        releaseTablePresenter();
    }
}
