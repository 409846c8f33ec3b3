/*
 * Runs the screen where the pending order list is reviewed, edited and sent. It reads foods,
 * tastes, table number and guest count from the application's order manager and renders them.
 * Sending is handed to an OrderSender built over that manager. Most user choices open a child
 * activity with a numeric request code, and onActivityResult routes each code back to the step
 * that handles it. Removing coupon foods first cancels their coupons remotely, and the coupon
 * callbacks carry the results. In JiuLou quick confirm-and-pay mode, a successful send goes on to
 * fetch the bill list, then the payment info, then the cashier desk.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.core.domain.coupon.CouponItem;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.ConfirmBoxActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.TableChooseActivity;
import com.telvebex.fwyzl.activity.share.TasteAddActivity;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.FoodGiftData;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.SubmitOrderPackResult;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import callback.OrderCallbackListener;
import k2.OrderSender;

import l2.ActivityCallback;
import l2.BillPresenter;
import l2.DouyinCouponCallback;
import l2.DouyinCouponService;
import l2.MeituanCouponCallback;
import l2.MeituanCouponService;

import order.PayFlowManager;
import order.presenter.OrderPresenter;

import app.coupon.BillRequester;
import app.coupon.DouyinCouponHandler;
import app.coupon.MeituanCouponHandler;
import app.adapter.OrderListAdapter;

import tag.TagCallback;
import tag.TagConstraintHelper;

import model.BillItem;
import bill.BillPaymentInfo;

import me.next.tagview.TagCloudView;

import util.StringUtils;

public class OrderListActivity extends BaseActivity implements OrderCallbackListener, DouyinCouponCallback, MeituanCouponCallback, ActivityCallback {
    private TextView guaDanButton;
    private OrderSender orderSender;
    /**
     * Snapshot of the order manager's list grouped by category. Adapter positions and the string
     * indices returned by confirm boxes index into it, so it must be reloaded with
     * refreshOrderList(true) after any change in the manager.
     */
    private ArrayList<FoodInfo> foodInfoList;
    private ListView orderListView;
    private OrderListAdapter orderListAdapter;
    private TextView printStateView;
    private TextView totalPriceView;
    private TextView totalAmountView;

    private TextView tableNoView;
    private ImageView tableNoArrowView;
    private TextView tableNoTitleView;
    private TextView customCountView;
    private ImageView customCountArrowView;


    private TagCloudView remarkTagCloudView;
    private TagConstraintHelper tasteConstraintManager;

    /**
     * selectedTaste, tasteTagViews, tasteInfos and tasteQtyTagView are set by the adapter's
     * onTasteQtyChanged before the 219 editor opens. applyTasteQty reads them back when that
     * result returns.
     */
    private TasteInfo selectedTaste;
    private List<CusTagTextView> tasteTagViews;
    private List<TasteInfo> tasteInfos;
    private CusTagTextView tasteQtyTagView;

    /**
     * Both cancellers are created in onCreate. The cancel helpers return without doing anything
     * while the matching one is null.
     */
    private DouyinCouponService dyCouponCanceller;
    private MeituanCouponService mtCouponCanceller;
    /**
     * Stored from a successful send. afterSendOrder prints orderPackInfo locally when local
     * printing applies.
     */
    private MenuClientSetting menuClientSetting;
    private String orderPackInfo;

    /**
     * paymentInfo, billList and pangDingFoods are filled by the bill callbacks during quick pay
     * and handed to the pay context in openCashier. checkBeforePay stops while either of the first
     * two is null.
     */
    private BillPaymentInfo paymentInfo;
    private List<BillItem> billList;
    private String pangDingFoods;
    /**
     * Created lazily by ensureBillPresenter, which only fetchBillList calls. fetchBillPaymentInfo
     * therefore depends on the bill list having been requested first.
     */
    private BillPresenter billPresenter;

    /**
     * Casts the context to Activity, so callers must pass an Activity. The result returns to the
     * caller under requestCode.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, OrderListActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Each release helper checks for null because its object may never have been created; for
     * example billPresenter exists only after a quick-pay fetch.
     */
    private void releaseBillPresenter() {
        if (null != billPresenter) {
            billPresenter.onDestroy();
        }
    }

    private void releaseOrderSender() {
        if (null != orderSender) {
            orderSender.onDestroy();
        }
    }

    protected void releaseDyCouponCanceller() {
        if (null != dyCouponCanceller) {
            dyCouponCanceller.onDestroy();
        }
    }

    protected void releaseMtCouponCanceller() {
        if (null != mtCouponCanceller) {
            mtCouponCanceller.onDestroy();
        }
    }

    /**
     * Hides loading first because this is reached from a send callback. The editor answers under
     * code 18, and onActivityResult passes its val extra to setTableNoAndSend, which sends again
     * with that value.
     */
    private void showPaiHaoEditor() {
        hideLoading();
        PopEditorActivity.actionStartForResult(this,
                getString(R.string.set_paihao), StringUtils.emptyString(), StringUtils.emptyString(), null, "string", 18);
    }

    /**
     * Each handler receives this activity twice: as context and as the callback that gets the
     * cancel results.
     */
    protected void initDyCouponCanceller() {
        dyCouponCanceller = new DouyinCouponHandler(this, this);
    }

    protected void initMtCouponCanceller() {
        mtCouponCanceller = new MeituanCouponHandler(this, this);
    }

    private void initIntent() {
        getIntent();
    }

    /**
     * Lazy, so repeated calls keep the same sender. OrderPresenter reports back through
     * sendOrderCallback and sendOrderNeedPaiHao.
     */
    private void ensureOrderSender() {
        if (null == orderSender) {
            orderSender = new OrderPresenter(this, this, getAppConfig(), application.getOrderManager());
        }
    }


    /**
     * Both branches confirm under code 15, and an OK answer calls sendOrderNow. Only the wording
     * differs: it mentions payment when afterSendOrder will go on to fetch the bill.
     */
    private void confirmSendOrder() {
        if (getAppConfig().isJiuLouMode() && getAppConfig().JiuLouQuickConfirmAndPay) {
            showConfirm(R.string.send_order_list_and_pay_hint, 15);
        } else {
            showConfirm(R.string.send_order_list_hint, 15);
        }
    }

    /**
     * Passes an empty table argument. setTableNoAndSend is the path that sends with an explicit
     * one.
     */
    private void sendOrderNow() {
        showLoading();
        orderSender.sendOrder(backEnabled, application.getLoginUser().getAccount(), application.getLoginUser().getPassword(), StringUtils.emptyString());
    }

    /**
     * May be called off the main thread, so all view work is posted to it. On success the setting
     * and print pack are kept for afterSendOrder. When needSetPaiHao is set, the message box
     * answers under code 17, and that branch also ends in afterSendOrder.
     */
    @Override
    public void sendOrderCallback(boolean success, String message, boolean needSetPaiHao, MenuClientSetting menuClientSetting, String printOrderPack) {
        runOnUiThread(() -> {
            hideLoading();
            if (!success) {
                showLongOrShortToast(message);
                return;
            }
            this.menuClientSetting = menuClientSetting;
            orderPackInfo = printOrderPack;
            if (needSetPaiHao) {
                showMessageBox(message, false, false, 0, 17);
            } else {
                afterSendOrder();
            }
        });
    }


    @Override
    public void sendOrderNeedPaiHao() {
        runOnUiThread(() -> {
            showPaiHaoEditor();
        });
    }

    /**
     * KuaiCan mode hands over to the table bill screen with the order's unique flow number.
     * Otherwise the manager finishes the sent list and every panel is redrawn before the exit is
     * chosen. Quick pay fetches the bill. Printing a pack locally goes through code 216 to
     * afterPrint. Any other case returns home.
     */
    private void afterSendOrder() {
        if (getAppConfig().isKuaiCanMode()) {
            TableBillKCActivity.actionStartForResult(this, application.getOrderManager().getUniqueFlowNo(), 0);
        } else {
            application.getOrderManager().finishOrderList();
            refreshTasteTags();
            refreshTableNo();
            refreshOrderList(true);
            refreshPrintStateButton();
            showToastOrMsgBox(R.string.send_order_success);
            if (getAppConfig().isJiuLouMode() && getAppConfig().JiuLouQuickConfirmAndPay) {
                fetchBillList();
            } else {
                // All three must hold: local printer on, pack text not blank, and pack printing
                // not turned off.
                if (getAppConfig().useLocalPrinter() && !StringUtils.isNullOrTrimEmpty(orderPackInfo) && !getAppConfig().notPrintOrderPack()) {
                    printTextSame(OrderListActivity.this, orderPackInfo, getAppConfig().getPrtBillCount(), getAppConfig().PrtTailBlankLines, 216);
                } else {
                    FWYZLApplication.navToHomeOnRoot(this);
                }
            }
        }
    }

    // 每次只取消第一张券，其余的在回调中继续取消
    private void cancelMeituanCoupons(List<MeituanCouponItem> mtCouponList, FoodInfo foodInfo, int requestCode) {
        // The food is passed through, so cancelMtCouponCallback receives it back as obj and can
        // cast it to FoodInfo. The iterator test means an empty list sends no request.
        if (null == mtCouponCanceller) {
            return;
        }
        showLoading();
        Iterator<MeituanCouponItem> iterator = mtCouponList.iterator();
        if (iterator.hasNext()) {
            CouponItem item = iterator.next();
            mtCouponCanceller.cancelMtCoupon(getFWYZLApplication().getDatabase(), getAppConfig().DogNo,
                    item.orderPayUniqueFlowNo, item.couponCode, true, requestCode, foodInfo);
        }
    }

    /**
     * All coupons of the food go in one request. The verify, certificate and flow-number lists are
     * filled in the same item order, so index i in each refers to the same coupon. The request
     * carries the orderId of the last item; with an empty list it stays the empty string.
     */
    private void batchCancelDyCoupon(List<DouyinCouponItem> dyCouponList, FoodInfo foodInfo, int requestCode) {
        if (null == dyCouponCanceller) {
            return;
        }
        List<String> verifyIds = new ArrayList<>();
        List<String> certificateIds = new ArrayList<>();
        List<String> orderPayUniqueFlowNoList = new ArrayList<>();
        String orderId = StringUtils.emptyString();
        for (DouyinCouponItem it : dyCouponList) {
            verifyIds.add(it.verifyId);
            certificateIds.add(it.certificateId);
            orderPayUniqueFlowNoList.add(it.orderPayUniqueFlowNo);
            orderId = it.orderId;
        }
        showLoading();
        dyCouponCanceller.batchCancelDyCoupon(application.getDatabase(), getAppConfig().DogNo,
                orderPayUniqueFlowNoList, orderId, verifyIds, certificateIds, true, requestCode, foodInfo);
    }

    @Override
    public void cancelDyCouponCallback(String foodNo, boolean hasError, String err, boolean needShowTip, int requestCode) {
        // 这里不用
    }

    @Override
    public void getDyCouponInfoCallback(DouyinPrepareResponse data, String inputCode,
                                        String douyinOpenId, String type,
                                        boolean hasError, String err) {
        // 这里不用
    }


    /**
     * On failure, code 101 (single food) shows the error in a box and code 102 (whole-order reset)
     * shows a toast. Returning here also stops the 102 chain, because cancelCouponOrders is not
     * called again. On success err holds the message to show, and the rest runs on the main
     * thread.
     */
    @Override
    public void batchCancelDyCouponCallback(String foodNo, boolean success, String err, boolean needShowTip, int requestCode,
                                            Object obj) {
        hideLoading();
        if (!success) {
            if (requestCode == 101) {// 当前订单取消
                showMessageBox(err, true);
            } else if (requestCode == 102) {// 整单全部重置
                showLongOrShortToast(err);
            }
            return;
        }
        runOnUiThread(() -> onBatchCancelResult(requestCode, err, obj));
    }

    /**
     * obj is the FoodInfo handed to batchCancelDyCoupon. For 101 it is removed through
     * removeFoodFromOrder, which also re-checks gifts. For 102 it is deleted directly and
     * cancelCouponOrders runs again to pick the next coupon food, so the reset advances one food
     * per round trip.
     */
    private void onBatchCancelResult(int requestCode, String err, Object obj) {
        if (requestCode == 101) {// 当前订单取消
            showLongOrShortToast(err);
            FoodInfo foodInfo = (FoodInfo) obj;
            removeFoodFromOrder(foodInfo);
        } else if (requestCode == 102) {// 整单全部重置
            showLongOrShortToast(err);
            FoodInfo foodInfo = (FoodInfo) obj;
            application.getOrderManager().deleteOrderFromOrderListBySameSignature(foodInfo);
            cancelCouponOrders();
        }
    }

    @Override
    public void consumeDyCouponCallback(DouyinVerifyResponse data, String outerOrderNo, List<String> expireCertificateIds, String dogNo, List<DouyinCouponItem> couponCodeList, String tableno, boolean hasError, String err, boolean needShowTip, int requestCode) {
        // 这里不用
    }

    @Override
    public void getMtCouponInfoCallback(MeituanCouponPrepare data, String inputCode, String dogNo, boolean hasError, String err) {
        // 这里不用
    }

    @Override
    public void consumeMtCouponCallback(MeituanCouponConsume data, String outerOrderNo, String dogNo, String couponCode, List<MeituanCouponItem> couponCodeList, boolean hasError, String err, boolean needShowTip, int requestCode) {
        // 这里不用
    }

    /**
     * Same failure split as the batch callback: a box for 101, a toast for 102, and no further
     * cancels after a failure.
     */
    @Override
    public void cancelMtCouponCallback(String foodNo, String couponCode, boolean success, String err, boolean needShowTip, int requestCode, Object obj) {
        hideLoading();
        if (!success) {
            if (requestCode == 101) {// 当前订单取消
                showMessageBox(err, true);
            } else if (requestCode == 102) {// 整单全部重置
                showLongOrShortToast(err);
            }
            return;
        }
        runOnUiThread(() -> onMtCancelResult(requestCode, err, obj, couponCode));
    }

    /**
     * Each success removes one unit and that coupon code from the food. For 101 the list is
     * redrawn and the next coupon of the same food is sent; for 102 control returns to
     * cancelCouponOrders, which again takes the first coupon food left, possibly this same one.
     */
    private void onMtCancelResult(int requestCode, String err, Object obj, String couponCode) {
        if (requestCode == 101) {// 当前订单取消
            showLongOrShortToast(err);
            FoodInfo foodInfo = (FoodInfo) obj;
            reduceOrderQty(foodInfo, 1, couponCode);
            refreshOrderList(true);
            cancelMeituanCoupons(foodInfo.MtCouponList, foodInfo, requestCode);
        } else if (requestCode == 102) {// 整单全部重置
            showLongOrShortToast(err);
            FoodInfo foodInfo = (FoodInfo) obj;
            reduceOrderQty(foodInfo, 1, couponCode);
            cancelCouponOrders();
        }
    }

    /**
     * Uses the absolute value, so 1 and -1 both lower the quantity by one. For example, SaleQty 3
     * with saleQty 1 becomes 2. The coupon code is removed from MtCouponList before the quantity
     * changes.
     */
    private void reduceOrderQty(FoodInfo foodInfo, double saleQty, String couponCode) {
        foodInfo.removeMtCouponList(couponCode);
        application.getOrderManager().changeOrderSaleQty(foodInfo, foodInfo.SaleQty - Math.abs(saleQty));
    }

    /**
     * Reached from the 216 print result. hasError is true for any result other than OK. Outside
     * quick pay both outcomes go home, and a failure only adds a notice first.
     */
    private void afterPrint(boolean hasError) {
        if (getAppConfig().isJiuLouMode() && getAppConfig().JiuLouQuickConfirmAndPay) {
            fetchBillList();
        } else {
            if (!hasError) {
                FWYZLApplication.navToHomeOnRoot(this);
            } else {
                showToastOrMsgBox(R.string.print_failed);
                FWYZLApplication.navToHomeOnRoot(this);
            }
        }
    }

    /**
     * A locked table cannot be changed. Otherwise the chooser answers under code 12, and an OK
     * result stores its table number and redraws it.
     */
    private void openTableChoose() {
        if (application.getOrderManager().isLockTable()) {
            showToastOrMsgBox(R.string.bill_talbe_lock);
            return;
        }
        TableChooseActivity.actionStartForResult(this, 0, 12, true);
    }

    /**
     * Code 14. An OK result rebuilds the taste tags from the manager.
     */
    private void openTasteAddActivity() {
        TasteAddActivity.actionStartForResult(this,
                14, true, false);
    }

    /**
     * Clears every order, coupon ones included, and redraws all panels. cancelCouponOrders calls
     * it only once no coupon order is left.
     */
    private void clearOrderListAll() {
        application.getOrderManager().clearOrderList();
        refreshTasteTags();
        refreshTableNo();
        refreshOrderList(true);
        refreshPrintStateButton();
    }

    /**
     * The manager reports whether anything was removed, and the panels are redrawn only in that
     * case.
     */
    private void clearOrderListKeepCoupon() {
        boolean hasCancel = application.getOrderManager().clearOrderListWithoutCouponOrder();
        if (hasCancel) {
            refreshTasteTags();
            refreshTableNo();
            refreshOrderList(true);
            refreshPrintStateButton();
        }
    }

    /**
     * Non-coupon orders are cleared first, so only coupon foods remain to cancel remotely. One
     * cancel request with 102 is fired per call, for the first coupon food. Douyin wins when a
     * food holds both kinds. Only when no coupon order is left is the whole list cleared.
     */
    private void cancelCouponOrders() {
        clearOrderListKeepCoupon();
        ArrayList<FoodInfo> list = application.getOrderManager().getCouponOrderList();
        if (!list.isEmpty()) {
            // A coupon food whose two lists are both null or empty is skipped. If every remaining
            // coupon food is like that, no request is sent and the list is not cleared.
            for (FoodInfo foodInfo : list) {
                boolean hasDouyinCoupon = (null != foodInfo.DyCouponList && !foodInfo.DyCouponList.isEmpty());
                boolean hasMeituanCoupon = (null != foodInfo.MtCouponList && !foodInfo.MtCouponList.isEmpty());
                if (hasDouyinCoupon) {
                    batchCancelDyCoupon(foodInfo.DyCouponList, foodInfo, 102);
                    break;
                } else if (hasMeituanCoupon) {
                    cancelMeituanCoupons(foodInfo.MtCouponList, foodInfo, 102);
                    break;
                }
            }
        } else {
            clearOrderListAll();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initIntent();
        initToolbar(null);

        // Sender and cancellers exist before any listener can fire, and initOrderListView must run
        // before refreshOrderList and refreshPrintStateButton because it creates the adapter and
        // printStateView.
        ensureOrderSender();
        initDyCouponCanceller();
        initMtCouponCanceller();

        guaDanButton = findViewById(R.id.tvGuaDan);
        guaDanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guaDanFromButton();
            }
        });
        // Loaded before initOrderListView hands it to the adapter. The final
        // refreshOrderList(false) reuses it instead of loading again.
        foodInfoList = application.getOrderManager().getOrderListWithDetailsGroupByCat();
        initOrderListView();
        findViewById(R.id.tvClearOrderList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearOrder();
            }
        });
        TextView sendButton = findViewById(R.id.tvSendOrder);
        // Same condition as confirmSendOrder and afterSendOrder, so the button text matches what a
        // send will lead to.
        if (getAppConfig().isJiuLouMode() && getAppConfig().JiuLouQuickConfirmAndPay) {
            sendButton.setTextColor(getResources().getColor(R.color.white));
            sendButton.setBackground(getResources().getDrawable(R.drawable.bg_button_red_round));
            sendButton.setText(getString(R.string.send_order_list_and_pay));
        } else {
            sendButton.setTextColor(getResources().getColor(R.color.white));
            sendButton.setBackground(getResources().getDrawable(R.drawable.bg_button_blue_round));
            sendButton.setText(getString(R.string.send_order_list));
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSendOrder();
            }
        });

        refreshTableNo();
        refreshCustomCount();
        refreshTasteTags();
        refreshOrderList(false);
    }

    /**
     * Views are looked up and listeners attached only on the first call, detected by tableNoView
     * being null; later calls only update the text. KuaiCan mode hides the whole table area. The
     * not-set string is passed as the fallback text.
     */
    private void refreshTableNo() {
        if (null == tableNoView) {
            RelativeLayout tableNoArea = findViewById(R.id.areaTableNo);
            tableNoView = findViewById(R.id.tvTableNo);
            tableNoTitleView = findViewById(R.id.tvTableNoTitle);
            tableNoArrowView = findViewById(R.id.imgArrowTableNo);

            if (getAppConfig().isKuaiCanMode()) {
                tableNoTitleView.setText(getString(R.string.bill_desk_no3));
                tableNoArea.setVisibility(View.GONE);
            } else {
                tableNoArea.setVisibility(View.VISIBLE);
                tableNoTitleView.setText(getString(R.string.bill_desk_no));
                tableNoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTableChoose();
                    }
                });
                tableNoArrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTableChoose();
                    }
                });
            }
        }
        tableNoView.setText(StringUtils.notNullString(
                application.getTableManager().getCurrTableNoAndName(),
                getString(R.string.not_set)));
    }

    /**
     * Same first-call pattern as refreshTableNo. The count is shown as a plain integer.
     */
    private void refreshCustomCount() {
        if (null == customCountView) {
            customCountView = findViewById(R.id.tvCustomCount);
            customCountArrowView = findViewById(R.id.imgArrowCus);

            customCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCusCountEditor();
                }
            });
            customCountArrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCusCountEditor();
                }
            });
        }
        customCountView.setText(String.format(Locale.CHINA, "%d", application.getOrderManager().getCusCount()));
    }

    /**
     * Rebuilds the taste tag cloud on every call. Helper constraints and child views are cleared,
     * then one tag per manager taste plus a trailing add tag is set. With no tastes only the add
     * tag exists, and tapping it opens the taste picker. Otherwise each taste view is styled and
     * linked to its TasteInfo in the helper, so a tap goes through notifyChanged, which calls back
     * with the tapped view, its data and lists of views and data.
     */
    private void refreshTasteTags() {
        ArrayList<TasteInfo> tastes = application.getOrderManager().getTasteList();
        // Updates the total first. refreshTotalPriceText returns early until refreshOrderList has
        // found totalPriceView.
        refreshTotalPriceText();
        if (null == tasteConstraintManager) {
            remarkTagCloudView = findViewById(R.id.tcvRemark);
            tasteConstraintManager = new TagConstraintHelper();
        }
        tasteConstraintManager.clearAll();
        remarkTagCloudView.removeAllViews();
        if (null == tastes || tastes.isEmpty()) {
            List<String> dataList = new ArrayList<>();
            dataList.add("    +    ");
            remarkTagCloudView.setTags(dataList);

            remarkTagCloudView.setOnTagClickListener(new TagCloudView.OnTagClickListener() {
                @Override
                public void onTagClick(int position) {
                    CusTagTextView tagView = (CusTagTextView) remarkTagCloudView.getChildAt(position);
                    if (tagView.isAddMoreTag()) {
                        openTasteAddActivity();
                    }
                }
            });
            return;
        }
        List<String> dataList = new ArrayList<>();
        for (int i = 0; i < tastes.size(); i++) {
            dataList.add(tastes.get(i).nameWithPriceAndQty(this.getString(R.string.currency_symbol)));
        }
        dataList.add("    +    ");
        remarkTagCloudView.setTags(dataList);
        // Tags are set in taste order, so child view i belongs to taste i, and the add tag comes
        // after the last taste. index moves in step with that order.
        int index = 0;
        for (final TasteInfo taste : tastes) {
            CusTagTextView tagTextView = (CusTagTextView) remarkTagCloudView.getChildAt(index);
            if (!tagTextView.isAddMoreTag()) {
                tagTextView.setChoose(taste.IsSelected);
                tagTextView.setRequired(taste.IsRequired);
                tagTextView.setManual(taste.IsManual);
                tasteConstraintManager.addConstraintBetween(tagTextView, taste);
                index++;

                // The listener is replaced on each pass and the last one stays. It reads the view
                // from the tapped position and captures no loop variable, so the pass that set it
                // makes no difference.
                remarkTagCloudView.setOnTagClickListener(new TagCloudView.OnTagClickListener() {
                    @Override
                    public void onTagClick(int position) {
                        CusTagTextView tagview = (CusTagTextView) remarkTagCloudView.getChildAt(position);
                        if (tagview.isAddMoreTag()) {
                            openTasteAddActivity();
                        } else {
                            tasteConstraintManager.notifyChanged(0,
                                    tagview, new TagCallback.TagCallbackAdapter() {

                                        @Override
                                        public void callback(TagCallback callback, Object sender, Object data, int changeValueType,
                                                             List viewList, List dataList,
                                                             Object searchedView, Object searchedData) {
                                            callback(callback, (CusTagTextView) sender, (TasteInfo) data, changeValueType, viewList, dataList, (CusTagTextView) searchedView, (TasteInfo) searchedData);
                                        }

                                        public void callback(TagCallback callback, CusTagTextView tagTextViewIn, TasteInfo dataIn,
                                                             int changeValueType, List<CusTagTextView> viewList,
                                                             List<TasteInfo> dataList, CusTagTextView searchedView, TasteInfo searchedData) {
                                            // Tastes with a quantity open the qty editor under
                                            // code 220 instead of being toggled here.
                                            if (dataIn.QuantityEnable) {// 口味可设置数量
                                                onOrderTasteQtyChanged(tagTextViewIn, dataIn, viewList, dataList);
                                            } else {
                                                // View and data are toggled together. When a taste
                                                // that is not MultiCheck ends up selected, every
                                                // view and data item in the lists the helper passed
                                                // is cleared.
                                                tagTextViewIn.setChoose(!tagTextViewIn.isChoose());
                                                dataIn.setTasteChoosedAndQty(!dataIn.IsSelected);

                                                if (dataIn.IsSelected && !dataIn.MultiCheck) {
                                                    for (CusTagTextView v : viewList) {
                                                        v.setChoose(false);
                                                    }
                                                    for (TasteInfo d : dataList) {
                                                        d.setTasteChoosedAndQty(false);
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                });
            }
        }
    }

    /**
     * These hold the tag-cloud taste during the 220 editor round trip, and applyPendingTasteQty
     * reads them back. They are kept apart from selectedTaste and its fields, which serve taste
     * tags inside the order rows under code 219.
     */
    private TasteInfo pendingTaste;
    private List<CusTagTextView> pendingTagViews;
    private List<TasteInfo> pendingTastes;
    private CusTagTextView pendingTagView;

    /**
     * The editor gets the current quantity as text and a pre-fill that becomes 1 when the quantity
     * is 0. For example, SelectedQty 0 gives "0" and "1", and SelectedQty 3 gives "3" twice.
     */
    public void onOrderTasteQtyChanged(CusTagTextView tagTextView, TasteInfo tasteInfo, List<CusTagTextView> viewList, List<TasteInfo> dataList) {
        pendingTagView = tagTextView;
        pendingTaste = tasteInfo;
        pendingTagViews = viewList;
        pendingTastes = dataList;
        PopEditorActivity.actionStartForResult(this,
                String.format(Locale.getDefault(),
                        "%s-%s",
                        getString(R.string.taste_qty_set_hint),
                        tasteInfo.TasteName),
                String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty),
                (tasteInfo.SelectedQty == 0 ? "1" : String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty)),
                "100",
                "int",
                220);
    }

    /**
     * Does nothing when the editor was cancelled or the number is unchanged. Unparsable text falls
     * back to the old quantity and so also counts as unchanged. Because qty is an int, the <
     * 0.0001 test holds for 0 or below and deselects the taste: 3 to 0 clears it, 0 to 2 selects
     * it. The whole cloud is then rebuilt.
     */
    private void applyPendingTasteQty(boolean hasInput, String value) {
        if (hasInput) {
            int qty = StringUtils.parseToInt(value, pendingTaste.SelectedQty);
            if (pendingTaste.SelectedQty != qty) {
                pendingTaste.SelectedQty = qty;
                if (qty < 0.0001) {
                    pendingTaste.setTasteChoosedAndQty(false);
                } else {
                    pendingTaste.IsSelected = true;
                }
                pendingTagView.setChoose(pendingTaste.IsSelected);

                // A single-choice taste that ends up selected clears the lists, as in the tap
                // handler.
                if (pendingTaste.IsSelected && !pendingTaste.MultiCheck) {
                    for (CusTagTextView view : pendingTagViews) {
                        view.setChoose(false);
                    }
                    for (TasteInfo data : pendingTastes) {
                        data.setTasteChoosedAndQty(false);
                    }
                }
                refreshTasteTags();
            }
        }
    }

    /**
     * Follows the same rules as applyPendingTasteQty for a taste edited inside an order row.
     * Instead of rebuilding the tag cloud, it redraws the list rows and updates the total.
     */
    private void applyTasteQty(boolean hasInput, String value) {
        if (hasInput) {
            int qty = StringUtils.parseToInt(value, selectedTaste.SelectedQty);
            if (selectedTaste.SelectedQty != qty) {
                selectedTaste.SelectedQty = qty;
                if (qty < 0.0001) {
                    selectedTaste.setTasteChoosedAndQty(false);
                } else {
                    selectedTaste.IsSelected = true;
                }
                tasteQtyTagView.setChoose(selectedTaste.IsSelected);

                if (selectedTaste.IsSelected && !selectedTaste.MultiCheck) {
                    for (CusTagTextView view : tasteTagViews) {
                        view.setChoose(false);
                    }
                    for (TasteInfo data : tasteInfos) {
                        data.setTasteChoosedAndQty(false);
                    }
                }
                orderListAdapter.notifyDataSetChanged();
                refreshTotalPriceText();
            }
        }
    }

    /**
     * true reloads foodInfoList from the manager; false is used only from onCreate, which has just
     * loaded it. Views are found on the first call. The save button label, adapter data, total
     * price and the bill-list label with the total quantity are then updated.
     */
    private void refreshOrderList(boolean hasLoadFoodInfoList) {
        if (hasLoadFoodInfoList) {
            foodInfoList = application.getOrderManager().getOrderListWithDetailsGroupByCat();
        }
        if (null == totalPriceView) {
            totalPriceView = findViewById(R.id.tvTotalPrice);
            totalAmountView = findViewById(R.id.tvTotalAmount);
        }
        refreshSaveButton();
        orderListAdapter.updateDataSource(foodInfoList);
        orderListAdapter.notifyDataSetChanged();
        totalPriceView.setText(application.getOrderManager().computeOrderListTotalPriceDesc());
        totalAmountView.setText(String.format(Locale.CHINA,
                "%s(%s)", getString(R.string.bill_list),
                application.getOrderManager().getOrderListTotalQtyDesc()));
    }

    /**
     * Safe to call before the views exist: it returns until refreshOrderList has looked up
     * totalPriceView.
     */
    private void refreshTotalPriceText() {
        if (null == totalPriceView) {
            return;
        }
        totalPriceView.setText(application.getOrderManager().computeOrderListTotalPriceDesc());
    }

    /**
     * Shows whichever of the three states the manager reports, checked in this order. If none
     * holds, the button keeps its current text and background.
     */
    private void refreshPrintStateButton() {
        if (application.getOrderManager().isBuChu()) {
            printStateView.setText(getString(R.string.bu_chu));
            printStateView.setBackground(getResources().getDrawable(R.drawable.bg_button_buchu_round));
        } else if (application.getOrderManager().isDengJiao()) {
            printStateView.setText(getString(R.string.deng_jiao));
            printStateView.setBackground(getResources().getDrawable(R.drawable.bg_button_dengjiao_round));
        } else if (application.getOrderManager().isJiQi()) {
            printStateView.setText(getString(R.string.ji_qi));
            printStateView.setBackground(getResources().getDrawable(R.drawable.bg_button_jiqi_round));
        }
    }

    /**
     * The one button saves when the list has foods and fetches saved lists when it is empty.
     * guaDanFromButton branches on the same check.
     */
    private void refreshSaveButton() {
        if (application.getOrderManager().checkHasOrderFood()) {
            guaDanButton.setText(getString(R.string.save_order_list));
        } else {
            guaDanButton.setText(getString(R.string.get_saved_order_list));
        }
    }


    /**
     * With foods, the manager saves the order to the database and the panels are reloaded. With
     * none, the saved-list screen opens under code 16, and an OK result reloads the list, table,
     * count and tastes.
     */
    private void guaDanFromButton() {
        if (application.getOrderManager().checkHasOrderFood()) {
            application.getOrderManager().saveOrderForGuaDan(application.getDatabase());
            refreshTasteTags();
            refreshTableNo();
            refreshOrderList(true);
        } else {
            GuaDanActivity.actionStartForResult(this, 16);
        }
    }

    /**
     * Builds the list only once. The header row is added before the adapter is set, and
     * printStateView is bound here, so refreshPrintStateButton must not run before this.
     */
    private void initOrderListView() {
        if (null == orderListView) {
            orderListView = findViewById(R.id.orderList);
            LayoutInflater inflater = LayoutInflater.from(this);
            orderListView.addHeaderView(inflater.inflate(R.layout.header_order_list, orderListView, false));
            orderListAdapter = new OrderListAdapter(this, new OrderListAdapter.OrderListListener() {
                @Override
                public void onTasteChooseChanged() {
                    refreshTotalPriceText();
                }

                @Override
                public void onTasteQtyChanged(CusTagTextView tagTextView, TasteInfo tasteInfo,
                                              List<CusTagTextView> viewList,
                                              List<TasteInfo> dataList) {
                    // Stores the tapped row's taste context before the editor opens under 219;
                    // applyTasteQty reads it when the result returns.
                    tasteQtyTagView = tagTextView;
                    selectedTaste = tasteInfo;
                    tasteTagViews = viewList;
                    tasteInfos = dataList;
                    PopEditorActivity.actionStartForResult(OrderListActivity.this,
                            String.format(Locale.getDefault(),
                                    "%s-%s",
                                    getString(R.string.taste_qty_set_hint),
                                    tasteInfo.TasteName),
                            String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty),
                            (tasteInfo.SelectedQty == 0 ? "1" : String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty)),
                            "100",
                            "int",
                            219);
                }

                @Override
                public void onCatPrintStateChanged(int foodCatId) {
                    // hasChangeBuChu stays true when no cashier is logged in and otherwise follows
                    // the cashier's BuChu permission. The manager is given the cached list, and
                    // only a redraw follows, with no reload.
                    boolean hasChangeBuChu = true;
                    if (null != application.getLoginUser().getCashier()) {
                        hasChangeBuChu = application.getLoginUser().getCashier().hasSetBuChuAuth();
                    }
                    application.getOrderManager().switchOrdersPrintStateInCat(foodInfoList, foodCatId, hasChangeBuChu);
                    orderListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onDelete(int position) {
                    deleteOrderItem(position);
                }

                @Override
                public void onEdit(int position) {
                    editOrderItem(position);
                }
            });
            orderListAdapter.updateDataSource(foodInfoList);
            orderListView.setAdapter(orderListAdapter);

            printStateView = findViewById(R.id.tvPrintState);
            printStateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles the print state for the cached list under the current cashier, then
                    // updates the button and the rows.
                    application.getOrderManager().switchPrintState(application.getLoginUser().getCashier(), foodInfoList);
                    refreshPrintStateButton();
                    orderListAdapter.notifyDataSetChanged();
                }
            });
            refreshPrintStateButton();
        }
    }


    /**
     * Suit detail rows cannot be edited. Other rows open the detail screen with their position
     * under code 11, and any result from it reloads the list.
     */
    private void editOrderItem(int position) {
        FoodInfo foodInfo = foodInfoList.get(position);
        if (foodInfo.IsSuitDetail) {
            return;
        }
        OrderDetailActivity.actionStartForResult(this, position, 11);
    }

    /**
     * The row index comes back as text. Unparsable text becomes -1 and is ignored. This is used on
     * a RESULT_CANCELED answer to code 19: the food is removed locally and its coupons are not
     * cancelled remotely.
     */
    private void removeItemByIndex(String indexString) {
        String strIndex = indexString;
        int index = StringUtils.parseToInt(strIndex, -1);
        if (index < 0) {
            return;
        }
        FoodInfo sel = foodInfoList.get(index);
        removeFoodFromOrder(sel);
    }

    /**
     * Removes one unit and the first coupon code from MtCouponList locally, with no remote cancel;
     * an empty or null list gives an empty code. This is used on a RESULT_CANCELED answer to code
     * 20.
     */
    private void removeMtCouponItem(String indexString) {
        String strIndex = indexString;
        int index = StringUtils.parseToInt(strIndex, -1);
        if (index < 0) {
            return;
        }
        FoodInfo sel = foodInfoList.get(index);
        String couponCode = (null != sel.MtCouponList && !sel.MtCouponList.isEmpty()) ? sel.MtCouponList.get(0).couponCode : "";
        reduceOrderQty(sel, 1, couponCode);
        refreshOrderList(true);
    }



    /**
     * Deletes the matching order by signature. If one was removed and it was not a gift itself,
     * the gift rules for its food number are checked again against the remaining list, and the
     * gift order is updated when a gift applies. The list is reloaded in every case.
     */
    private void removeFoodFromOrder(FoodInfo foodInfo) {
        FoodInfo temp = application.getOrderManager().deleteOrderFromOrderListBySameSignature(foodInfo);
        if (null != temp && !temp.IsGiftFoodInfo) {
            FoodGiftData gift = application.getOrderManager().getOrderGiftList(this, temp.FoodNo, application.getOrderManager().getOrderListWithoutDetails());
            // 更新赠菜
            if (null != gift) {
                application.getOrderManager().changeGiftOrderInList(gift, true);
            }
        }
        refreshOrderList(true);
    }

    /**
     * The current count is passed both as the shown value and the initial value. The OK answer
     * (code 13) is parsed with 0 as the fallback.
     */
    private void showCusCountEditor() {
        PopEditorActivity.actionStartForResult(this,
                getString(R.string.bill_cus_count), "" + application.getOrderManager().getCusCount(),
                "" + application.getOrderManager().getCusCount(), null, "int", 13);
    }

    /**
     * A blank value shows only a hint, so nothing is sent until the editor is used again.
     * Otherwise the table number is stored before sending, and the result arrives in
     * sendOrderCallback as usual.
     */
    private void setTableNoAndSend(String tableNo) {
        if (StringUtils.isNullOrTrimEmpty(tableNo)) {
            showLongToast(R.string.set_paihao);
            return;
        }
        application.getOrderManager().setTableNo(tableNo);
        showLoading();
        orderSender.sendOrder(backEnabled, application.getLoginUser().getAccount(), application.getLoginUser().getPassword(), tableNo);
    }

    /**
     * Code 217 always leads home in onActivityResult, whatever closed the box, so every error in
     * the pay steps ends the screen.
     */
    private void showErrorBox(String message) {
        showMessageBox(message, true, true, 5, 217);
    }

    /**
     * A bill with items always goes to the cashier. An empty bill goes only when paymentInfo says
     * payment is needed; otherwise an error box ends the flow.
     */
    private void checkBeforePay() {
        if (null == billList) {
            showErrorBox(getString(R.string.bill_list_empty_tip));
            return;
        }
        if (null == paymentInfo) {
            showErrorBox(getString(R.string.payment_info_empty_tip));
            return;
        }
        if (billList.isEmpty()) {// 未点菜
            if (paymentInfo.needPay()) {
                openCashier();
            } else {
                showErrorBox(getString(R.string.payment_zero_to_pay_tip));
            }
        } else {
            openCashier();
        }
    }

    private void openCashier() {
        // A logged-in cashier without pay rights is stopped here; with no cashier object the check
        // is skipped.
        if (null != application.getLoginUser().getCashier() && !application.getLoginUser().getCashier().hasPayBillAuth()) {
            showErrorBox(getString(R.string.no_auth_pay));
            return;
        }
        // The shared pay context is filled before the cashier desk opens under 218, with StepPay
        // off. Only a cancelled desk returns home.
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().setPaymentInfo(paymentInfo);
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().BillList = billList;
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay = false;
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PangDingFoods = pangDingFoods;
        CashierDeskActivity.actionStartForResult(this, 218);
    }

    private void confirmClearOrder() {
        showConfirm(R.string.clear_order_list_confirm, 10);
    }

    private void openPayment() {
        checkBeforePay();
    }

    /**
     * Second step of quick pay, called from getBillListCallback for the current table.
     */
    private void fetchBillPaymentInfo() {
        billPresenter.getBillPaymentInfo(backEnabled, getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(), StringUtils.emptyString());
    }

    private void ensureBillPresenter() {
        if (null == billPresenter) {
            billPresenter = new BillRequester(this, this, getAppConfig());
        }
    }

    @Override
    public void getBillListCallback(boolean isCoupon, boolean transportError, boolean hasBill, String msg, String account,
                                    String password, String tableNo, String uniqueFlowNo, List<BillItem> billList,
                                    String totalQty, String totalAmountText, String pangDingFoods, double totalAmount) {
        // Either failure hides loading and ends in an error box. On success the bill and
        // pangDingFoods are kept, and loading stays up while the payment info request runs.
        if (transportError) {
            hideLoading();
            showErrorBox(msg);
            return;
        }
        if (!hasBill) {
            hideLoading();
            showErrorBox(msg);
            return;
        }
        this.billList = billList;
        this.pangDingFoods = pangDingFoods;
        fetchBillPaymentInfo();
    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {
        // 这里不用
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {
        // Last network step of quick pay. Loading is hidden in every case, and valid info is
        // stored before openPayment runs on the main thread.
        hideLoading();
        if (transportError) {
            showErrorBox(msg);
            return;
        }
        // A response without pay info ends in the same box that returns home.
        if (!hasPayInfo || null == billPaymentInfo) {
            showErrorBox(msg);
        } else {
            this.paymentInfo = billPaymentInfo;
            runOnUiThread(() -> {
                openPayment();
            });
        }
    }

    @Override
    public void getPayInfoCallback(boolean success, String errMsg, BillPaymentInfo payInfo, String pangDingFoods) {
        // 这里不用
    }

    /**
     * First step of quick pay: loading is shown, the presenter is created if needed, and the bill
     * list for the current table is requested; getBillListCallback takes over from there.
     */
    private void fetchBillList() {
        showLoading();
        ensureBillPresenter();
        billPresenter.getBillList(backEnabled, getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(), StringUtils.emptyString());
    }

    @Override
    protected void onDestroy() {
        // All four helpers are released after the super call, and each one's null check covers
        // objects never created.
        super.onDestroy();
        releaseOrderSender();
        releaseDyCouponCanceller();
        releaseMtCouponCanceller();
        releaseBillPresenter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10: the clear was confirmed, so coupon orders are cancelled remotely before the
        // rest of the list is cleared.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                cancelCouponOrders();
            }
        } else if (requestCode == 19) {
            // Code 19: OK cancels all of the row's Dy coupons remotely, while a cancel only
            // removes the food locally. Both read the row index from the box's extra info.
            if (resultCode == RESULT_OK) {
                String index = ConfirmBoxActivity.getExtInfo(data);
                batchCancelDyCouponItemFromResult(index);
            }
            if (resultCode == RESULT_CANCELED) {
                String index = ConfirmBoxActivity.getExtInfo(data);
                removeItemByIndex(index);
            }
        } else if (requestCode == 20) {
            // Code 20 offers the same choice for Mt coupons: OK starts the one-by-one remote
            // cancel, and a cancel drops one unit locally.
            if (resultCode == RESULT_OK) {
                String index = ConfirmBoxActivity.getExtInfo(data);
                cancelMtCouponItem(index);
            }
            if (resultCode == RESULT_CANCELED) {
                String index = ConfirmBoxActivity.getExtInfo(data);
                removeMtCouponItem(index);
            }
        } else if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                sendOrderNow();
            }
        } else if (requestCode == 11) {
            // Code 11 reloads whatever the result.
            refreshOrderList(true);
        } else if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                // The guest count comes from the editor's val extra, and unparsable text becomes
                // 0.
                application.getOrderManager().setCusCount(StringUtils.parseToInt(data.getStringExtra("val"), 0));
                refreshCustomCount();
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                refreshTasteTags();
            }
        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                application.getOrderManager().setTableNo(TableChooseActivity.getTableNo(data));
                refreshTableNo();
            }
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                refreshOrderList(true);
                refreshTableNo();
                refreshCustomCount();
                refreshTasteTags();
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                setTableNoAndSend(data.getStringExtra("val"));
            }
        } else if (requestCode == 17) {
            // Code 17 continues after the send message box, whatever the result.
            afterSendOrder();
        } else if (requestCode == 216) {
            // Code 216: any result other than OK counts as a print error.
            afterPrint(resultCode != RESULT_OK);
        } else if (requestCode == 217) {
            FWYZLApplication.navToHomeOnRoot(this);
        } else if (requestCode == 218) {
            // Code 218: only a cancelled cashier goes home; other results leave the screen as it
            // is.
            if (resultCode == RESULT_CANCELED) {
                FWYZLApplication.navToHomeOnRoot(this);
            }
        } else if (requestCode == 219) {
            if (resultCode == RESULT_OK) {
                // The taste quantity is applied only on OK. The else call does nothing because
                // hasInput is false.
                applyTasteQty(true, PopEditorActivity.getVal(data));
            } else {
                applyTasteQty(false, StringUtils.emptyString());
            }
        } else if (requestCode == 220) {
            if (resultCode == RESULT_OK) {
                applyPendingTasteQty(true, PopEditorActivity.getVal(data));
            } else {
                applyPendingTasteQty(false, StringUtils.emptyString());
            }
        }
    }

    /**
     * The row index arrives as text; unparsable text becomes -1 and is ignored. All of the row's
     * Dy coupons are sent under 101, so the food is removed once they are cancelled.
     */
    private void batchCancelDyCouponItemFromResult(String strIndex) {
        int index = StringUtils.parseToInt(strIndex, -1);
        if (index < 0) {
            return;
        }
        FoodInfo sel = foodInfoList.get(index);
        batchCancelDyCoupon(sel.DyCouponList, sel, 101);
    }

    /**
     * Starts the one-by-one Mt cancel for the row under 101. After each success, onMtCancelResult
     * sends the next coupon of the same food.
     */
    private void cancelMtCouponItem(String indexString) {
        String strIndex = indexString;
        int index = StringUtils.parseToInt(strIndex, -1);
        if (index < 0) {
            return;
        }
        FoodInfo sel = foodInfoList.get(index);
        cancelMeituanCoupons(sel.MtCouponList, sel, 101);
    }

    /**
     * Suit detail rows cannot be deleted. Coupon foods are removed only through a remote cancel,
     * with Dy coupons checked first; a coupon food whose two lists are both empty is left as it
     * is. Other foods are removed at once.
     */
    private void deleteOrderItem(int index) {
        FoodInfo sel = foodInfoList.get(index);
        if (sel.IsSuitDetail) {
            return;
        }
        if (sel.IsCouponFood) {
            if (null != sel.DyCouponList && !sel.DyCouponList.isEmpty()) {
                batchCancelDyCouponItemFromResult("" + index);
            } else if (null != sel.MtCouponList && !sel.MtCouponList.isEmpty()) {
                cancelMtCouponItem("" + index);
            }
        } else {
            removeFoodFromOrder(sel);
        }
    }

    @Override
    public void submitOrderPackCallback(boolean hasPendingLocalPrint, String result,
                                        OrderPay orderPay, SubmitOrderPackResult packData) {
        // 这里不用
    }
}
