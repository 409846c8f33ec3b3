/*
 * Lets the user redeem Douyin coupons against the current bill, by camera scan or typed code, and
 * shows the coupons already consumed for this dogNo. A code or URL goes to the coupon presenter
 * for a lookup. Its callback stores prepareResponse and opens a numeric editor asking how many to
 * consume, and that answer returns through onActivityResult into submitConsume. Consuming needs
 * the store POI id from the client setting, so the setting is fetched on first need and cached in
 * clientSetting before consumeDyCoupon runs. Every change to the used list goes through
 * setUsedCoupons, which keeps the field, BillManager, the title total and the adapter in step.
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

import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.CaptureActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.PopNumbericEditorActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinSku;
import com.telvebex.fwyzl.model.DouyinTimeCardInfo;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import adapter.ConsumedCouponAdapter;

import t1.BillManager;

import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;

import cashier.ClientSettingPresenterImpl;

import couponcontract.CouponCallback;
import coupon.CouponPresenter;

import couponimpl.CouponPresenterImpl;

import util.JsonUtil;

import util.NumberFormatUtil;
import util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;

public class PayDyCouponActivity extends BaseActivity implements CouponCallback, ClientSettingCallback {

    /**
     * Request codes for results: 200 for the typed code, 1001 for the time card count and 1002 for
     * the certificate count all come back through onActivityResult. 1000 is matched against
     * CaptureEvent.requestCode instead, because scan results arrive over EventBus.
     */
    private static final int CAPTURE_DYCOUPON_INPUT_CODE_REQUEST_CODE = 200;
    private static final int CAPTURE_DYCOUPON_REQUEST_CODE = 1000;
    private static final int BUSINESS_TIMECARD_DYCOUPON_REQUEST_CODE = 1001;
    private static final int BUSINESS_MAICHONG_TASK_DYCOUPON_REQUEST_CODE = 1002;

    private TextView titleView;
    private ConsumedCouponAdapter<DouyinCouponItem> usedCouponAdapter;
    private CouponPresenter couponPresenter;
    private ClientSettingPresenter clientSettingPresenter;

    private String dogNo;

    /**
     * Holds the result of the latest coupon lookup. It is cleared before each new lookup, so
     * submitConsume rejects a count answer that belongs to an earlier lookup.
     */
    private DouyinPrepareResponse prepareResponse;
    private MenuClientSetting clientSetting;
    /**
     * Raw list of consumed coupons, returned to the caller as JSON under "dycoupons".
     */
    private List usedCoupons;

    private String tableNo;
    private String flowNo;
    private int prtBillCount;

    /**
     * Must run after readIntentExtras, because dogNo is passed to initUsedCouponList. It must also
     * run before loadUsedCoupons, which reads from this presenter.
     */
    private void initCouponPresenter() {
        couponPresenter = new CouponPresenterImpl(this, this);
        couponPresenter.initUsedCouponList(dogNo);
    }

    private void releaseCouponPresenter() {
        if (couponPresenter != null) {
            couponPresenter.onDestroy();
        }
    }

    private void releaseClientSettingPresenter() {
        if (clientSettingPresenter != null) {
            clientSettingPresenter.onDestroy();
        }
    }

    private void initClientSettingPresenter() {
        if (clientSettingPresenter == null) {
            clientSettingPresenter = new ClientSettingPresenterImpl(this, this);
        }
    }

    /**
     * The loading indicator shown here is hidden in onClientSettingResult. paramObj travels with
     * the request, so the pending consume can resume from the callback.
     */
    private void fetchClientSetting(HashMap<String, Object> paramObj) {
        showLoading();
        clientSettingPresenter.getClientSetting(backEnabled, getAppConfig().DogNo, 0, paramObj);
    }

    private void returnUsedCoupons() {
        Intent intent = new Intent();
        intent.putExtra("dycoupons", JsonUtil.toJson(usedCoupons));
        setResult(RESULT_OK, intent);
    }

    /**
     * If BillManager reports the bill is paid enough, checkout continues in PayZeroActivity with
     * the table, flow number and bill count from the intent. Otherwise the consumed coupons are
     * set as this screen's result and the screen closes.
     */
    private void confirm() {
        if (BillManager.getDefaultManager().isPaidEnough()) {
            PayZeroActivity.actionStart(this, getString(R.string.pay_zero_submit_title), tableNo,
                    flowNo, prtBillCount, "SCA");
        } else {
            returnUsedCoupons();
            finish();
        }
    }

    private void onScanClick(View view){
        startScan();
    }

    private void onInputClick(View view) {
      openCodeInput();
    }

    private void onConfirmClick(View view) {
        confirm();
    }

    private void loadUsedCoupons() {
        setUsedCoupons(couponPresenter.getUsedCouponList(dogNo));
    }

    /**
     * With the debug mock on, the stored mock result skips the camera and is handled like a scan.
     * A value starting with http is looked up as a URL, and anything else as a code. Otherwise the
     * capture screen opens only after the camera permission check passes, and its result arrives
     * as a CaptureEvent.
     */
    private void startScan() {
        // for debugging
        if (DebugConfig.MockScanDyCoupon) {
            if (DebugConfig.MockScanDyCouponResult.startsWith("http")) {
                getCouponInfoByUrl(DebugConfig.MockScanDyCouponResult);
            } else {
                getCouponInfoByCode(DebugConfig.MockScanDyCouponResult);
            }
            return;
        }

        checkPermissionByXX(Manifest.permission.CAMERA, new Action() {
            @Override
            public void doAction() {
                String title = getString(R.string.dy_coupon_scan_title);
                CaptureActivity.actionStart(PayDyCouponActivity.this, title, CAPTURE_DYCOUPON_REQUEST_CODE);
            }

        }, null);
    }

    /**
     * Each lookup passes an empty string for the other argument, so exactly one of code and url
     * carries a value. The answer comes back in getDyCouponInfoCallback.
     */
    private void getCouponInfoByCode(String code) {
        if (couponPresenter == null) return;
        prepareResponse = null;
        couponPresenter.getDyCouponInfo(dogNo, code, StringUtils.emptyString());
    }

    private void getCouponInfoByUrl(String url) {
        if (couponPresenter == null) return;
        prepareResponse = null;
        couponPresenter.getDyCouponInfo(dogNo, StringUtils.emptyString(), url);
    }

    /**
     * Only the first certificate's sku sets the title and value text. A time card lets the user
     * consume from 1 up to its remaining uses: for example, times_count 10 and times_used 3 allow
     * up to 7. verify_token goes along as extra info, so the answer can be matched in
     * submitConsume.
     */
    private void showCouponChoice(DouyinPrepareResponse prepareResponse) {
        DouyinSku sku = prepareResponse.data.certificates.get(0).sku;
        String dlgTitle = getString(R.string.dy_coupon_title);
        String tip;
        String lblAmt;
        if (prepareResponse.data.certificates.get(0).time_card != null) {
            DouyinTimeCardInfo timeCardInfo = prepareResponse.data.certificates.get(0).time_card;
            tip = String.format(getString(R.string.coupon_time_tip), sku.title, "" + (timeCardInfo.times_count - timeCardInfo.times_used));
            lblAmt = "  " + String.format(getString(R.string.coupon_value), "  " + NumberFormatUtil.getShortString(StringUtils.parseToDouble(StringUtils.convertFenToYuan(sku.market_price), 0.0)));
            String lblCount = getString(R.string.consume_cp);

            // The answer returns under request code 1001. The method then stops, so a time card
            // never reaches the certificate-count dialog below.
            PopNumbericEditorActivity.actionStartForResult(this, dlgTitle, tip, lblAmt, lblCount, 1.0, timeCardInfo.times_count - timeCardInfo.times_used, 1.0,
                    BUSINESS_TIMECARD_DYCOUPON_REQUEST_CODE, prepareResponse.data.verify_token);
            return;
        }

        if (sku.groupon_type == 1 && !StringUtils.isNullOrTrimEmpty(sku.third_sku_id)) {
            BillManager.getDefaultManager().foodExistInBillList(sku.third_sku_id);
        }

        String lblCount = getString(R.string.consume_cp);
        // For other coupons, both the tip and the upper bound use the certificate count, so three
        // certificates allow consuming 1 to 3. The answer returns under request code 1002.
        tip = String.format(getString(R.string.coupon_tip), sku.title, "" + prepareResponse.data.certificates.size());
        lblAmt = "  " + String.format(getString(R.string.coupon_value), "  " + NumberFormatUtil.getShortString(StringUtils.parseToDouble(StringUtils.convertFenToYuan(sku.market_price), 0.0)));
        PopNumbericEditorActivity.actionStartForResult(this, dlgTitle, tip, lblAmt, lblCount, 1.0, prepareResponse.data.certificates.size(), 1.0,
                BUSINESS_MAICHONG_TASK_DYCOUPON_REQUEST_CODE, prepareResponse.data.verify_token);
    }

    private void openCodeInput() {
        String title = getString(R.string.coupon_input_consume);
        String defValue = StringUtils.emptyString();
        String hint = StringUtils.emptyString();

        // The editor is asked for an "int" value, and the entered text returns under request code
        // 200.
        PopEditorActivity.actionStartForResult(this, title, defValue, hint, null, "int", CAPTURE_DYCOUPON_INPUT_CODE_REQUEST_CODE);
    }

    /**
     * The answer is ignored unless a lookup is still held and its verify_token equals the token
     * carried back by the dialog. useCount must parse to at least 1, and a parse failure yields
     * -1, which is rejected.
     */
    private void submitConsume(String verifyToken, String useCount, boolean isTimeCard) {
        if (couponPresenter == null) return;
        if (prepareResponse == null) return;

        if (!prepareResponse.data.verify_token.equals(verifyToken)) return;
        int count = StringUtils.parseToInt(useCount, -1);

        if (count < 1) return;

        List<String> codes = new ArrayList<>(count);
        // A time card repeats the first certificate's encrypted code once per use, so a count of 3
        // gives three copies of the same code. Otherwise the first count certificates each add
        // their own code, and a count above the list size simply takes them all.
        if (isTimeCard) {
            for (int i = 0; i < count; i++) {
                codes.add(prepareResponse.data.certificates.get(0).encrypted_code);
            }
        } else {
            for (int i = 0; i < prepareResponse.data.certificates.size(); i++) {
                if (i < count)
                    codes.add(prepareResponse.data.certificates.get(i).encrypted_code);
            }
        }

        // useCount is kept as the original string. The map goes either straight to consumeDyCoupon
        // or through the client-setting fetch, which hands the same map back in its callback.
        HashMap<String, Object> paramObj = new HashMap<>();
        paramObj.put("encryptedCodes", codes);
        paramObj.put("verifyToken", verifyToken);
        paramObj.put("useCount", useCount);

        if (clientSetting != null) {
            consumeDyCoupon(clientSetting, paramObj);
        } else {
            fetchClientSetting(paramObj);
        }
    }

    /**
     * Unpacks the map built in submitConsume and consumes with the store POI id from the client
     * setting. Any exception, such as a missing key, is shown in a message box instead of
     * propagating. The result arrives in consumeDyCouponCallback.
     */
    private void consumeDyCoupon(MenuClientSetting clientSetting, HashMap<String, Object> paramObj) {
        try {
            List<String> codes = (List<String>) paramObj.get("encryptedCodes");
            String verifyToken = paramObj.get("verifyToken").toString();
            String useCount = paramObj.get("useCount").toString();

            couponPresenter.consumeDyCoupon(dogNo, prepareResponse, codes
                    , null, useCount, verifyToken, clientSetting.getDyStorePoiId(), false, 0);

        } catch (Exception ex) {
            showMessageBox(ex.toString(), true);
        }
    }

    /**
     * The result comes back in cancelDyCouponCallback, which refreshes the list on success.
     */
    private void cancelUsedCoupon(String verifyToken, String encryptedCode) {
        if (couponPresenter == null) return;
        couponPresenter.cancelDyCoupon(dogNo, verifyToken, encryptedCode, false, 0);
    }

    /**
     * The coupon is removed from local storage only after the user confirms in the dialog. The
     * list the presenter returns then replaces the shown one.
     */
    private void confirmDeleteUsedCoupon(String verifyToken, String encryptedCode) {
        if (couponPresenter == null) return;

        showDialog(PayDyCouponActivity.this, getString(R.string.info)
                , getString(R.string.delete_coupon_from_local_storage_tip)
                , getString(com.sunmi.paylib.R.string.confirm)
                , getString(com.sunmi.paylib.R.string.cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        List<DouyinCouponItem> couponItemList = couponPresenter.deleteFromLocalStorage(dogNo, verifyToken, encryptedCode);

                        showLongOrShortToast(getString(R.string.delete_success));
                        setUsedCoupons(couponItemList);
                    }

                }, null);
    }

    /**
     * Both the cancel and the delete buttons pass the item's verifyId as the verify token and its
     * certificateId as the encrypted code.
     */
    private void initUsedCouponList2() {
        RecyclerView listConsumed = (RecyclerView) findViewById(R.id.listConsumed);
        listConsumed.setLayoutManager(new LinearLayoutManager(this));
        usedCouponAdapter = new ConsumedCouponAdapter<>(this, new ConsumedCouponAdapter.ConsumedCouponListener<DouyinCouponItem>() {

            @Override
            public void onItemCancelClicked(int position, DouyinCouponItem data) {
                cancelUsedCoupon(data.verifyId, data.certificateId);
            }

            @Override
            public void onItemDeleteClicked(int position, DouyinCouponItem data) {
                confirmDeleteUsedCoupon(data.verifyId, data.certificateId);
            }
        });
        listConsumed.setAdapter(usedCouponAdapter);
    }

    /**
     * Besides the field, the list is also stored in BillManager, and the title shows the
     * presenter's total for dogNo. This needs titleView and usedCouponAdapter, so it must not run
     * before onCreate has created them.
     */
    private void setUsedCoupons(List data) {
        this.usedCoupons = data;
        BillManager.getDefaultManager().setUsedDyCouponList(data);

        if (couponPresenter != null) {
            titleView.setText(String.format("%s: %s", getString(R.string.consumed_amt), couponPresenter.getUsedCouponListTotalAmt(dogNo)));
        }
        usedCouponAdapter.updateDatasource(data);
        usedCouponAdapter.notifyDataSetChanged();
    }

    /**
     * context must be an Activity, because of the cast used to start for result. readIntentExtras
     * reads the extras back under the same keys.
     */
    public static void actionStartForResult(Context context, String dogNo, String currTableNo, String flowNo, int billCount, int requestCode) {
        Intent intent = new Intent(context, PayDyCouponActivity.class);
        intent.putExtra("dogNo", dogNo);
        intent.putExtra("currTableNo", currTableNo);
        intent.putExtra("uniqueFlowNo", flowNo);
        intent.putExtra("prtBillCount", billCount);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The count dialogs (1001, 1002) return the verify token as extra info plus the chosen count.
     * The typed-code editor (200) feeds a code lookup. A cancelled dialog or an empty code does
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BUSINESS_TIMECARD_DYCOUPON_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String verifyToken = PopNumbericEditorActivity.getExtInfo(data);
                String numToUse = PopNumbericEditorActivity.getVal(data);
                // 这里判断是否找到了配置
                submitConsume(verifyToken, numToUse, true);
            }
            return;
        }

        if (requestCode == BUSINESS_MAICHONG_TASK_DYCOUPON_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String verifyToken = PopNumbericEditorActivity.getExtInfo(data);
                String numToUse = PopNumbericEditorActivity.getVal(data);
                // 这里判断是否找到了配置
                submitConsume(verifyToken, numToUse, false);
            }
            return;
        }

        if (requestCode == CAPTURE_DYCOUPON_INPUT_CODE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String code = PopEditorActivity.getVal(data);
                if (StringUtils.isNullOrTrimEmpty(code)) return;
                // With mock scanning on, a typed code also becomes the mock result, so later scans
                // replay it.
                if (DebugConfig.MockScanDyCoupon) {
                    DebugConfig.MockScanDyCouponResult = code;
                }
                getCouponInfoByCode(code);
            }
            return;
        }
    }

    /**
     * Order matters here. Extras are read first to get dogNo, and the adapter is built before the
     * coupon presenter so loadUsedCoupons can fill it. Scanning starts as soon as the screen
     * opens. The EventBus registration made here is undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_dy_coupon);
        EventBus.getDefault().register(this);

        readIntentExtras();

        titleView = findViewById(R.id.tvTitle);

        findViewById(R.id.tvScan).setOnClickListener(view -> {
            onScanClick(view);
        });

        findViewById(R.id.tvInputCode).setOnClickListener(view -> {
            onInputClick(view);
        });

        findViewById(R.id.tvConfirm).setOnClickListener(view -> {
            onConfirmClick(view);
        });

        TextView tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvTotalAmount.setText(String.format("%s%s"
                , getString(R.string.total_order_amount)
                , BillManager.getDefaultManager().getBillTotalAmountString()
        ));

        setupToolbar(getString(R.string.dy_coupon_title), false);

        initClientSettingPresenter();
        initUsedCouponList2();
        initCouponPresenter();
        loadUsedCoupons();
        startScan();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        dogNo = intent.getStringExtra("dogNo");

        tableNo = intent.getStringExtra("currTableNo");
        flowNo = intent.getStringExtra("uniqueFlowNo");
        // Defaults to 1 when the extra is missing.
        prtBillCount = intent.getIntExtra("prtBillCount", 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        releaseCouponPresenter();
        releaseClientSettingPresenter();
    }

    /**
     * The capture callback.
     */
    @Subscribe
    public void onEventMainThread(CaptureEvent event) {
        // The capture screen is closed from here, because its result arrives by EventBus rather
        // than as an activity result.
        if (event.captureActivity != null) {
            event.captureActivity.finish();
            event.captureActivity = null;
        }

        String code = event.result;
        // An empty result counts as an error only when the scan was not cancelled.
        if (StringUtils.isNullOrTrimEmpty(code)) {
            if (!event.cancelled) {
                showLongOrShortToast(getString(R.string.capture_empty_err));
            }
            return;
        }

        // Only scans started by startScan are handled. The same URL-or-code split applies as in
        // the mock path.
        if (CAPTURE_DYCOUPON_REQUEST_CODE == event.requestCode) {
            if (code.startsWith("http")) {
                getCouponInfoByUrl(code);
            } else {
                getCouponInfoByCode(code);
            }
        }
    }

    /**
     * The lookup is stored before the certificate check, so even an empty result replaces any
     * older lookup. The choice dialog is posted to the UI thread.
     */
    @Override
    public void getDyCouponInfoCallback(DouyinPrepareResponse responseObj, String dogNo, String code, String url, boolean success, String message) {
        if (!success) {
            showMessageBox(message, true);
            return;
        }

        this.prepareResponse = responseObj;

        if (responseObj.data.certificates.isEmpty()) {
            showLongOrShortToast(getString(R.string.coupon_empty));
            return;
        }

        runOnUiThread(() -> {
            showCouponChoice(responseObj);
        });
    }

    /**
     * On success, the used list from the presenter replaces the shown one, and the message adds
     * extInfo.
     */
    @Override
    public void consumeDyCouponCallback(DouyinVerifyResponse responseObj, String dogNo, List<String> certsId, String useCount, List<DouyinCouponItem> usedCoupons, List<DouyinCouponItem> consumedCoupons, String extInfo, boolean success, String message, boolean isCheckOut, int requestCode) {
        if (!success) {
            showMessageBox(message, true);
            return;
        }

        runOnUiThread(() -> {
            onConsumeSuccess(usedCoupons, message, extInfo);
        });
    }

    @Override
    public void batchCancelDyCouponCallback(String dogNo, List<String> verifyIds, List<String> certificateIds, List<DouyinCouponItem> couponItemList, boolean success, String message, boolean isCheckOut, int requestCode, Object extra) {

    }

    @Override
    public void cancelDyCouponCallback(String dogNo, String verifyId, String certificateId, List<DouyinCouponItem> couponItemList, boolean success, String message, boolean isCheckOut, int requestCode) {
        if (!success) {
            showMessageBox(message, true);
            return;
        }

        runOnUiThread(() -> {
            onCancelSuccess(couponItemList, message);
        });
    }

    private void onCancelSuccess(List couponItemList, String msg) {
        setUsedCoupons(couponItemList);
        showMessageBox(msg, true);
    }

    private void onConsumeSuccess(List couponItemList, String msg, String coupons) {
        setUsedCoupons(couponItemList);
        // The count shown is the size of the usedCoupons list from the callback, not of
        // consumedCoupons.
        showMessageBox(String.format(Locale.CHINA, "%s(%d%s) %s%s"
                , msg, couponItemList.size(), getString(R.string.zhang), getString(R.string.coupon_nos), coupons), true);
    }

    /**
     * Moves to the UI thread, then the received setting resumes the consume held in paramObj.
     */
    @Override
    public void getClientSettingCallback(boolean isSuccess, String message, boolean forCoupon, int tag, MenuClientSetting menuClientSetting, HashMap<String, Object> paramObj) {
        runOnUiThread(() -> {
            onClientSettingResult(isSuccess, message, menuClientSetting, paramObj);
        });
    }

    /**
     * On failure, clientSetting stays null, so the next consume fetches the setting again.
     */
    private void onClientSettingResult(boolean isSuccess, String err,MenuClientSetting menuClientSetting, HashMap<String, Object> paramObj) {
        hideLoading();
        if (!isSuccess) {
            hideLoading(String.format(Locale.CHINA, "%s(%s)", getString(R.string.get_menu_client_setting_failed), err));
            return;
        }

        this.clientSetting = menuClientSetting;
        consumeDyCoupon(clientSetting, paramObj);
    }
}
