/*
 * Shows a table menu as two linked lists: categories on the left and the foods of the selected
 * category on the right. Both adapters read the same foodCategories list and selectedCateIndex.
 * Tapping a category changes the index on both adapters and rebinds them. Row actions on the right
 * turn an adapter position into a food of the selected category and pass it to the base-class
 * order methods. onCreate builds the views and then starts the food load, whose callback swaps in
 * the loaded categories on the UI thread. Leaving by the back key or the toolbar asks for
 * confirmation while the order still holds food.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.fwyzl.activity.share.MenuBaseActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import bill.BillPaymentInfo;

import app.adapter.FoodMenuAdapter2;
import app.adapter.MenuCateAdapter;

public class MenuActivity extends MenuBaseActivity {

    private RecyclerView rightListView;
    private LinearLayoutManager rightLayoutManager;
    private MenuCateAdapter leftAdapter;
    private FoodMenuAdapter2 rightAdapter;
    /**
     * Set to an empty list in onCreate so both adapters get a non-null source before the load
     * finishes; a successful load replaces it whole.
     */
    private List<CateWithFood> foodCategories;

    /**
     * Index into foodCategories, shared with both adapters; every right-hand position is resolved
     * against this category's FoodList, so it must stay inside foodCategories' range.
     */
    private int selectedCateIndex;

    private TextView tvTitle, tvOrderNumber;

    /**
     * index is a position within the selected category's FoodList, e.g. index 2 with
     * selectedCateIndex 1 adds foodCategories[1].FoodList[2]; the order count view is then pulsed
     * with scaleAnimateToView(1.8f, 100).
     */
    private void addFoodAndAnimate(int index) {
        addFood(foodCategories.get(selectedCateIndex).FoodList.get(index));
        scaleAnimateToView(1.8f, 100, tvOrderNumber);
    }

    private void openFoodDetail(int index) {
        addFoodFromList(foodCategories.get(selectedCateIndex).FoodList.get(index));
    }

    /**
     * Collapses the cart before opening the order list with request code 0.
     */
    private void openOrderList() {
        collapseCart();
        OrderListActivity.actionStartForResult(this, 0);
    }

    /**
     * The whole food list is rebound, since the new list may hold a different number of foods.
     */
    private void onFoodListLoaded(boolean succ, List<CateWithFood> items, String msg) {
        // A null list counts as a failure even when succ is true.
        if (succ && items != null) {
            foodCategories = items;
            leftAdapter.updateDataSource(items);
            leftAdapter.notifyDataSetChanged();

            rightAdapter.updateDataSource(foodCategories);
            rightAdapter.notifyDataSetChanged();
        } else {
            // The failure text joins the resource text and the message, e.g. "Load failed" and
            // "timeout" give "Load failed(timeout)".
            String f = getString(R.string.loading_failed);
            String text = String.format(Locale.CHINA, "%s(%s)", f, msg);
            showToastOrMsgBox(text);
        }
    }

    private void onOrderListClick(View v) {
        openOrderList();
    }
    private void onOrderNumberClick(View v) {
        toggleCart();
    }

    private void onOrderTitleClick(View v) {
        toggleCart();
    }

    private void onSearchClick(View v) {
        openSearch();
    }

    private void onCouponClick(View v) {
        chooseCouponSource();
    }

    private void openSearch() {
        MenuSearchActivity.actionStartForResult(this, 15);
    }

    /**
     * Called from onStart, refreshCartView and updateCartVisibility; after the count text is set,
     * both lists are rebound so their rows redraw from the current order state.
     */
    private void refreshOrderCount() {
        tvOrderNumber.setText(application.getOrderManager().getOrderListTotalQtyDesc());
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * Removes one unit by the food's FoodNo rather than passing the FoodInfo, then pulses the
     * count view as adding does.
     */
    private void removeFoodAndAnimate(int index) {
        decreaseOneByFoodNo(foodCategories.get(selectedCateIndex).FoodList.get(index).FoodNo);
        scaleAnimateToView(1.8f, 100, tvOrderNumber);
    }

    /**
     * Both adapters get the new index before notifyDataSetChanged, or the right list would rebind
     * against the old category; the list then scrolls to its first row because the old offset
     * belonged to another category.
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

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        leftListView.setLayoutManager(layoutManager);
        // With no item animator, the full rebinds used throughout this class redraw rows in place.
        leftListView.setItemAnimator(null);

        // The adapter reports the tapped category position, and selectCate stores it as the shared
        // index.
        leftAdapter = new MenuCateAdapter(this, application, pos -> selectCate(pos));
        leftAdapter.updateDataSource(foodCategories);
        leftAdapter.updateSelectedCateIndex(selectedCateIndex);
        leftListView.setAdapter(leftAdapter);
    }

    private void initRightList() {
        rightListView = (RecyclerView) findViewById(R.id.rightListView);
        rightLayoutManager = new LinearLayoutManager(this);
        rightListView.setLayoutManager(rightLayoutManager);
        rightListView.setItemAnimator(null);

        // Maps row events: the quantity control opens the food through addFoodFromList, image taps
        // do nothing, and add or remove change the order by one and pulse the count view.
        rightAdapter = new FoodMenuAdapter2(this, getAppConfig(), backEnabled,
                application, new FoodMenuAdapter2.FoodActionListener() {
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

    /**
     * context must be an Activity or the cast throws ClassCastException; the result returns to
     * that activity's onActivityResult with requestCode.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, MenuActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {

    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {

    }

    @Override
    protected boolean isBackAllowed() {
        // Returning false stops the default back handling; the confirmation uses code 13, the same
        // as the toolbar button below.
        if (application.getOrderManager().checkHasOrderFood()) {
            showConfirm(R.string.exit_menu_and_clear_order_list_confirm, 13);
            return false;
        }
        return true;
    }

    @Override
    public void getFoodListCallback(boolean succ, String msg, List<CateWithFood> foodsList) {
        super.getFoodListCallback(succ, msg, foodsList);
        // The base class handles the result first; the adapter updates are posted to the UI thread
        // because RecyclerView may only be changed there.
        runOnUiThread(() -> onFoodListLoaded(succ, foodsList, msg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // Registered here and unregistered in onDestroy, so the registration spans the activity's
        // lifetime.
        EventBus.getDefault().register(this);

        tvOrderNumber = (TextView) findViewById(R.id.tvOrderNumber);
        TextView tvOrderNumberTitle = (TextView) findViewById(R.id.tvOrderNumberTitle);
        findViewById(R.id.tvNavToOrderList).setOnClickListener(this::onOrderListClick);
        tvOrderNumber.setOnClickListener(this::onOrderNumberClick);
        tvOrderNumberTitle.setOnClickListener(this::onOrderTitleClick);

        tvTitle = (TextView) findViewById(R.id.tvTitle);

        findViewById(R.id.tvSearch).setOnClickListener(this::onSearchClick);

        TextView tvCoupon = (TextView) findViewById(R.id.tvCoupon);
        tvCoupon.setVisibility(backEnabled ? View.VISIBLE : View.INVISIBLE);
        tvCoupon.setOnClickListener(this::onCouponClick);
        tvCoupon.setVisibility(View.INVISIBLE);

        // Must be set before initLeftList and initRightList, which hand this list to the adapters.
        foodCategories = new ArrayList<>();

        initToolbar(null).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as isBackAllowed, so the navigation button and the back key behave
                // alike.
                if (application.getOrderManager().checkHasOrderFood()) {
                    showConfirm(R.string.exit_menu_and_clear_order_list_confirm, 13);
                } else {
                    finish();
                }
            }
        });

        // The lists are built before loadFoodList, since a load result rebinds both adapters
        // through onFoodListLoaded.
        initLeftList();
        initRightList();

        initCartView();
        getFoodPresenter();
        initOrderSender();
        initDyService();
        initMtService();
        loadFoodList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: the EventBus registration, services, order sender and presenter set up
        // there are released here.
        EventBus.getDefault().unregister(this);
        releaseDyService();
        releaseMtService();
        releaseOrderSender();
        releaseFoodPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a table change made on another screen shows on return.
        tvTitle.setText(application.getTableManager().getCurrTableNoAndName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Brings the count and rows up to date whenever the screen becomes visible again, e.g.
        // after the order list or search screen closes.
        refreshOrderCount();
    }

    @Override
    protected void refreshCartBadge() {
        // Unlike refreshOrderCount, this also reloads the cart list from the order list without
        // details, and it does not rebind the menu lists.
        tvOrderNumber.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        cartAdapter.updateDataSource(application.getOrderManager().getOrderListWithoutDetails());
        cartAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshCartView() {
        refreshOrderCount();
    }

    @Override
    protected void updateCartVisibility(boolean add) {
        refreshOrderCount();
    }
}
