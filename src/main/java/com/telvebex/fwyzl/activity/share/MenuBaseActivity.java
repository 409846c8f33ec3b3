/*
 * Keeps a shared order list, held by the application's order manager, in step with a slide-up cart
 * panel, a food catalogue and coupon redemption, for menu screens built on this abstract activity.
 * Adding food first passes a sellout check. Then addFoodToOrder fills the manager's pre-order slot
 * and either opens a quantity or detail screen or commits the line, and handleGiftForOrder may
 * then offer or auto-add gifts. A scanned coupon is queried, matched to a catalogue food by its
 * third-party id and redeemed for a chosen count; it is then added as a coupon line whose quantity
 * equals the number of redeemed items. Sending, paying and cancelling coupons run asynchronously:
 * presenters and services built with this activity call back here, and integer request codes tie
 * each screen result or callback to its next step.
 */
package com.telvebex.fwyzl.activity.share;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.activity.MenuDetailActivity;
import com.telvebex.fwyzl.activity.MenuGiftActivity;
import com.telvebex.fwyzl.activity.pay.CashierDeskActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.event.CaptureEvent;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinSku;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.FoodGiftData;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.SubmitOrderPackResult;
import com.telvebex.fwyzl.saas.R;

import order.PayFlowManager;
import presenter.FoodDetailCallback;
import presenter.FoodDetailPresenter;
import callback.OrderCallbackListener;
import k2.OrderSender;
import l2.ActivityCallback;
import l2.BillPresenter;
import l2.DouyinCouponCallback;
import l2.DouyinCouponService;
import l2.MeituanCouponCallback;
import l2.MeituanCouponService;
import model.BillItem;
import bill.BillPaymentInfo;
import fooddetailimpl.FoodDetailPresenterImpl;
import order.presenter.OrderPresenter;
import util.NumberFormatUtil;
import util.StringUtils;
import app.coupon.BillRequester;
import app.coupon.DouyinCouponHandler;
import app.coupon.MeituanCouponHandler;
import app.adapter.BottomCartAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import telvebex.model.system.Action;
import telvebex.model.system.ActionWith;

/**
 * Implements the presenter and service callback interfaces because each helper is built with this
 * activity as its listener, so every asynchronous result lands in one of the callback methods
 * below. Callbacks that touch views mostly hop through runOnUiThread first. Subclasses decide when
 * the helpers exist. checkSelloutThenAdd and checkSelloutThenCoupon read foodPresenter directly,
 * so getFoodPresenter() has to run before them.
 */
public abstract class MenuBaseActivity extends BaseActivity
        implements FoodDetailCallback, OrderCallbackListener, DouyinCouponCallback,
        MeituanCouponCallback, ActivityCallback {

    // ==================== 视图 ====================

    /** 底部购物车面板 */
    private RelativeLayout cartLayout;
    /** 购物车列表适配器 */
    protected BottomCartAdapter cartAdapter;
    /** 购物车面板是否展开 */
    private boolean cartExpanded;
    /** 购物车数据是否已变更（收起时需刷新） */
    private boolean cartDirty;
    /** 待修改数量的菜品（从购物车传入） */
    protected FoodInfo pendingFood;

    /** 菜品分类列表（含菜品） */
    private List<CateWithFood> categoryList;
    /** 客户端配置 */
    private MenuClientSetting clientSetting;
    /** 送单后返回的打印内容 */
    private String printContent;
    /** 当前待核销的优惠券菜品（抖音/美团互斥） */
    private FoodInfo couponFood;

    /** 账单 Presenter */
    private BillPresenter billPresenter;
    /** 抖音团购券服务 */
    private DouyinCouponService dyService;
    /** 抖音券准备数据（扫码后获取，供核销使用） */
    private DouyinPrepareResponse dyPrepare;
    /** 美团券服务 */
    private MeituanCouponService mtService;
    /** 美团券准备数据（扫码后获取，供核销使用） */
    private MeituanCouponPrepare mtPrepare;
    /** 发送订单 Presenter */
    private OrderSender orderSender;
    /** 菜品 Presenter（含估清检查） */
    private FoodDetailPresenter foodPresenter;

    // ==================== 生命周期 ====================

    @Override
    protected void onDestroy() {
        // Only the bill presenter is released here. The coupon services, the order sender and the
        // food presenter each have a protected release method that subclasses call.
        super.onDestroy();
        releaseBillPresenter();
    }

    /**
     * Called by the event bus when the capture screen publishes its scan result. requestCode
     * echoes the code given to CaptureActivity.actionStart: 1001 comes from scanDyCoupon and 1002
     * from scanMtCoupon. The number 1002 is also the request code of the Douyin quantity editor,
     * but that screen returns through onActivityResult, so the two never meet in this method.
     */
    @Subscribe
    public void onEventMainThread(final CaptureEvent event) {
        // The capture screen is finished here and the reference cleared, so it closes whether or
        // not the code turns out valid, and the event no longer holds the activity.
        if (event.captureActivity != null) {
            event.captureActivity.finish();
            event.captureActivity = null;
        }
        String code = event.result;
        if (StringUtils.isNullOrTrimEmpty(code)) {
            // A blank result after the user cancels scanning is silent. A blank result from a
            // completed scan shows the empty-code message.
            if (!event.cancelled) {
                showLongOrShortToast(getString(R.string.capture_empty_err));
            }
            return;
        }
        if (1001 == event.requestCode) {
            // Douyin codes that start with "http" are treated as QR links and go to the url
            // argument of the query. Any other text is sent as a raw coupon code.
            if (code.startsWith("http")) {
                queryDyCouponByUrl(code);
            } else {
                queryDyCouponByCode(code);
            }
            return;
        }
        if (1002 == event.requestCode) {
            queryMtCouponByCode(code);
        }
    }

    // ==================== 初始化与释放 ====================

    /**
     * 初始化底部购物车面板。
     */
    protected void initCartView() {
        // The null check lets subclasses call this more than once without rebinding listeners or
        // replacing cartAdapter. A tap on the panel background runs toggleCart and so closes the
        // open panel.
        if (cartLayout == null) {
            cartLayout = (RelativeLayout) findViewById(R.id.bottomShoppingcart);
            cartLayout.setOnClickListener(v -> toggleCart());
            final RecyclerView listView = (RecyclerView) findViewById(R.id.shoppingcartListView);
            // 空点击事件，仅用于消费点击
            findViewById(R.id.titleContainer).setOnClickListener(v -> {
            });
            // Clearing asks for confirmation first. The confirm screen returns with request code
            // 12, and onActivityResult then runs clearOrderListWithCoupons.
            findViewById(R.id.tvClearOrderList).setOnClickListener(
                    v -> showConfirm(R.string.clear_order_list_confirm, 12));
            // Like the title bar, the list consumes its own taps, so they do not bubble up to
            // cartLayout, whose listener would collapse the panel.
            listView.setOnClickListener(v -> {
            });
            listView.setLayoutManager(new LinearLayoutManager(this));
            // With no item animator, rows redraw in place when the adapter data changes.
            listView.setItemAnimator(null);
            // Each row callback maps to one private handler. Add goes to increaseOneQty, an edited
            // quantity to changeSaleQtyFromCart and removal to decreaseQtyFromCart. These handlers
            // mark the cart dirty, start a coupon cancellation or open a follow-up screen; they do
            // not redraw the list themselves.
            cartAdapter = new BottomCartAdapter(this, getAppConfig(), backEnabled,
                    new BottomCartAdapter.CartItemListener() {
                        @Override
                        public void onItemAdd(final FoodInfo item, final int position) {
                            increaseOneQty(item);
                        }

                        @Override
                        public void onItemQtyChange(final FoodInfo item, final int position) {
                            changeSaleQtyFromCart(item);
                        }

                        @Override
                        public void onItemRemove(final FoodInfo item, final int position) {
                            decreaseQtyFromCart(item);
                        }
                    });
            listView.setAdapter(cartAdapter);
        }
    }

    private void initBillPresenter() {
        // Created lazily on the first payBill call and reused for later bill requests.
        if (billPresenter == null) {
            billPresenter = new BillRequester(this, this, getAppConfig());
        }
    }

    protected void initDyService() {
        // Unlike initBillPresenter and initOrderSender, there is no null check, so each call
        // installs a fresh handler. The query and consume methods return silently while dyService
        // is null, so scanning has no effect until a subclass calls this.
        dyService = new DouyinCouponHandler(this, this);
    }

    protected void initMtService() {
        mtService = new MeituanCouponHandler(this, this);
    }

    protected void initOrderSender() {
        if (orderSender == null) {
            orderSender = new OrderPresenter(this, this, getAppConfig(), application.getOrderManager());
        }
    }

    protected FoodDetailPresenter getFoodPresenter() {
        // Lazily builds the food presenter and caches it in the field. loadFoodList skips its
        // request while the field is null, and the sellout checks dereference it directly.
        if (foodPresenter != null) {
            return foodPresenter;
        }
        return foodPresenter = new FoodDetailPresenterImpl(this, this, application);
    }

    private void releaseBillPresenter() {
        if (billPresenter != null) {
            billPresenter.onDestroy();
        }
    }

    protected void releaseDyService() {
        // Each release method forwards onDestroy only when the helper was created; the field keeps
        // its reference afterwards.
        if (dyService != null) {
            dyService.onDestroy();
        }
    }

    protected void releaseFoodPresenter() {
        if (foodPresenter != null) {
            foodPresenter.onDestroy();
        }
    }

    protected void releaseMtService() {
        if (mtService != null) {
            mtService.onDestroy();
        }
    }

    protected void releaseOrderSender() {
        if (orderSender != null) {
            orderSender.onDestroy();
        }
    }

    /**
     * 加载菜品分类列表。
     */
    protected void loadFoodList() {
        // Without a presenter nothing is requested and categoryList stays null, so findFoodByNo
        // then reports every coupon as unmatched.
        if (foodPresenter == null) {
            return;
        }
        // The local database is passed only when backEnabled is set; otherwise null is passed. The
        // list comes back through getFoodListCallback.
        foodPresenter.getFoodList(backEnabled, getAppConfig().DogNo, false,
                backEnabled ? application.getDatabase() : null);
    }

    @Override
    public void getFoodListCallback(final boolean success, final String message,
                                    final List<CateWithFood> list) {
        // Stored whatever the success flag says, so a failed load replaces any earlier catalogue
        // with whatever list the presenter hands back. findFoodByNo searches only this list when
        // it maps a coupon to a food.
        categoryList = list;
    }

    @Override
    public void getFoodDetailCallback(final boolean success, final String message,
                                      final FoodInfo food, final FoodCatInfo category) {
    }

    // ==================== 购物车操作 ====================

    /**
     * 点击购物车按钮，展开/收起购物车面板。
     */
    protected void toggleCart() {
        // The flag flips before branching, so both branches see the new state. cartExpanded is
        // also read after gifts are added, to decide whether the badge needs a refresh.
        cartExpanded = !cartExpanded;
        if (cartExpanded) {
            // 展开：加载最新订单列表后刷新
            cartDirty = false;
            cartAdapter.updateDataSource(
                    application.getOrderManager().getOrderListWithoutDetails());
            cartAdapter.notifyDataSetChanged();
            cartLayout.setVisibility(View.VISIBLE);

            // Slides the panel up from one parent height below its resting place to its final
            // position over 50 ms: fromY is 1.0 and toY is 0, both relative to the parent, with no
            // horizontal movement.
            final TranslateAnimation taAnim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0);
            taAnim.setDuration(50);
            taAnim.setInterpolator(AnimationUtils.loadInterpolator(this,
                    android.R.anim.accelerate_decelerate_interpolator));
            cartLayout.startAnimation(taAnim);
        } else {
            cartLayout.setVisibility(View.GONE);
            // On close, the host screen is redrawn only if a cart edit set cartDirty while the
            // panel was open.
            if (cartDirty) {
                refreshCartView();
            }
        }
    }

    /**
     * 收起购物车面板。
     */
    protected void collapseCart() {
        // Does nothing when the panel is already closed, so callers need not check the state
        // first.
        if (cartExpanded) {
            cartExpanded = false;
            cartLayout.setVisibility(View.GONE);
            if (cartDirty) {
                refreshCartView();
            }
        }
    }

    /**
     * 更新购物车显示。
     */
    protected abstract void updateCartVisibility(boolean callFromAddFoodMethod);

    /** 刷新整个购物车面板 */
    protected abstract void refreshCartView();

    /** 刷新购物车角标 */
    protected abstract void refreshCartBadge();

    // ==================== 购物车列表项事件 ====================

    /**
     * 从购物车中增加单个菜品数量。
     */
    private void increaseOneQty(final FoodInfo item) {
        // Coupon lines and gift lines are rejected with a message. In this class a coupon line's
        // quantity changes only through redeeming or cancelling coupons.
        if (item.IsCouponFood) {
            showLongOrShortToast(getString(R.string.coupon_food_not_support_change_qty));
            return;
        }
        if (item.IsGiftFoodInfo) {
            showLongOrShortToast(getString(R.string.gift_food_not_support_change_qty));
            return;
        }
        // Example: a line at SaleQty 2 becomes 3. cartDirty makes the next collapse redraw the
        // screen, while the badge is refreshed at once. Direction 1 lets handleGiftForOrder offer
        // gifts for the raised quantity.
        application.getOrderManager().changeOrderSaleQty(item, item.SaleQty + 1.0);
        cartDirty = true;
        handleGiftForOrder(item, 1);
        refreshCartBadge();
    }

    // ==================== 增加菜品到购物车 ====================

    /**
     * 从菜品列表项点击修改数量。有规格的弹出规格选择窗口，无规格的弹出数量编辑框。
     */
    protected void addFoodFromList(final FoodInfo item) {
        // The tapped item is copied into the order manager's pre-order slot first because both
        // follow-up screens work on that slot. Result 10 commits it with addPreOrderToOrderList,
        // and result 11 reads it for gift handling.
        application.getOrderManager().cloneAndSetPreOrderFood(item);
        // Foods that cannot be incremented simply open the detail screen with 1.0 and their
        // SaleStartQty, request 11. The others open the quantity editor with request 10, using
        // getFoodTotalSaleQty for this FoodNo as the old value that the result is compared
        // against.
        if (!item.canSimpleIncreaseQty()) {
            MenuDetailActivity.actionStartForResult(this, 1.0, item.SaleStartQty, 11);
        } else {
            if (item.IsCouponFood) {
                showLongOrShortToast(getString(R.string.coupon_food_not_support_change_qty));
            } else if (item.IsGiftFoodInfo) {
                showLongOrShortToast(getString(R.string.gift_food_not_support_change_qty));
            } else {
                PopEditSaleQtyActivity.actionStartForResult(this, item.FoodName,
                        application.getOrderManager().getFoodTotalSaleQty(item.FoodNo),
                        0.0, 10);
            }
        }
    }

    protected void addFood(final FoodInfo item) {
        // Adds one unit through the sellout check, with no request code (-1) and no data.
        addFoodWithQty(item, 1.0);
    }

    protected void addFoodWithQty(final FoodInfo item, final double qty) {
        checkSelloutThenAdd(item, qty, -1, null);
    }

    /**
     * 检查菜品是否估清，估清时先提示确认，再加入订单。
     */
    protected void checkSelloutThenAdd(final FoodInfo item, final double qty, final int requestCode,
                                       final Object data) {
        // The sellout answer comes through a callback, so the dialog and the add are posted to the
        // UI thread. A sold-out food is added only when the user confirms; the cancel button has
        // no listener, so the add is dropped. requestCode and data pass through untouched: 1982
        // with FoodGiftData for automatic gifts, -1 and null otherwise.
        foodPresenter.checkFoodIsSellout(backEnabled, getAppConfig().DogNo, item.FoodNo,
                new ActionWith<Boolean>() {
                    @Override
                    public void doAction(final Boolean sellout) {
                        runOnUiThread(() -> {
                            if (sellout) {
                                showAlertDialog(MenuBaseActivity.this, getString(R.string.info),
                                        getString(R.string.food_sellout_tip),
                                        getString(com.sunmi.paylib.R.string.confirm),
                                        getString(com.sunmi.paylib.R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                addFoodToOrder(item, qty, false, null, null,
                                                        requestCode, data);
                                            }
                                        },
                                        null, true, true);
                            } else {
                                addFoodToOrder(item, qty, false, null, null, requestCode, data);
                            }
                        });
                    }
                });
    }

    /**
     * 检查券对应的菜品是否估清，估清时先提示确认，再执行后续动作。
     */
    protected void checkSelloutThenCoupon(final FoodInfo food, final ActionWith<FoodInfo> action) {
        // Same sellout gate as checkSelloutThenAdd, but when it passes it runs the caller's action
        // with the food instead of adding it. With a null action only the dialog, if any, appears.
        foodPresenter.checkFoodIsSellout(backEnabled, getAppConfig().DogNo, food.FoodNo,
                new ActionWith<Boolean>() {
                    @Override
                    public void doAction(final Boolean sellout) {
                        runOnUiThread(() -> {
                            if (sellout) {
                                showAlertDialog(MenuBaseActivity.this, getString(R.string.info),
                                        getString(R.string.coupon_food_sellout_tip),
                                        getString(com.sunmi.paylib.R.string.confirm),
                                        getString(com.sunmi.paylib.R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (action != null) {
                                                    action.doAction(food);
                                                }
                                            }
                                        },
                                        null, true, true);
                            } else if (action != null) {
                                action.doAction(food);
                            }
                        });
                    }
                });
    }

    /**
     * 将菜品加入订单列表。赠品进入临时赠品列表，券菜品直接使用券数量。
     */
    private void addFoodToOrder(final FoodInfo food, final double qty, final boolean isCoupon,
                                final List dyCoupons, final List mtCoupons,
                                final int requestCode, final Object data) {
        // The pre-order copy is made together with the coupon flag and the redeemed coupon lists.
        // Coupon lines later read DyCouponList or MtCouponList when they are cancelled.
        application.getOrderManager().cloneAndSetPreOrderFood(food, isCoupon, dyCoupons, mtCoupons);
        // Foods that need the detail screen open it with the requested quantity, which for coupons
        // is the redeemed count, and the rest of the method is skipped. Result 11 then handles
        // gifts.
        if (!food.canSimpleIncreaseQty()) {
            MenuDetailActivity.actionStartForResult(this, qty, food.SaleStartQty, 11);
        } else if (food.IsGiftFoodInfo) {
            application.getOrderManager().getPreOrderFood().SaleQty = qty;
            application.getOrderManager().addPreOrderToTmpGiftOrderList();
            // 1982：自动加入的赠品
            if (requestCode == 1982) {
                application.getOrderManager().addTmpGiftToOrderList((FoodGiftData) data);
                updateCartVisibility(true);
                // After an automatic gift, the badge is refreshed only while the panel is open.
                if (cartExpanded) {
                    refreshCartBadge();
                }
            } else {
                updateCartVisibility(false);
            }
        } else {
            // Coupon lines take exactly the redeemed count. For other foods, a pre-order quantity
            // below SaleStartQty is raised to SaleStartQty if the food is not yet in the list, and
            // set to qty if it is. Example: SaleStartQty 3 and slot SaleQty 1, adding 1 gives 3
            // for a new food and 1 for a food already ordered. A slot already at or above
            // SaleStartQty takes qty as given.
            if (isCoupon) {
                application.getOrderManager().getPreOrderFood().SaleQty = qty;
            } else if (application.getOrderManager().getPreOrderFood().SaleQty
                    < application.getOrderManager().getPreOrderFood().SaleStartQty) {
                final boolean exists = application.getOrderManager()
                        .foodNoExistInOrderListForAdd(application.getOrderManager().getPreOrderFood().FoodNo);
                application.getOrderManager().getPreOrderFood().SaleQty = !exists
                        ? application.getOrderManager().getPreOrderFood().SaleStartQty : qty;
            } else {
                application.getOrderManager().getPreOrderFood().SaleQty = qty;
            }
            // addPreOrderToOrderList returns the committed line, which is then checked for gifts
            // as an increase. updateCartVisibility receives isCoupon, so it gets true only on the
            // coupon path.
            handleGiftForOrder(application.getOrderManager().addPreOrderToOrderList(), 1);
            updateCartVisibility(isCoupon);
        }
    }

    /**
     * 快餐模式下处理菜品变化带来的赠品：增加时提示或自动加入赠品，减少时同步赠品。
     */
    private void handleGiftForOrder(final FoodInfo food, final int direction) {
        // Gift logic runs only when backEnabled is set, the line is not itself a gift, the
        // config's isKuaiCanMode is on and the order manager finds gift data for this FoodNo
        // against the current order list.
        if (!backEnabled) {
            return;
        }
        if (food.IsGiftFoodInfo) {
            return;
        }
        if (!getAppConfig().isKuaiCanMode()) {
            return;
        }
        final FoodGiftData giftData = application.getOrderManager().getOrderGiftList(this,
                food.FoodNo, application.getOrderManager().getOrderListWithoutDetails());
        if (giftData == null) {
            return;
        }
        // Only direction 1 counts as an increase; any other value, such as -1 or a result of
        // changeOrderSaleQty other than 1, re-syncs gift lines with changeGiftOrderInList. On an
        // increase with GiftNum above 0, a toast appears. Then either every gift food in every
        // category is added with its GiftQty through the sellout check under code 1982, or the
        // gift data is parked in the order manager and the gift picker opens with request 1006.
        if (direction == 1) {
            if (giftData.GiftNum > 0) {
                showShortToast(R.string.gift_menu_tip);
                if (giftData.CanAutoAddToShoppingcart) {
                    for (final CateWithFood cate : giftData.CatesWithFoods) {
                        for (final FoodInfo gift : cate.FoodList) {
                            checkSelloutThenAdd(gift, gift.GiftQty, 1982, giftData);
                        }
                    }
                } else {
                    application.getOrderManager().setFoodGiftData(giftData);
                    MenuGiftActivity.actionStartForResult(this, 1006);
                }
            }
        } else {
            application.getOrderManager().changeGiftOrderInList(giftData, true);
        }
    }

    /**
     * 从购物车中减少菜品数量。券菜品需先取消对应的券。
     */
    private void decreaseQtyFromCart(final FoodInfo item) {
        // A coupon line is not lowered locally. Its Douyin coupons are cancelled if it has any,
        // otherwise its Meituan coupons, under code 102. On success the Douyin handler removes the
        // whole line from the cart, while the Meituan handler drops one coupon and one unit. A
        // coupon line with neither list filled is left as it is.
        if (item.IsCouponFood) {
            final List<DouyinCouponItem> dyList = item.DyCouponList;
            if (dyList != null && !dyList.isEmpty()) {
                cancelDyCoupons(item.DyCouponList, item, 102);
            } else {
                final List<MeituanCouponItem> mtList = item.MtCouponList;
                if (mtList != null && !mtList.isEmpty()) {
                    cancelMtCoupons(item.MtCouponList, item, 102);
                }
            }
            return;
        }
        // Gift lines are skipped silently here, unlike the plus button, which shows a message.
        if (item.IsGiftFoodInfo) {
            return;
        }
        // Plain lines drop by one unit, for example from 3 to 2, and direction -1 re-syncs gifts
        // with the new quantity.
        application.getOrderManager().changeOrderSaleQty(item, item.SaleQty - 1.0);
        cartDirty = true;
        handleGiftForOrder(item, -1);
        refreshCartBadge();
    }

    /**
     * 在购物车中修改菜品数量。
     */
    private void changeSaleQtyFromCart(final FoodInfo item) {
        // pendingFood is set before the checks, but only the request 14 result reads it. That
        // screen opens only for plain lines, so a rejected coupon or gift line is not edited
        // through it.
        pendingFood = item;
        if (item.IsCouponFood) {
            showLongOrShortToast(getString(R.string.coupon_food_not_support_change_qty));
            return;
        }
        if (item.IsGiftFoodInfo) {
            showLongOrShortToast(getString(R.string.gift_food_not_support_change_qty));
            return;
        }
        // The current SaleQty is passed as the old value; result 14 ignores an answer where the
        // old value equals the new one.
        PopEditSaleQtyActivity.actionStartForResult(this, item.FoodName, item.SaleQty, 0.0, 14);
    }

    /**
     * 按菜品编号减少一份。赠品不支持，券菜品需先取消券。
     */
    protected void decreaseOneByFoodNo(final String foodNo) {
        // Works on the first line the manager matches for this FoodNo. A missing match or a null
        // line ends the call.
        final int index = application.getOrderManager()
                .findIndexInOrderListByMatchFirstSameFoodNo(foodNo, true);
        if (index < 0) {
            return;
        }
        final FoodInfo food = application.getOrderManager().getOrderByIndex(index);
        if (food == null) {
            return;
        }
        if (food.IsGiftFoodInfo) {
            showShortToast(R.string.gift_food_not_support_decrease_qty);
            return;
        }
        // Coupon lines are cancelled by index under code 101. The index is turned into a string
        // here and parsed back by cancelDyCouponFood or cancelMtCouponFood, the same form the
        // confirm results 1003 and 1005 deliver. On success a Douyin line is removed whole, and a
        // Meituan line loses one coupon and one unit.
        if (food.IsCouponFood) {
            final List<DouyinCouponItem> dyList = food.DyCouponList;
            if (dyList != null && !dyList.isEmpty()) {
                cancelDyCouponFood("" + index);
            } else {
                final List<MeituanCouponItem> mtList = food.MtCouponList;
                if (mtList != null && !mtList.isEmpty()) {
                    cancelMtCouponFood("" + index);
                }
            }
        } else {
            // Plain lines lose one unit by index; then gifts are re-synced and the cart visibility
            // is updated.
            application.getOrderManager().decreaseOneSaleQtyByIndex(index);
            handleGiftForOrder(food, -1);
            updateCartVisibility(false);
        }
    }

    /**
     * 从订单列表中删除菜品并更新赠品。
     */
    private void removeOrderItem(final FoodInfo food) {
        // The manager returns the deleted line, and gift re-sync then checks that line with
        // direction -1.
        handleGiftForOrder(
                application.getOrderManager().deleteOrderFromOrderListBySameSignature(food), -1);
        updateCartVisibility(false);
    }

    /**
     * 按下标删除订单中的菜品。
     */
    private void removeOrderByIndex(final String indexStr) {
        // A non-numeric or negative index string gives -1 and the call does nothing. On the 1003
        // cancel path this removes the line without cancelling its coupons.
        final int index = StringUtils.parseToInt(indexStr, -1);
        if (index < 0) {
            return;
        }
        removeOrderItem(application.getOrderManager().getOrderByIndex(index));
    }

    /**
     * 从购物车中删除菜品，同步更新赠送列表和角标。
     */
    private void removeFoodFromCart(final FoodInfo item) {
        // Cart-panel version of removeOrderItem. Instead of calling updateCartVisibility, it marks
        // the cart dirty for the next collapse and refreshes only the badge.
        final FoodInfo removed = application.getOrderManager()
                .deleteOrderFromOrderListBySameSignature(item);
        cartDirty = true;
        handleGiftForOrder(removed, -1);
        refreshCartBadge();
    }

    /**
     * 清空订单列表，已核销券的菜品需先取消券。
     */
    private void clearOrderListWithCoupons() {
        // Clearing works in rounds. Plain lines go first, then each coupon line is cancelled
        // asynchronously with request 103. The success handler deletes that line and calls this
        // method again. Only when no coupon lines remain does the else branch clear the list. Each
        // round cancels only the first remaining coupon line.
        if (application.getOrderManager().clearOrderListWithoutCouponOrder()) {
            cartDirty = true;
            refreshCartBadge();
        }
        final ArrayList<FoodInfo> couponOrders = application.getOrderManager().getCouponOrderList();
        if (!couponOrders.isEmpty()) {
            // The coupon list is fetched afresh on each call, so the line deleted in the previous
            // round is gone. Two Douyin lines take two rounds. A Meituan line with two coupons
            // also takes two rounds, because cancelMtCoupons sends one coupon per call.
            for (final FoodInfo food : couponOrders) {
                final List<DouyinCouponItem> dyList = food.DyCouponList;
                if (dyList != null && !dyList.isEmpty()) {
                    cancelDyCoupons(food.DyCouponList, food, 103);
                    return;
                }
                final List<MeituanCouponItem> mtList = food.MtCouponList;
                if (mtList != null && !mtList.isEmpty()) {
                    cancelMtCoupons(food.MtCouponList, food, 103);
                    return;
                }
            }
        } else {
            application.getOrderManager().clearOrderList();
            cartDirty = true;
            refreshCartBadge();
        }
    }

    /**
     * 清空订单列表后退出，已核销券的菜品需先取消券。
     */
    private void clearAllAndFinish() {
        // Same round-based clearing as clearOrderListWithCoupons, but under code 104, and this
        // path is reached from result 13. The screen finishes only after the list is cleared, so a
        // failed cancellation leaves the activity open with its coupon lines in place.
        if (application.getOrderManager().clearOrderListWithoutCouponOrder()) {
            refreshCartView();
        }
        final ArrayList<FoodInfo> couponOrders = application.getOrderManager().getCouponOrderList();
        if (!couponOrders.isEmpty()) {
            for (final FoodInfo food : couponOrders) {
                final List<DouyinCouponItem> dyList = food.DyCouponList;
                if (dyList != null && !dyList.isEmpty()) {
                    cancelDyCoupons(food.DyCouponList, food, 104);
                    return;
                }
                final List<MeituanCouponItem> mtList = food.MtCouponList;
                if (mtList != null && !mtList.isEmpty()) {
                    cancelMtCoupons(food.MtCouponList, food, 104);
                    return;
                }
            }
        } else {
            application.getOrderManager().clearOrderList();
            finish();
        }
    }

    // ==================== 送单与结账 ====================

    protected void sendOrder() {
        // The loading indicator stays up until sendOrderCallback or sendOrderNeedPaiHao hides it.
        // No table number is sent here; if the order sender reports that one is needed,
        // sendOrderNeedPaiHao opens the editor.
        showLoading();
        orderSender.sendOrder(backEnabled, application.getLoginUser().getAccount(),
                application.getLoginUser().getPassword(), StringUtils.emptyString());
    }

    /**
     * 设置牌号后送单。
     */
    private void submitTableNo(final String tableNo) {
        // A blank entry shows a message and stops without reopening the editor, so the user has to
        // send again. The table number is stored in the order manager before the order is resent.
        if (StringUtils.isNullOrTrimEmpty(tableNo)) {
            showLongToast(R.string.set_paihao);
            return;
        }
        application.getOrderManager().setTableNo(tableNo);
        showLoading();
        orderSender.sendOrder(backEnabled, application.getLoginUser().getAccount(),
                application.getLoginUser().getPassword(), tableNo);
    }

    @Override
    public void sendOrderCallback(final boolean success, final String message, final boolean showMessage,
                                  final MenuClientSetting setting, final String content) {
        // Hops to the UI thread before any views are touched.
        runOnUiThread(() -> onSendOrderResult(success, message, setting, content, showMessage));
    }

    @Override
    public void sendOrderNeedPaiHao() {
        runOnUiThread(() -> showPaiHaoEditor());
    }

    /**
     * On success, clientSetting and printContent are stored for sendOrderAndFinish. When
     * showMessage is set, the message box opens with request 17, and onActivityResult continues
     * the flow from there whatever the result.
     */
    private void onSendOrderResult(final boolean success, final String message,
                                   final MenuClientSetting setting, final String content,
                                   final boolean showMessage) {
        hideLoading();
        if (!success) {
            showLongOrShortToast(message);
            return;
        }
        clientSetting = setting;
        printContent = content;
        if (showMessage) {
            showMessageBox(message, false, false, 0, 17);
            return;
        }
        sendOrderAndFinish();
    }

    private void showPaiHaoEditor() {
        hideLoading();
        // Text editor titled with set_paihao. Its result returns as request 18 with the entered
        // text under the "val" extra.
        PopEditorActivity.actionStartForResult(this, getString(R.string.set_paihao),
                StringUtils.emptyString(), StringUtils.emptyString(), null, "string", 18);
    }

    /**
     * 送单成功后：快餐模式进入结账，否则完成订单并按需打印。
     */
    private void sendOrderAndFinish() {
        // In isKuaiCanMode the order goes straight to payment without the success notice.
        // Otherwise the order list is finished, and local printing runs only when a local printer
        // is configured, print content came back and notPrintOrderPack is off.
        if (getAppConfig().isKuaiCanMode()) {
            payBill(false);
        } else {
            application.getOrderManager().finishOrderList();
            showToastOrMsgBox(R.string.send_order_success);
            if (getAppConfig().useLocalPrinter() && !StringUtils.isNullOrTrimEmpty(printContent)
                    && !getAppConfig().notPrintOrderPack()) {
                // The print result returns as request 216. Both outcomes end on the home screen; a
                // failure first shows print_failed.
                printTextSame(this, printContent, getAppConfig().getPrtBillCount(),
                        getAppConfig().PrtTailBlankLines, 216);
                return;
            }
            FWYZLApplication.navToHomeOnRoot(this);
        }
    }

    /**
     * 获取账单列表后进入收银台。
     */
    private void payBill(final boolean stepPay) {
        // A null cashier is let through; only a cashier object without pay-bill authority is
        // stopped.
        if (application.getLoginUser().getCashier() != null
                && !application.getLoginUser().getCashier().hasPayBillAuth()) {
            showToastOrMsgBox(R.string.no_auth_pay);
            return;
        }
        // StepPay is written into the shared pay context before the bill request, so the context
        // holds this mode for the rest of the chain.
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay = stepPay;
        showLoading();
        initBillPresenter();
        // The bill list is requested for the current table and the order's unique flow number, and
        // the answer comes back in getBillListCallback.
        billPresenter.getBillList(backEnabled, getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(), application.getOrderManager().getUniqueFlowNo());
    }

    /**
     * The isCoupon parameter is not used: getPayInfo is deliberately given
     * this.backEnabled. The chain is bill list, then pay info, then the cashier desk. The loading
     * indicator stays up on this success path until onPayInfoLoaded hides it.
     */
    @Override
    public void getBillListCallback(final boolean isCoupon, final boolean transportError, final boolean hasBill,
                                    final String msg, final String account, final String password,
                                    final String tableNo, final String uniqueFlowNo, final List<BillItem> billList,
                                    final String totalQty, final String totalAmountText, final String pangDingFoods,
                                    final double totalAmount) {
        // A bill list moves on only when it arrived without a transport error and contains bills.
        // It is saved in the pay context, and pay info is requested with the same account, table
        // and flow number.
        if (!transportError && hasBill) {
            PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().BillList = billList;
            orderSender.getPayInfo(this.backEnabled, getFWYZLApplication().getLoginUser().getAccount(),
                    getFWYZLApplication().getLoginUser().getPassword(),
                    application.getTableManager().getCurrTableNo(),
                    application.getOrderManager().getUniqueFlowNo());
            return;
        }
        hideLoading();
        showLongOrShortToast(msg);
    }

    @Override
    public void getPayInfoCallback(final boolean success, final String message,
                                   final BillPaymentInfo paymentInfo, final String pangDingFoods) {
        // Posts onPayInfoLoaded to the UI thread.
        runOnUiThread(() -> onPayInfoLoaded(success, message, paymentInfo, pangDingFoods));
    }

    private void onPayInfoLoaded(final boolean success, final String message,
                                 final BillPaymentInfo paymentInfo, final String pangDingFoods) {
        hideLoading();
        if (!success) {
            showLongOrShortToast(message);
            return;
        }
        // The context now holds the bill list, the payment info, PangDingFoods and the flow number
        // taken from the order manager, all set before the cashier desk opens with request code 0.
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().setPaymentInfo(paymentInfo);
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().PangDingFoods = pangDingFoods;
        PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UniquePayFlowNo =
                application.getOrderManager().getUniqueFlowNo();
        CashierDeskActivity.actionStartForResult(this, 0);
    }

    @Override
    public abstract void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg);

    @Override
    public abstract void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg,
                                                    boolean forMember, BillPaymentInfo billPaymentInfo);

    @Override
    public void submitOrderPackCallback(final boolean success, final String message, final OrderPay orderPay,
                                        final SubmitOrderPackResult result) {
    }

    // ==================== 券核销入口 ====================

    /**
     * 选择券来源（抖音/美团）。
     */
    protected void chooseCouponSource() {
        // The picker's result returns as request 1000 and leads to scanDyCoupon or scanMtCoupon.
        PopCouponSourceListActivity.actionStartForResult(this, getString(R.string.choose), false, 1000);
    }

    /**
     * 扫描抖音团购券。
     */
    protected void scanDyCoupon() {
        // In DebugConfig mock mode the camera is skipped, and the configured result goes through
        // the same http check as a real scan. Otherwise the camera permission is requested first,
        // and the capture screen reports back through CaptureEvent with 1001 rather than through
        // onActivityResult.
        if (DebugConfig.MockScanDyCoupon) {
            if (DebugConfig.MockScanDyCouponResult.startsWith("http")) {
                queryDyCouponByUrl(DebugConfig.MockScanDyCouponResult);
            } else {
                queryDyCouponByCode(DebugConfig.MockScanDyCouponResult);
            }
        } else {
            checkPermissionByXX("android.permission.CAMERA", new Action() {
                @Override
                public void doAction() {
                    final String title = MenuBaseActivity.this.getString(R.string.dy_coupon_scan_title);
                    CaptureActivity.actionStart(MenuBaseActivity.this, title, 1001);
                }
            }, null);
        }
    }

    /**
     * 扫描美团券。
     */
    protected void scanMtCoupon() {
        // Same as scanDyCoupon but with code 1002. There is no link check here, so every result
        // goes to queryMtCouponByCode.
        if (DebugConfig.MockScanMtCoupon) {
            queryMtCouponByCode(DebugConfig.MockScanMtCouponResult);
        } else {
            checkPermissionByXX("android.permission.CAMERA", new Action() {
                @Override
                public void doAction() {
                    final String title = MenuBaseActivity.this.getString(R.string.mt_coupon_scan_title);
                    CaptureActivity.actionStart(MenuBaseActivity.this, title, 1002);
                }
            }, null);
        }
    }

    // ==================== 抖音团购券核销 ====================

    /**
     * 通过二维码链接查询抖音团购券。
     */
    private void queryDyCouponByUrl(final String url) {
        if (dyService == null) {
            return;
        }
        // dyPrepare and couponFood are cleared before the query. A quantity editor left over from
        // an earlier query then cannot redeem against old data, because consumeDyCoupon finds no
        // prepare data or a different verify token.
        dyPrepare = null;
        couponFood = null;
        showLoading();
        dyService.getDyCouponInfo(getAppConfig().DogNo, StringUtils.emptyString(), url);
    }

    /**
     * 通过券码查询抖音团购券。
     */
    private void queryDyCouponByCode(final String code) {
        if (dyService == null) {
            return;
        }
        dyPrepare = null;
        couponFood = null;
        showLoading();
        // Same query, but with the code in the second argument and an empty url, the reverse of
        // queryDyCouponByUrl.
        dyService.getDyCouponInfo(getAppConfig().DogNo, code, StringUtils.emptyString());
    }

    /**
     * 查询后校验券对应的菜品，并弹出核销数量编辑框。
     */
    private void showDyCouponChoice(final DouyinPrepareResponse prepare) {
        // The first certificate stands for the whole batch: its time_card and sku decide whether
        // the coupon is accepted. Only groupon_type 1 without a time card gets past these two
        // checks.
        final DouyinSku sku = prepare.data.certificates.get(0).sku;
        if (prepare.data.certificates.get(0).time_card != null) {
            showLongOrShortToast(getString(R.string.not_support_not_food_coupon));
            return;
        }
        if (sku.groupon_type != 1) {
            showLongOrShortToast(getString(R.string.not_support_not_food_coupon));
            return;
        }
        // third_sku_id must name a catalogue FoodNo. A blank id and an id with no matching food
        // show different messages; the second includes the id and uses a message box with code 5.
        if (StringUtils.isNullOrTrimEmpty(sku.third_sku_id)) {
            showLongOrShortToast(getString(R.string.food_coupon_not_set_yc_food_no));
            return;
        }
        final FoodInfo food = findFoodByNo(sku.third_sku_id);
        if (food == null) {
            showMessageBox(String.format("%s(%s)",
                            getString(R.string.food_coupon_not_match_yc_food_no),
                            sku.third_sku_id),
                    true, true, 5);
            return;
        }

        // Once the sellout gate passes, the food is kept in couponFood for onDyConsumed, and the
        // numeric editor opens with request 1002, receiving 1.0 and the certificate count. The
        // verify token travels as ext info. market_price is converted from fen to yuan for
        // display, for example 2500 becomes 25.0, and an unparsable price shows 0.
        checkSelloutThenCoupon(food, new ActionWith<FoodInfo>() {
            @Override
            public void doAction(final FoodInfo v) {
                couponFood = food;
                PopNumbericEditorActivity.actionStartForResult(MenuBaseActivity.this,
                        getString(R.string.dy_coupon_title),
                        String.format(getString(R.string.coupon_tip), sku.title,
                                "" + prepare.data.certificates.size()),
                        "  " + String.format(getString(R.string.coupon_value), "  "
                                + NumberFormatUtil.getShortString(
                                StringUtils.parseToDouble(
                                        StringUtils.convertFenToYuan(sku.market_price), 0.0))),
                        getString(R.string.consume_cp), 1.0, prepare.data.certificates.size(), 1.0,
                        1002, prepare.data.verify_token);
            }
        });
    }

    /**
     * 根据菜品编号在分类列表中查找对应的菜品。
     */
    private FoodInfo findFoodByNo(final String foodNo) {
        // A null catalogue gives null. Categories with a null FoodList are skipped, and the first
        // food whose FoodNo is equal wins.
        if (categoryList == null) {
            return null;
        }
        for (final CateWithFood cate : categoryList) {
            final ArrayList<FoodInfo> foodList = cate.FoodList;
            if (foodList != null) {
                for (final FoodInfo item : foodList) {
                    if (item.FoodNo.equals(foodNo)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 按输入的数量核销抖音券。
     */
    private void consumeDyCoupon(final String verifyToken, final String number, final boolean repeatFirst) {
        // Each guard ends the call silently: no service, no prepare data, a verify token different
        // from the one the editor carried, or a count below 1 (a non-numeric entry parses to -1).
        if (dyService == null) {
            return;
        }
        final DouyinPrepareResponse prepare = dyPrepare;
        if (prepare == null) {
            return;
        }
        if (!prepare.data.verify_token.equals(verifyToken)) {
            return;
        }
        final int count = StringUtils.parseToInt(number, -1);
        if (count < 1) {
            return;
        }
        final List<String> codes = new ArrayList<>(count);
        // With repeatFirst off, the first count certificates are used in order; for example, 3
        // certificates and number "2" give the codes of certificates 0 and 1. A count above the
        // certificate total is capped by the list size. With repeatFirst on, the first
        // certificate's code is repeated count times.
        if (repeatFirst) {
            for (int i = 0; i < count; i++) {
                codes.add(dyPrepare.data.certificates.get(0).encrypted_code);
            }
        } else {
            for (int i = 0; i < dyPrepare.data.certificates.size(); i++) {
                if (i < count) {
                    codes.add(dyPrepare.data.certificates.get(i).encrypted_code);
                }
            }
        }
        showLoading();
        // The typed number and the token are sent along with the chosen codes. The result arrives
        // in consumeDyCouponCallback with request code 0.
        dyService.consumeDyCoupon(application.getDatabase(), getAppConfig().DogNo, dyPrepare, codes,
                null, number, verifyToken, null, true, 0);
    }

    /**
     * 抖音券核销完成。
     */
    private void onDyConsumed(final String message, final List couponItems) {
        // The added quantity is the number of coupon items the service returned, not the typed
        // number; for example, two items add a coupon line of 2. isCoupon true skips the
        // SaleStartQty rule in addFoodToOrder. An empty result only shows the message.
        showLongOrShortToast(message);
        if (!couponItems.isEmpty()) {
            addFoodToOrder(couponFood, couponItems.size(), true, couponItems, null,
                    -1, null);
        }
    }

    /**
     * 批量取消抖音券。
     */
    private void cancelDyCoupons(final List<DouyinCouponItem> coupons, final FoodInfo food,
                                 final int requestCode) {
        if (dyService == null) {
            return;
        }
        // Each coupon adds one verify id, one certificate id and one flow number, kept in parallel
        // lists in the same order. orderId ends up as the last coupon's orderId, so the batch is
        // sent under a single order id. The food and the request code travel with the call and
        // come back as data and requestCode in batchCancelDyCouponCallback.
        final List<String> verifyIds = new ArrayList<>();
        final List<String> certificateIds = new ArrayList<>();
        final List<String> flowNos = new ArrayList<>();
        String orderId = StringUtils.emptyString();
        for (final DouyinCouponItem item : coupons) {
            verifyIds.add(item.verifyId);
            certificateIds.add(item.certificateId);
            flowNos.add(item.orderPayUniqueFlowNo);
            orderId = item.orderId;
        }
        showLoading();
        dyService.batchCancelDyCoupon(application.getDatabase(), getAppConfig().DogNo, flowNos, orderId,
                verifyIds, certificateIds, true, requestCode, food);
    }

    /**
     * 确认取消抖音券对应的菜品。
     */
    private void cancelDyCouponFood(final String indexStr) {
        // The index comes from decreaseOneByFoodNo or from the 1003 confirm. Code 101 makes the
        // success handler remove the whole line with removeOrderItem.
        final int index = StringUtils.parseToInt(indexStr, -1);
        if (index < 0) {
            return;
        }
        final FoodInfo food = application.getOrderManager().getOrderByIndex(index);
        final List<DouyinCouponItem> dyList = food.DyCouponList;
        if (dyList != null && !dyList.isEmpty()) {
            cancelDyCoupons(food.DyCouponList, food, 101);
        }
    }

    /**
     * 抖音券查询回调。
     */
    @Override
    public void getDyCouponInfoCallback(final DouyinPrepareResponse prepare,
                                        final String code, final String extInfo,
                                        final String line, final boolean success,
                                        final String message) {
        // The prepare data is stored even when it has no certificates; the choice screen opens on
        // the UI thread only when at least one exists.
        hideLoading();
        if (!success) {
            showMessageBox(message, true);
        } else {
            dyPrepare = prepare;
            if (prepare.data.certificates.isEmpty()) {
                showLongOrShortToast(getString(R.string.coupon_empty));
            } else {
                runOnUiThread(() -> showDyCouponChoice(prepare));
            }
        }
    }

    /**
     * 抖音券核销回调。
     */
    @Override
    public void consumeDyCouponCallback(final DouyinVerifyResponse verifyResp,
                                        final String verifyToken,
                                        final List<String> couponCodes,
                                        final String number,
                                        final List<DouyinCouponItem> couponItems,
                                        final String extInfo,
                                        final boolean success,
                                        final String message,
                                        final boolean isCache,
                                        final int requestCode) {
        // The request code here is the 0 given in consumeDyCoupon. A failure shows a message box
        // and leaves couponFood and dyPrepare as they were.
        hideLoading();
        if (!success) {
            showMessageBox(message, true);
        } else {
            runOnUiThread(() -> onDyConsumed(message, couponItems));
        }
    }

    @Override
    public void cancelDyCouponCallback(final String couponCode, final boolean success, final String message,
                                       final boolean isCache, final int requestCode) {
    }

    /**
     * 抖音券批量取消回调。
     */
    @Override
    public void batchCancelDyCouponCallback(final String couponCode,
                                            final boolean success,
                                            final String message,
                                            final boolean isCache,
                                            final int requestCode,
                                            final Object data) {
        hideLoading();
        if (!success) {
            // Failed single-line cancels (101, 102) get a message box, and failures during
            // clearing (103, 104) get a toast. Because the success handler is not reached, a
            // clearing chain stops there and keeps the remaining coupon lines.
            if (requestCode != 101 && requestCode != 102) {
                showLongOrShortToast(message);
            } else {
                showMessageBox(message, true);
            }
            return;
        }
        runOnUiThread(() -> handleBatchCancel(requestCode, message, data));
    }

    /**
     * 处理抖音券批量取消成功后的逻辑。
     */
    private void handleBatchCancel(final int requestCode, final String message, final Object data) {
        // 101 and 102 remove the whole line and differ only in how the screen is refreshed. 103
        // and 104 delete the line without gift re-sync and then start the next clearing round.
        if (requestCode == 101) {
            showLongOrShortToast(message);
            removeOrderItem((FoodInfo) data);
        } else if (requestCode == 102) {
            showLongOrShortToast(message);
            removeFoodFromCart((FoodInfo) data);
        } else if (requestCode == 103) {
            showLongOrShortToast(message);
            final FoodInfo food = (FoodInfo) data;
            application.getOrderManager().deleteOrderFromOrderListBySameSignature(food);
            clearOrderListWithCoupons();
        } else if (requestCode == 104) {
            showLongOrShortToast(message);
            final FoodInfo food = (FoodInfo) data;
            application.getOrderManager().deleteOrderFromOrderListBySameSignature(food);
            clearAllAndFinish();
        }
    }

    // ==================== 美团券核销 ====================

    /**
     * 查询美团券。
     */
    private void queryMtCouponByCode(final String code) {
        if (mtService == null) {
            return;
        }
        // Same reset as the Douyin queries; the result comes back in getMtCouponInfoCallback.
        mtPrepare = null;
        couponFood = null;
        showLoading();
        mtService.getMtCouponInfo(getAppConfig().DogNo, code);
    }

    /**
     * 美团券查询回调。
     */
    @Override
    public void getMtCouponInfoCallback(final MeituanCouponPrepare prepare,
                                        final String code, final String extInfo,
                                        final boolean success, final String message) {
        hideLoading();
        if (!success) {
            showMessageBox(message, true);
        } else if (prepare.count == 0) {
            showLongOrShortToast(getString(R.string.coupon_empty));
        } else {
            mtPrepare = prepare;
            runOnUiThread(() -> showMtCouponChoice(prepare, extInfo));
        }
    }

    /**
     * 校验美团券对应的菜品，并弹出核销数量编辑框。
     */
    private void showMtCouponChoice(final MeituanCouponPrepare prepare, final String extInfo) {
        // vourcher coupons are rejected. Then thirdProductId is matched against the catalogue the
        // same way as a Douyin third_sku_id.
        if (prepare.vourcher) {
            showLongOrShortToast(getString(R.string.not_support_not_food_coupon));
            return;
        }
        if (StringUtils.isNullOrTrimEmpty(prepare.thirdProductId)) {
            showLongOrShortToast(getString(R.string.food_coupon_not_set_yc_food_no));
            return;
        }
        final FoodInfo food = findFoodByNo(prepare.thirdProductId);
        if (food == null) {
            showMessageBox(String.format("%s(%s)",
                            getString(R.string.food_coupon_not_match_yc_food_no),
                            prepare.thirdProductId),
                    true, true, 5);
        } else {
            // The editor gets max(minConsume, 1) as its first and third numbers and count as its
            // second. For example, minConsume 0 with count 5 passes 1, 5 and 1, and minConsume 2
            // passes 2, 5 and 2. The result returns with request 1004 and carries extInfo back as
            // the code for consumeMtCoupon.
            checkSelloutThenCoupon(food, new ActionWith<FoodInfo>() {
                @Override
                public void doAction(final FoodInfo v) {
                    couponFood = food;
                    PopNumbericEditorActivity.actionStartForResult(MenuBaseActivity.this,
                            getString(R.string.mt_coupon_title),
                            String.format(getString(R.string.coupon_tip),
                                    prepare.dealTitle, "" + prepare.count),
                            "  " + String.format(getString(R.string.coupon_value),
                                    "  " + NumberFormatUtil.getShortString(prepare.dealValue)),
                            getString(R.string.consume_cp),
                            (double) Math.max(prepare.minConsume, 1), prepare.count,
                            Math.max(prepare.minConsume, 1),
                            1004, extInfo);
                }
            });
        }
    }

    /**
     * 美团券核销完成。
     */
    private void onMtConsumed(final String message, final List couponItems) {
        // Same as onDyConsumed, but the returned items go in the Meituan list slot; the quantity
        // equals the item count.
        showLongOrShortToast(message);
        if (!couponItems.isEmpty()) {
            addFoodToOrder(couponFood, couponItems.size(), true,
                    null, couponItems, -1, null);
        }
    }

    /**
     * 美团券核销回调。
     */
    @Override
    public void consumeMtCouponCallback(final MeituanCouponConsume consumeResp,
                                        final String couponCode,
                                        final String extInfo,
                                        final String number,
                                        final List<MeituanCouponItem> couponItems,
                                        final boolean success,
                                        final String message,
                                        final boolean isCache,
                                        final int requestCode) {
        // A failure shows a message box and leaves couponFood and mtPrepare as they were.
        hideLoading();
        if (!success) {
            showMessageBox(message, true);
        } else {
            runOnUiThread(() -> onMtConsumed(message, couponItems));
        }
    }

    /**
     * 取消美团券（每次只取消列表中的第一张）。
     */
    private void cancelMtCoupons(final List<MeituanCouponItem> coupons, final FoodInfo food,
                                 final int requestCode) {
        if (mtService == null) {
            return;
        }
        // The chosen coupon's flow number and code, plus the line as data, come back in
        // cancelMtCouponCallback. Its handler removes that code from the line, so a line with
        // three Meituan coupons takes three cancellations to empty its list.
        showLoading();
        final Iterator<MeituanCouponItem> iterator = coupons.iterator();
        if (iterator.hasNext()) {
            final MeituanCouponItem item = iterator.next();
            mtService.cancelMtCoupon(application.getDatabase(), getAppConfig().DogNo,
                    item.orderPayUniqueFlowNo, item.couponCode, true, requestCode, food);
        }
    }

    /**
     * 美团券取消回调。
     */
    @Override
    public void cancelMtCouponCallback(final String flowNo,
                                       final String couponCode,
                                       final boolean success,
                                       final String message,
                                       final boolean isCache,
                                       final int requestCode,
                                       final Object data) {
        hideLoading();
        if (!success) {
            // Same failure split as the Douyin batch callback: a message box for 101 and 102, and
            // a toast for the clearing codes 103 and 104, whose chain stops here.
            if (requestCode != 101 && requestCode != 102) {
                showLongOrShortToast(message);
            } else {
                showMessageBox(message, true);
            }
            return;
        }
        runOnUiThread(() -> handleMtCancel(requestCode, message, data, couponCode));
    }

    /**
     * 处理美团券取消后的逻辑。
     */
    private void handleMtCancel(final int requestCode, final String message,
                                final Object data, final String couponCode) {
        // Each successful cancel removes the returned couponCode and one unit. 101 also re-syncs
        // gifts and cart visibility, and 102 does the cart-panel equivalent through
        // decreaseMtCouponQty. 103 and 104 go on to the next clearing round.
        if (requestCode == 101) {
            showLongOrShortToast(message);
            final FoodInfo food = (FoodInfo) data;
            decreaseMtCouponAndReduce(food, 1.0, couponCode);
            handleGiftForOrder(food, -1);
            updateCartVisibility(false);
        } else if (requestCode == 102) {
            showLongOrShortToast(message);
            decreaseMtCouponQty((FoodInfo) data, 1.0, couponCode);
        } else if (requestCode == 103) {
            showLongOrShortToast(message);
            decreaseMtCouponAndReduce((FoodInfo) data, 1.0, couponCode);
            clearOrderListWithCoupons();
        } else if (requestCode == 104) {
            showLongOrShortToast(message);
            decreaseMtCouponAndReduce((FoodInfo) data, 1.0, couponCode);
            clearAllAndFinish();
        }
    }

    /**
     * 按输入的数量核销美团券。
     */
    private void consumeMtCoupon(final String code, final String number) {
        // When there is no prepare data, as after a zero-count query or while a newer query is
        // pending, nothing is redeemed. code is the extInfo carried by the editor and number is
        // the typed value as text; the result comes back in consumeMtCouponCallback.
        if (mtService == null || mtPrepare == null) {
            return;
        }
        showLoading();
        mtService.consumeMtCoupon(application.getDatabase(), getAppConfig().DogNo,
                mtPrepare, code, number, true, 0);
    }

    /**
     * 从美团券菜品中移除指定券并减少数量。
     */
    private void decreaseMtCouponAndReduce(final FoodInfo food, final double qty,
                                           final String couponCode) {
        // The coupon code is removed from the line first. Math.abs makes the sign of qty
        // irrelevant: 1.0 and -1.0 both lower SaleQty by one, for example from 3 to 2.
        food.removeMtCouponList(couponCode);
        application.getOrderManager().changeOrderSaleQty(food, food.SaleQty - Math.abs(qty));
    }

    /**
     * 从购物车中的美团券菜品移除指定券并减少数量，同步更新赠品和角标。
     */
    private void decreaseMtCouponQty(final FoodInfo food, final double qty,
                                     final String couponCode) {
        // Cart-panel variant of decreaseMtCouponAndReduce. It also marks the cart dirty, re-syncs
        // gifts with -1 and refreshes the badge.
        food.removeMtCouponList(couponCode);
        application.getOrderManager().changeOrderSaleQty(food, food.SaleQty - Math.abs(qty));
        cartDirty = true;
        handleGiftForOrder(food, -1);
        refreshCartBadge();
    }

    /**
     * 确认取消美团券对应的菜品。
     */
    private void cancelMtCouponFood(final String indexStr) {
        // Same index parsing as cancelDyCouponFood. Code 101 makes the Meituan handler drop one
        // coupon and one unit rather than the whole line.
        final int index = StringUtils.parseToInt(indexStr, -1);
        if (index < 0) {
            return;
        }
        final FoodInfo food = application.getOrderManager().getOrderByIndex(index);
        final List<MeituanCouponItem> mtList = food.MtCouponList;
        if (mtList != null && !mtList.isEmpty()) {
            cancelMtCoupons(food.MtCouponList, food, 101);
        }
    }

    /**
     * 不取消美团券，仅从订单中减少对应的菜品。
     */
    private void removeMtCouponItem(final String indexStr) {
        // On the 1005 cancel path no service call is made. The line drops its first coupon code,
        // or "" when it has none, and one unit locally; then gifts and cart visibility are
        // updated.
        final int index = StringUtils.parseToInt(indexStr, -1);
        if (index < 0) {
            return;
        }
        final FoodInfo food = application.getOrderManager().getOrderByIndex(index);
        final List<MeituanCouponItem> mtList = food.MtCouponList;
        decreaseMtCouponAndReduce(food, 1.0,
                mtList != null && !mtList.isEmpty() ? food.MtCouponList.get(0).couponCode : "");
        handleGiftForOrder(food, -1);
        updateCartVisibility(false);
    }

    // ==================== Activity 结果 ====================

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each request code ties back to the call that opened the screen. Most branches act only
        // on RESULT_OK. The exceptions are 17, which continues after any result, and 216, 1003 and
        // 1005, which also handle other results.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode != RESULT_OK) {
                return;
            }
            final double number = PopEditSaleQtyActivity.getOldNumber(data);
            final double newNumber = PopEditSaleQtyActivity.getNewNumber(data);
            // A quantity editor result is ignored when nothing would change: a new food left at
            // zero or below, or a new value equal to the old one. Example: old 2, new 5 commits
            // the pre-order slot and sets it to 5, and the value returned by changeOrderSaleQty
            // becomes the gift direction.
            if (number == 0.0 && newNumber <= 0.0) {
                return;
            }
            if (number == newNumber) {
                return;
            }
            final FoodInfo food = application.getOrderManager().addPreOrderToOrderList();
            handleGiftForOrder(food, application.getOrderManager().changeOrderSaleQty(food, newNumber));
            updateCartVisibility(false);
        } else if (requestCode == 14) {
            if (resultCode != RESULT_OK) {
                return;
            }
            final double number = PopEditSaleQtyActivity.getOldNumber(data);
            final double newNumber = PopEditSaleQtyActivity.getNewNumber(data);
            if (number == 0.0 && newNumber <= 0.0) {
                return;
            }
            if (number == newNumber) {
                return;
            }
            // Same checks for a line edited from the cart, where pendingFood is the line chosen in
            // changeSaleQtyFromCart.
            final int direction = application.getOrderManager().changeOrderSaleQty(pendingFood, newNumber);
            cartDirty = true;
            handleGiftForOrder(pendingFood, direction);
            refreshCartBadge();
        } else if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // After the detail screen returns, only the gift check runs, as an increase on the
            // pre-order slot.
            handleGiftForOrder(application.getOrderManager().getPreOrderFood(), 1);
        } else if (requestCode == 12) {
            if (resultCode != RESULT_OK) {
                return;
            }
            clearOrderListWithCoupons();
        } else if (requestCode == 13) {
            if (resultCode != RESULT_OK) {
                return;
            }
            clearAllAndFinish();
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                // The entered table number is read from the "val" extra and checked in
                // submitTableNo.
                submitTableNo(data.getStringExtra("val"));
            }
        } else if (requestCode == 17) {
            sendOrderAndFinish();
        } else if (requestCode == 216) {
            if (resultCode == RESULT_OK) {
                FWYZLApplication.navToHomeOnRoot(this);
            } else {
                showToastOrMsgBox(R.string.print_failed);
                FWYZLApplication.navToHomeOnRoot(this);
            }
        } else if (requestCode == 1002) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // The editor's ext info is the verify token passed in showDyCouponChoice, and its
            // value is the count to redeem.
            consumeDyCoupon(
                    PopNumbericEditorActivity.getExtInfo(data),
                    PopNumbericEditorActivity.getVal(data),
                    false);
        } else if (requestCode == 1004) {
            if (resultCode != RESULT_OK) {
                return;
            }
            consumeMtCoupon(
                    PopNumbericEditorActivity.getExtInfo(data),
                    PopNumbericEditorActivity.getVal(data));
        } else if (requestCode == 1000) {
            if (resultCode != RESULT_OK) {
                return;
            }
            if (PopCouponSourceListActivity.isDyProductCoupon(data)) {
                scanDyCoupon();
            } else if (PopCouponSourceListActivity.isMtProductCoupon(data)) {
                scanMtCoupon();
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // The confirm box carries the line index as ext info. OK cancels the line's Douyin
                // coupons, while the cancel button removes the line without cancelling them.
                cancelDyCouponFood(ConfirmBoxActivity.getExtInfo(data));
            }
            if (resultCode == RESULT_CANCELED) {
                removeOrderByIndex(ConfirmBoxActivity.getExtInfo(data));
            }
        } else if (requestCode == 1005) {
            if (resultCode == RESULT_OK) {
                // Meituan counterpart of 1003: OK cancels one coupon through the service, and the
                // cancel button only drops one coupon and one unit locally.
                cancelMtCouponFood(ConfirmBoxActivity.getExtInfo(data));
            }
            if (resultCode == RESULT_CANCELED) {
                removeMtCouponItem(ConfirmBoxActivity.getExtInfo(data));
            }
        } else if (requestCode == 1006 && resultCode == RESULT_OK) {
            // When the gift picker returns OK, the cart is updated as for an addition, and the
            // badge is refreshed while the panel is open.
            updateCartVisibility(true);
            if (cartExpanded) {
                refreshCartBadge();
            }
        }
    }
}
