/*
 * Lets staff redeem group-buy coupons against the current bill and hands the redeemed list back to
 * the caller. onCreate reads the extras, builds the views and presenter, shows the coupons already
 * stored for dogNo, and opens the scanner right away. A code comes in from the scanner event
 * (request 1000) or from manual entry (request 200) and goes to fetchCouponInfo. A successful
 * lookup stores couponPrepare and opens a numeric editor (request 1002), whose result drives
 * consumeCoupon. Every consume, cancel or local delete reply goes through refreshUsedCoupons,
 * which keeps the field, BillManager, the title and the list in step.
 */
package com.telvebex.fwyzl.activity.pay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.PopNumbericEditorActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.saas.R;

import couponcontract.DouyinCouponCallback;
import couponcontract.MeituanCouponService;

import java.util.List;
import java.util.Locale;

import util.NumberFormatUtil;
import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;

import adapter.ConsumedCouponAdapter;

import t1.BillManager;

import util.JsonUtil;

import couponpresenter.MeituanCouponPresenterImpl;

/**
 * 美团团购券
 */
public class PayMtCouponActivity extends BaseActivity implements DouyinCouponCallback {
    /**
     * Key passed to every presenter call, so the stored used-coupon list and each lookup, consume
     * and cancel are scoped by it.
     */
    private String dogNo;
    private String tableNo;
    private String flowNo;
    /**
     * Defaults to 1 when the caller left out the extra, and is only forwarded to the zero-pay
     * screen.
     */
    private int billCount;
    private TextView titleView;

    private ConsumedCouponAdapter<MeituanCouponItem> consumedAdapter;
    private MeituanCouponService presenter;
    /**
     * Cleared before each lookup and set only by a successful lookup with a nonzero count, so
     * consumeCoupon works from the latest good lookup.
     */
    private MeituanCouponPrepare couponPrepare;
    /**
     * Raw list last given to refreshUsedCoupons, serialized by returnUsedCoupons; it stays null
     * until loadUsedCoupons has run.
     */
    private List usedCoupons;

    /**
     * The context is cast to Activity, so a non-Activity caller throws ClassCastException; the
     * extra keys must match those read in readIntentExtras.
     */
    public static void actionStartForResult(Context context, String dogNo,
                                            String currTableNo,
                                            String flowNo,
                                            int billCount,
                                            int requestCode) {
        Intent intent = new Intent(context, PayMtCouponActivity.class);
        intent.putExtra("dogNo", dogNo);
        intent.putExtra("currTableNo", currTableNo);
        intent.putExtra("uniqueFlowNo", flowNo);
        intent.putExtra("prtBillCount", billCount);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    private void initPresenter() {
        // The activity is both the context and the callback, so every presenter reply arrives in
        // the three callback methods at the bottom of this class.
        presenter = new MeituanCouponPresenterImpl(this, this);
        // Must come before getUsedCouponList in loadUsedCoupons, which onCreate guarantees by
        // calling initPresenter first.
        presenter.initUsedCouponList(dogNo);
    }

    private void loadUsedCoupons() {
        if (presenter == null)
            return;

        refreshUsedCoupons(presenter.getUsedCouponList(dogNo));
    }

    private void setListener() {
        findViewById(R.id.tvScan).setOnClickListener(view -> onScanClick(view));
        findViewById(R.id.tvConfirm).setOnClickListener(view -> onConfirmClick(view));
        findViewById(R.id.tvInputCode).setOnClickListener(view -> onInputCodeClick(view));
    }

    private void onConfirmClick(View view) {
        confirm();
    }

    private void onInputCodeClick(View view) {
        openCodeInput();
    }

    private void openCodeInput() {
        // Request code 200 routes the typed code to the manual-entry branch of onActivityResult.
        PopEditorActivity.actionStartForResult(PayMtCouponActivity.this,
                getString(R.string.coupon_input_consume),
                StringUtils.emptyString(), StringUtils.emptyString(), null, "int", 200);
    }

    private void onScanClick(View view) {
        startScan();
    }

    private void initView() {
        titleView = findViewById(R.id.tvTitle);
        ((TextView) findViewById(R.id.tvTotalAmount)).setText(String.format("%s%s", getString(R.string.total_order_amount),
                BillManager.getDefaultManager().getBillTotalAmountString()));
        setupToolbar(getString(R.string.mt_coupon_title), false);

        // Creates consumedAdapter, which refreshUsedCoupons uses without a null check, so the list
        // must exist before any coupons are loaded.
        initConsumedList();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        dogNo = intent.getStringExtra("dogNo");
        tableNo = intent.getStringExtra("currTableNo");
        flowNo = intent.getStringExtra("uniqueFlowNo");
        billCount = intent.getIntExtra("prtBillCount", 1);
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mt_coupon);
        // Registered before startScan so the scanner's CaptureEvent can reach onEventMainThread.
        EventBus.getDefault().register(this);

        readIntentExtras();
        // Must run before loadUsedCoupons, because refreshUsedCoupons writes to titleView and
        // consumedAdapter.
        initView();
        setListener();
        initPresenter();
        loadUsedCoupons();

        // The scanner opens as soon as the screen is created, so staff can scan without tapping
        // first.
        startScan();
    }

    // 扫码
    @Subscribe
    public void onEventMainThread(CaptureEvent event) {
        // When event.captureActivity is set, it is finished and then nulled on the event.
        if (event.captureActivity != null) {
            event.captureActivity.finish();
            event.captureActivity = null;
        }

        String fs = event.result;
        if (StringUtils.isNullOrTrimEmpty(fs)) {
            // An empty code shows a toast unless event.cancelled is set.
            if (!event.cancelled)
                showLongOrShortToast(getString(R.string.capture_empty_err));
        } else {
            // Only results tagged with the scan request code 1000 trigger a lookup; events with
            // any other code are ignored here.
            if (1000 == event.requestCode) {
                fetchCouponInfo(fs);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops scan events from reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        releasePresenter();
    }

    @Override
    protected boolean isBackAllowed() {
        // Back navigation is blocked, so the screen is left through confirm, either by finishing
        // with a result or by opening the zero-pay screen.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // The ext info is the couponNo given as the last argument in showCouponInput, and
                // the value is the count the user entered.
                consumeCoupon(PopNumbericEditorActivity.getExtInfo(data), PopNumbericEditorActivity.getVal(data));
            }
        } else if (requestCode == 200 /*打开手动输入*/) {
            if (resultCode == RESULT_OK) {
                String val = PopEditorActivity.getVal(data);
                if (StringUtils.isNullOrTrimEmpty(val))
                    return;

                // In mock mode the typed code replaces the mock result, so the next startScan
                // looks up that same code again without the camera.
                if (DebugConfig.MockScanMtCoupon) {
                    DebugConfig.MockScanMtCouponResult = val;
                }
                fetchCouponInfo(val);
            }
        }
    }

    private void startScan() {
        // Mock mode skips the camera and permission check and looks up the stored mock code
        // straight away.
        if (DebugConfig.MockScanMtCoupon) {
            fetchCouponInfo(DebugConfig.MockScanMtCouponResult);
        } else {
            checkPermissionByXX(Manifest.permission.CAMERA, new Action() {
                @Override
                public void doAction() {
                    String title = getString(R.string.mt_coupon_scan_title);
                    // Request code 1000 is what onEventMainThread checks before it runs a lookup.
                    CaptureActivity.actionStart(PayMtCouponActivity.this, title, 1000);
                }
            }, null);
        }
    }

    private void fetchCouponInfo(String code) {
        if (presenter == null)
            return;

        // Reset first, so a failed or empty lookup cannot leave an earlier coupon's details for
        // consumeCoupon.
        couponPrepare = null;
        presenter.getMtCouponInfo(dogNo, code);
    }

    private void showCouponInput(MeituanCouponPrepare couponPrepareInfo, String couponNo) {
        if (!couponPrepareInfo.vourcher && !StringUtils.isNullOrTrimEmpty(couponPrepareInfo.thirdProductId)) {
            // Runs only for a non-voucher deal that has a product id, and its return value is not
            // used here.
            BillManager.getDefaultManager().foodExistInBillList(couponPrepareInfo.thirdProductId);
        }

        // minConsume is raised to at least 1 (0 becomes 1, 3 stays 3) and passed in two places
        // with count between them; request 1002 carries couponNo back as ext info.
        PopNumbericEditorActivity.actionStartForResult(PayMtCouponActivity.this,
                getString(R.string.mt_coupon_title),
                String.format(getString(R.string.coupon_tip), couponPrepareInfo.dealTitle, "" + couponPrepareInfo.count),
                "  " + String.format(getString(R.string.coupon_value), "  " + NumberFormatUtil.getShortString(couponPrepareInfo.dealValue)),
                getString(R.string.consume_cp),
                Math.max(couponPrepareInfo.minConsume, 1),
                couponPrepareInfo.count,
                Math.max(couponPrepareInfo.minConsume, 1),
                1002, couponNo);
    }

    private void confirm() {
        // When the bill is already covered, the zero-pay screen opens with code "SCA" and this
        // screen stays open. Otherwise the coupon list is returned and the screen finishes.
        if (BillManager.getDefaultManager().isPaidEnough()) {
            PayZeroActivity.actionStart(PayMtCouponActivity.this,
                    getString(R.string.pay_zero_submit_title),
                    tableNo,
                    flowNo,
                    billCount,
                    "SCA");
        } else {
            returnUsedCoupons();
            finish();
        }
    }

    private void returnUsedCoupons() {
        Intent intent = new Intent();
        // The caller reads the redeemed coupons as JSON under the "mtcoupons" key.
        intent.putExtra("mtcoupons", JsonUtil.toJson(usedCoupons));
        setResult(RESULT_OK, intent);
    }

    private void initConsumedList() {
        RecyclerView rvDishmemo = findViewById(R.id.listConsumed);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PayMtCouponActivity.this);
        rvDishmemo.setLayoutManager(layoutManager);
        // Cancel asks the presenter to cancel the coupon, while delete first asks for confirmation
        // and then removes it only from local storage.
        consumedAdapter = new ConsumedCouponAdapter<>(this, new ConsumedCouponAdapter.ConsumedCouponListener<MeituanCouponItem>() {
            @Override
            public void onItemCancelClicked(int pos, MeituanCouponItem item) {
                cancelCouponFromList(item.couponCode);
            }

            @Override
            public void onItemDeleteClicked(int pos, MeituanCouponItem item) {
                showDeleteLocalDialog(item.couponCode);
            }
        });
        rvDishmemo.setAdapter(consumedAdapter);
    }

    private void refreshUsedCoupons(List coupons) {
        this.usedCoupons = coupons;
        // BillManager gets the same list, so other pay screens see the coupons redeemed here.
        BillManager.getDefaultManager().setUsedMtCouponList(coupons);
        if (presenter != null) {
            // The title shows the presenter's total for dogNo, not a sum worked out from the list
            // passed in.
            titleView.setText(String.format("%s: %s", getString(R.string.consumed_amt), presenter.getUsedCouponListTotalAmt(dogNo)));
        }
        consumedAdapter.updateDatasource(coupons);
        consumedAdapter.notifyDataSetChanged();
    }

    private void showDeleteLocalDialog(final String couponCode) {
        if (presenter == null)
            return;

        showDialog(this, getString(R.string.info), getString(R.string.delete_coupon_from_local_storage_tip), getString(com.sunmi.paylib.R.string.confirm), getString(com.sunmi.paylib.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The presenter returns the list left after the delete, and that list
                        // replaces the shown one.
                        List<MeituanCouponItem> coupon = presenter.deleteFromLocalStorage(dogNo, couponCode);
                        showLongOrShortToast(getString(R.string.delete_success));
                        refreshUsedCoupons(coupon);
                    }
                }, null);
    }

    private void cancelCouponFromList(String couponCode) {
        cancelCoupon(couponCode);
    }

    private void showCancelResult(List<MeituanCouponItem> usedCoupons, String msg) {
        refreshUsedCoupons(usedCoupons);
        showMessageBox(msg, true);
    }

    private void showConsumeResult(List<MeituanCouponItem> usedCoupons, String couponNos, String extinfo) {
        refreshUsedCoupons(usedCoupons);
        // With couponNos "X1" and three items, the text reads "X1(3" plus the zhang string, then
        // ") ", the coupon_nos string and extinfo.
        String msg = String.format(Locale.CHINA, "%s(%d%s) %s%s", couponNos, usedCoupons.size(), getString(R.string.zhang), getString(R.string.coupon_nos), extinfo);
        showMessageBox(msg, true);
    }

    private void cancelCoupon(String code) {
        if (presenter == null)
            return;

        // The false, 0 and null arguments mark a non-manual cancel with no verify code or extra
        // parameters.
        presenter.cancelMtCoupon(dogNo, code, false, 0, null);
    }

    private void consumeCoupon(String couponNo, String count) {
        if (presenter == null)
            return;

        // Uses couponPrepare from the latest successful lookup together with the coupon number and
        // count from the numeric editor.
        presenter.consumeMtCoupon(dogNo, couponPrepare, couponNo, count, false, 0);
    }


    @Override
    public void cancelMtCouponCallback(String dogNo, String couponNo, List<MeituanCouponItem> usedCoupons, boolean success, String message, boolean isManual, int verifyListenerCode, Object paramsExt) {
        // The failure message is shown from the calling thread; only the success path is posted to
        // the UI thread.
        if (!success) {
            showMessageBox(message, true);
        } else {
            runOnUiThread(() -> showCancelResult(usedCoupons, message));
        }
    }

    @Override
    public void consumeMtCouponCallback(MeituanCouponConsume consume, String dogNo, String couponNo, String couponTitle, List<MeituanCouponItem> coupons, List<MeituanCouponItem> usedCoupons, String addition, boolean success, String message, boolean isManual, int verifyListenerCode) {
        if (!success) {
            showMessageBox(message, true);
        } else {
            // On success, the coupons list is shown and the message and addition text fill the
            // result text.
            runOnUiThread(() -> showConsumeResult(coupons, message, addition));
        }
    }

    @Override
    public void getMtCouponInfoCallback(MeituanCouponPrepare couponPrepareInfo, String codeScaned, String couponNo, boolean success, String message) {
        if (!success) {
            showMessageBox(message, true);
        } else if (couponPrepareInfo.count == 0) {
            showLongOrShortToast(getString(R.string.coupon_empty));
        } else {
            couponPrepare = couponPrepareInfo;
            runOnUiThread(() -> showCouponInput(couponPrepareInfo, couponNo));
        }
    }
}
