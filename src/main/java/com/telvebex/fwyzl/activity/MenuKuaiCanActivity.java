/*
 * Serves as the home menu in kuaiCan mode, with the same category and food lists as the table menu
 * plus a side menu, a home header and extra services started in onCreate. One condition,
 * isKuaiCanMode() together with KuaiCanQuickConfirmAndPay, decides the behaviour. When it is true,
 * the summary shows the total price in red and the confirm button sends the order directly. When
 * it is false, the summary shows a fixed label and confirm opens the order list screen. Back never
 * leaves the screen normally: it either closes the side menu or starts a delayed app exit.
 */
package com.telvebex.fwyzl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.fwyzl.activity.share.MenuHomeBaseActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callback.OrderCallbackListener;

import org.greenrobot.eventbus.EventBus;

import bill.BillPaymentInfo;

import app.adapter.FoodMenuAdapter2;
import app.adapter.MenuCateAdapter;

public class MenuKuaiCanActivity extends MenuHomeBaseActivity implements OrderCallbackListener {

    private MenuCateAdapter leftAdapter;
    private FoodMenuAdapter2 rightAdapter;
    private RecyclerView rightListView;

    /**
     * Empty until the food load succeeds; both adapters read it together with selectedCateIndex.
     */
    private List<CateWithFood> foodCategories;
    /**
     * orderPriceView holds either the price or a label, depending on the mode; orderQtyView always
     * holds the total quantity.
     */
    private TextView orderPriceView, orderQtyView;
    private TextView confirmButton;

    private int selectedCateIndex;

    /**
     * index is the row's position within the selected category's FoodList; the quantity view
     * pulses after the add.
     */
    private void addFoodAndAnimate(int index) {
        addFood(foodCategories.get(selectedCateIndex).FoodList.get(index));
        scaleAnimateToView(1.8f, 100, orderQtyView);
    }

    private void openFoodDetail(int index) {
        addFoodFromList(foodCategories.get(selectedCateIndex).FoodList.get(index));
    }

    /**
     * The cart is collapsed first in both branches; the same condition as in onCreate picks
     * sendOrder or the order list screen (request code 0), so the button label set there matches
     * what happens.
     */
    private void submitOrder() {
        collapseCart();
        if (getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay) {
            sendOrder();
        } else {
            OrderListActivity.actionStartForResult(this, 0);
        }
    }

    /**
     * Every row is rebound, as in the table menu.
     */
    private void onFoodListLoaded(boolean succ, List<CateWithFood> items, String msg) {
        // As in the table menu, a null list is treated as a failure.
        if (succ && items != null) {
            foodCategories = items;

            leftAdapter.updateDataSource(items);
            rightAdapter.updateDataSource(foodCategories);

            leftAdapter.notifyDataSetChanged();
            rightAdapter.notifyDataSetChanged();
        } else {
            // e.g. resource text "Load failed" and message "timeout" give "Load failed(timeout)".
            String f = getString(R.string.loading_failed);
            String text = String.format(Locale.CHINA, "%s(%s)", f, msg);
            showToastOrMsgBox(text);
        }
    }

    /**
     * Collapses the cart first, so the side menu does not open over an expanded cart.
     */
    private void onMenuClick(View v) {
        collapseCart();
        showSideMenu();
    }

    private void onCouponClick(View v) {
        chooseCouponSource();
    }

    private void onSearchClick(View v) {
        openSearch();
    }

    private void onConfirmClick(View v) {
        submitOrder();
    }

    private void onOrderQtyClick(View v) {
        toggleCart();
    }

    private void onOrderPriceClick(View v) {
        toggleCart();
    }

    private void openSearch() {
        MenuSearchActivity.actionStartForResult(this, 15);
    }

    /**
     * The price is written only when kuaiCan mode and the KuaiCanQuickConfirmAndPay flag are both
     * on, and then with the currency symbol in front; for example, symbol S and total 12.50 give
     * S12.50. Otherwise the view keeps the label set in onCreate.
     */
    private void refreshOrderSummary() {
        if (getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay) {
            orderPriceView.setText(String.format("%s%s", getString(R.string.currency_symbol), application.getOrderManager().computeOrderListTotalPriceDesc()));
        }

        // The quantity is set in both modes, and both lists are rebound so their rows match the
        // order.
        orderQtyView.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * One unit is removed by FoodNo, and then the quantity view pulses.
     */
    private void removeFoodAndAnimate(int index) {
        decreaseOneByFoodNo(foodCategories.get(selectedCateIndex).FoodList.get(index).FoodNo);
        scaleAnimateToView(1.8f, 100, orderQtyView);
    }

    /**
     * Both adapters take the new index before rebinding; the food list then returns to its first
     * row for the new category.
     */
    private void selectCate(int index) {
        selectedCateIndex = index;

        rightAdapter.updateSelectedCateIndex(selectedCateIndex);

        leftAdapter.updateSelectedCateIndex(selectedCateIndex);
        leftAdapter.notifyDataSetChanged();

        rightAdapter.notifyDataSetChanged();
        rightListView.smoothScrollToPosition(0);
    }

    private void onFoodImageClickNoop(int pos) {
    }

    private void initLeftList() {
        RecyclerView leftListView = (RecyclerView) findViewById(R.id.leftListView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        leftListView.setLayoutManager(layoutManager);
        leftListView.setItemAnimator(null);

        // A tapped category position becomes the shared selectedCateIndex through selectCate.
        leftAdapter = new MenuCateAdapter(this, application, pos -> selectCate(pos));
        leftAdapter.updateDataSource(foodCategories);
        leftAdapter.updateSelectedCateIndex(selectedCateIndex);
        leftListView.setAdapter(leftAdapter);
    }

    private void initRightList() {
        rightListView = (RecyclerView) findViewById(R.id.rightListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rightListView.setLayoutManager(layoutManager);
        rightListView.setItemAnimator(null);

        // Row events: the quantity control opens the food through addFoodFromList, image taps are
        // ignored, and add or remove change the order by one unit.
        rightAdapter = new FoodMenuAdapter2(this, getAppConfig(),
                backEnabled, application, new FoodMenuAdapter2.FoodActionListener() {
            @Override
            public void onItemQtyChange(int pos) {
                openFoodDetail(pos);
            }

            @Override
            public void onItemImageClick(int pos) {
                onFoodImageClickNoop(pos);
            }

            @Override
            public void onItemAdd(final int pos) {
                addFoodAndAnimate(pos);
            }

            @Override
            public void onItemRemove(final int pos) {
                removeFoodAndAnimate(pos);
            }
        });

        rightAdapter.updateDataSource(foodCategories);
        rightAdapter.updateSelectedCateIndex(selectedCateIndex);
        rightListView.setAdapter(rightAdapter);
    }

    @Override
    protected boolean isBackAllowed() {
        // back closes the side menu first, otherwise it exits the app
        if (sideMenu.isShowing) {
            hideSideMenu();
            return false;
        } else {
            // Both branches return false, so the default back handling never runs here; leaving
            // goes only through exitAppDelay.
            application.exitAppDelay();
            return false;
        }
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {

    }

    @Override
    public void getFoodListCallback(boolean succ, String msg, List<CateWithFood> foodsList) {
        // The base class sees the result first; the rebinding is posted to the UI thread, where
        // RecyclerView changes must happen.
        super.getFoodListCallback(succ, msg, foodsList);
        runOnUiThread(() -> onFoodListLoaded(succ, foodsList, msg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_kuaican);

        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        foodCategories = new ArrayList<>();

        findViewById(R.id.imgMenu).setOnClickListener(this::onMenuClick);

        TextView tvCoupon = (TextView) findViewById(R.id.tvCoupon);
        tvCoupon.setVisibility(backEnabled ? View.VISIBLE : View.INVISIBLE);
        tvCoupon.setOnClickListener(this::onCouponClick);
        tvCoupon.setVisibility(View.INVISIBLE);

        findViewById(R.id.tvSearch).setOnClickListener(this::onSearchClick);

        orderPriceView = (TextView) findViewById(R.id.tvOrderNumberTitle);
        orderQtyView = (TextView) findViewById(R.id.tvOrderNumber);
        confirmButton = (TextView) findViewById(R.id.tvConfirmOrderList);
        confirmButton.setOnClickListener(this::onConfirmClick);

        orderQtyView.setOnClickListener(this::onOrderQtyClick);
        orderPriceView.setOnClickListener(this::onOrderPriceClick);

        if (getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay) {
            // setTextSize(float) uses scaled pixels: 18 for the price and 14 for the label.
            orderPriceView.setTextSize(18);
            // Written here without the currency symbol; onStart runs next and calls
            // refreshOrderSummary, which rewrites the text with the symbol in front.
            orderPriceView.setText(application.getOrderManager().computeOrderListTotalPriceDesc());
            orderPriceView.setTextColor(getResources().getColor(R.color.ele_red));
            confirmButton.setBackground(getResources().getDrawable(R.drawable.bg_button_red_round));
            confirmButton.setText(getString(R.string.send_order_list));
        } else {
            orderPriceView.setTextSize(14);
            orderPriceView.setText(getString(R.string.str_yidian));
            orderPriceView.setTextColor(getResources().getColor(R.color.black));
            confirmButton.setBackground(getResources().getDrawable(R.drawable.bg_button_blue_round));
            confirmButton.setText(getString(R.string.xuan_hao_le));
        }

        // The lists are built before loadFoodList, because the load result rebinds both adapters.
        initLeftList();
        initRightList();

        initCartView();
        getFoodPresenter();
        loadFoodList();
        initKuaiCanServices();
        initOrderSender();
        initDyService();
        initMtService();
        initHomeHeader(null);
        initHomeServices();
        checkDogNo(getAppConfig().DogNo);
    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the EventBus registration, presenter, services and order sender set up in
        // onCreate.
        EventBus.getDefault().unregister(this);
        releaseFoodPresenter();
        releaseDyService();
        releaseMtService();
        releaseOrderSender();
        releaseKuaiCanServices();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Brings the price, quantity and rows up to date whenever the screen becomes visible, e.g.
        // after the order list screen closes.
        refreshOrderSummary();
    }

    @Override
    protected void refreshCartBadge() {
        // Same price rule as refreshOrderSummary, but this hook also reloads the cart list and
        // does not rebind the menu lists.
        if (getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay) {
            orderPriceView.setText(String.format("%s%s", getString(R.string.currency_symbol), application.getOrderManager().computeOrderListTotalPriceDesc()));
        }

        orderQtyView.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        cartAdapter.updateDataSource(application.getOrderManager().getOrderListWithoutDetails());
        cartAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshCartView() {
        refreshOrderSummary();
    }

    @Override
    protected void updateCartVisibility(boolean add) {
        refreshOrderSummary();
    }
}
