/*
 * Lets the user pick gift foods from gift categories that the order manager already holds, using
 * the same layout as the table menu: categories on the left, foods on the right. Picks go into a
 * temporary gift list in the order manager. Checking a row adds the food with its GiftQty, and
 * unchecking removes it. Confirm moves the temporary gifts into the order list and returns
 * RESULT_OK. The temporary list is cleared on create and on destroy, so unconfirmed picks do not
 * carry over between visits.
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
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.activity.share.MenuBaseActivity;
import com.telvebex.fwyzl.model.FoodGiftData;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import bill.BillPaymentInfo;

import util.StringUtils;

import app.adapter.GiftFoodAdapter;
import app.adapter.MenuCateAdapter;

public class MenuGiftActivity extends MenuBaseActivity {

    private RecyclerView rightListView;
    private LinearLayoutManager rightLayoutManager;

    private MenuCateAdapter leftAdapter;
    private GiftFoodAdapter rightAdapter;

    /**
     * Taken from the order manager in setupFoodList and handed back whole when the gifts are
     * confirmed.
     */
    private FoodGiftData foodGiftData;
    private List<CateWithFood> foodCategories;

    private int selectedCateIndex;

    /**
     * The food is added with its own GiftQty in one call, e.g. a GiftQty of 2 adds two units at
     * once.
     */
    private void addGiftItem(int index) {
        FoodInfo foodInfo = foodCategories.get(selectedCateIndex).FoodList.get(index);
        addFoodWithQty(foodInfo, foodInfo.GiftQty);
    }

    private void confirmGifts() {
        // Done before setResult and finish, so the caller's RESULT_OK handling already finds the
        // gifts handed over; the result intent carries no extras.
        application.getOrderManager().addTmpGiftToOrderList(foodGiftData);
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onConfirmClick(View v) {
        confirmGifts();
    }

    private void refreshGiftLists() {
        leftAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * Removal goes straight to the order manager's temporary gift list, so both lists are rebound
     * here.
     */
    private void removeGiftItem(int index) {
        FoodInfo foodInfo = foodCategories.get(selectedCateIndex).FoodList.get(index);
        application.getOrderManager().removeTmpGiftOrder(foodInfo);
        refreshGiftLists();
    }

    /**
     * Same order as the table menu: both adapters take the new index before rebinding, and then
     * the food list scrolls to its top.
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

        rightAdapter = new GiftFoodAdapter(this, getAppConfig(), backEnabled, application, new GiftFoodAdapter.OnGiftFoodActionListener() {
            @Override
            public void onItemCheck(int pos, boolean checked) {
                // an already checked gift is removed, otherwise it is added
                if (checked) {
                    removeGiftItem(pos);
                } else {
                    addGiftItem(pos);
                }
            }

            @Override
            public void onItemImageClick(int pos) {
                onFoodImageClickNoop(pos);
            }
        });

        rightAdapter.updateDataSource(foodCategories);
        rightAdapter.updateSelectedCateIndex(selectedCateIndex);
        rightListView.setAdapter(rightAdapter);
    }

    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, MenuGiftActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {

    }

    /**
     * Left empty, so no food-list result replaces the gift categories set up by setupFoodList.
     */
    @Override
    public void getFoodListCallback(boolean succ, String msg, List<CateWithFood> foodsList) {

    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_gift);

        findViewById(R.id.tvConfirm).setOnClickListener(this::onConfirmClick);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.gift_menu_title));

        foodCategories = new ArrayList<>();

        initToolbar(null);
        initLeftList();
        initRightList();
        initCartView();
        getFoodPresenter();

        // Clears any leftover temporary gifts before the lists are filled, so each visit starts
        // with an empty temporary gift list.
        application.getOrderManager().clearTmpGiftOrderList();

        // Must follow initLeftList and initRightList, because it calls both adapters directly.
        setupFoodList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unconfirmed picks are dropped when the screen closes without a confirm; after a confirm
        // they have already been passed to addTmpGiftToOrderList.
        application.getOrderManager().clearTmpGiftOrderList();
        releaseFoodPresenter();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds both lists each time the screen becomes visible.
        refreshGiftLists();
    }

    public void setupFoodList() {
        foodGiftData = application.getOrderManager().getFoodGiftData();
        foodCategories = foodGiftData.CatesWithFoods;
        // Calls the base-class handler directly with success and an empty message, because this
        // class's own getFoodListCallback is empty; the base class thus receives the gift
        // categories as if they had been loaded.
        super.getFoodListCallback(true, StringUtils.emptyString(), foodCategories);
        leftAdapter.updateDataSource(foodCategories);
        leftAdapter.notifyDataSetChanged();

        rightAdapter.updateDataSource(foodCategories);
        rightAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshCartBadge() {

    }

    @Override
    protected void refreshCartView() {

    }

    @Override
    protected void updateCartVisibility(boolean add) {
        // Gift changes reported through this hook rebind both lists, while the badge and cart
        // hooks above do nothing on this screen.
        refreshGiftLists();
    }
}
