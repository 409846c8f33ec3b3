/*
 * Shows every dish in a sticky-header list that the activity filters itself, and lets the user add
 * or remove dishes from the order held by the application's order manager. Loaded categories are
 * posted to the UI thread, their foods collected in allFoods and the categories indexed by No.
 * filterFoods then copies the matches into filteredFoods, which the adapter displays. Adapter
 * callbacks report positions into filteredFoods, and the handlers turn these into base-class cart
 * calls. Pressing Enter in the search box strips the newline and adds a lone match at once.
 * Leaving through back or the toolbar asks for confirmation while the order has food, and EventBus
 * registration spans onCreate to onDestroy.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.MenuFoodAdapter;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.activity.share.MenuBaseActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import callback.OrderCallbackListener;

import org.greenrobot.eventbus.EventBus;

import bill.BillPaymentInfo;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import util.StringUtils;

public class MenuSimpleActivity extends MenuBaseActivity implements OrderCallbackListener{

    private EditText searchEdit;
    private TextView orderNumberTitleView;
    private TextView orderNumberView;
    /**
     * Kept in a field so code that rewrites the search text can detach it first; otherwise each
     * setText would run filterFoods again from inside filterFoods or the clear button.
     */
    private TextWatcher searchTextWatcher;
    private StickyListHeadersListView listView;
    private TextView emptyHintView;

    /**
     * Raw lists. allFoods holds every loaded dish. filteredFoods is the list given to the adapter,
     * so adapter positions index into it and it must only change inside filterFoods, just before
     * updateDataSource.
     */
    private final List allFoods = new ArrayList();
    private final List filteredFoods = new ArrayList();

    private MenuFoodAdapter adapter;

    /**
     * Maps category No to its CateWithFood and is passed to the adapter together with
     * filteredFoods.
     */
    private final HashMap foodCategoryMap = new HashMap();
    private TextView confirmOrderButton;

    @Override
    public void getBillPaymentInfoCallback(final boolean transportError, final boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {
    }

    @Override
    public void finishBillStepPayCallback(final boolean transportError, final boolean stepPayFinished, String msg) { }

    @Override
    public void getFoodListCallback(boolean isSuccess, String errorMsg, List<CateWithFood> categoriesWithFood) {
        super.getFoodListCallback(isSuccess, errorMsg, categoriesWithFood);
        runOnUiThread(() -> onFoodListLoaded(isSuccess, categoriesWithFood, errorMsg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu_simple);

        // Paired with the unregister call in onDestroy; a second register for the same instance
        // would make EventBus throw.
        EventBus.getDefault().register(this);

        orderNumberView = findViewById(R.id.tvOrderNumber);
        orderNumberTitleView = findViewById(R.id.tvOrderNumberTitle);
        confirmOrderButton = findViewById(R.id.tvConfirmOrderList);
        confirmOrderButton.setOnClickListener(this::onConfirmClick);

        orderNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCart();
            }
        });
        orderNumberTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCart();
            }
        });

        // 点餐
        var orderQuickConfirm = this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;
        if (orderQuickConfirm){
            orderNumberTitleView.setTextSize(18);
            orderNumberTitleView.setText(application.getOrderManager().computeOrderListTotalPriceDesc());
            orderNumberTitleView.setTextColor(getResources().getColor(R.color.ele_red));
            confirmOrderButton.setBackground(getResources().getDrawable(R.drawable.bg_button_red_round));
            confirmOrderButton.setText(getString(R.string.send_order_list));
        } else {
            orderNumberTitleView.setTextSize(14);
            orderNumberTitleView.setText(getString(R.string.str_yidian));
            orderNumberTitleView.setTextColor(getResources().getColor(R.color.black));
            confirmOrderButton.setBackground(getResources().getDrawable(R.drawable.bg_button_blue_round));
            confirmOrderButton.setText(getString(R.string.xuan_hao_le));
        }

        // The toolbar's navigation button follows the same rule as isBackAllowed: with food in the
        // order it shows the confirm with code 13, otherwise it finishes.
        initToolbar(null).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (application.getOrderManager().checkHasOrderFood()) {
                    showConfirm(R.string.exit_menu_and_clear_order_list_confirm, 13);
                } else {
                    finish();
                }
            }
        });

        searchEdit = findViewById(R.id.edtSch);
        emptyHintView = findViewById(R.id.tvSchEmptyHint);

        var couponButtonView = findViewById(R.id.tvCoupon);
        couponButtonView.setVisibility(this.backEnabled ? View.VISIBLE : View.INVISIBLE);
        couponButtonView.setOnClickListener(this::onCouponClick);
        // The last setVisibility call decides, so the coupon button ends up invisible whatever
        // backEnabled is; its click listener stays attached.
        couponButtonView.setVisibility(View.INVISIBLE);

        var searchCloseButton = findViewById(R.id.btnClearSch);
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watcher is detached around setText so clearing does not trigger filtering;
                // filterFoods then runs once explicitly.
                searchEdit.removeTextChangedListener(searchTextWatcher);
                searchEdit.setText(StringUtils.emptyString());
                searchEdit.addTextChangedListener(searchTextWatcher);

                filterFoods();
            }
        });

        // The clear button's listener above reads searchTextWatcher when it is clicked, not when
        // it is created, so it sees this instance.
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                filterFoods();
            }
        };
        searchEdit.addTextChangedListener(searchTextWatcher);

        initCartView();
        getFoodPresenter();
        initDyService();
        initMtService();

        // initListView creates the adapter, which filterFoods and refreshOrderSummary dereference,
        // so it runs before loadFoodList and before onStart.
        initListView();
        initOrderSender();
        loadFoodList();

        this.searchEdit.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered before the order sender, the two services and the presenter are released.
        EventBus.getDefault().unregister(this);

        releaseOrderSender();
        releaseDyService();
        releaseMtService();
        releaseFoodPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        refreshOrderSummary();
    }

    private void onConfirmClick(View v){
        confirmOrder();
    }

    private void confirmOrder(){
        // The cart panel is collapsed before either path; the order list screen is opened with
        // request code 0.
        collapseCart();

        var quickConfirmChecked = this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;
        if (quickConfirmChecked) {
            sendOrder();
        } else {
            OrderListActivity.actionStartForResult(this, 0);
        }
    }

    private void onCouponClick(View v){
        chooseCouponSource();
    }
    /**
     * Returning false stops the back action while the confirm is shown; with an empty order back
     * proceeds normally.
     */
    @Override
    protected boolean isBackAllowed() {
        if (application.getOrderManager().checkHasOrderFood()) {
            showConfirm(R.string.exit_menu_and_clear_order_list_confirm, 13);

            return false;
        }

        return true;
    }

    private void filterFoods() {
        String searchContent = searchEdit.getText().toString();
        // Text that is empty or only whitespace counts as no search: whitespace such as "  " or a
        // lone "\n" is cleared, with the watcher detached to avoid re-entry, and every dish is
        // shown.
        if (StringUtils.isNullOrTrimEmpty(searchContent)) {
            // Empty search
            if (!searchEdit.getText().toString().isEmpty()) {
                searchEdit.removeTextChangedListener(searchTextWatcher);
                searchEdit.setText(StringUtils.emptyString());
                searchEdit.addTextChangedListener(searchTextWatcher);
            }
            filteredFoods.clear();
            filteredFoods.addAll(allFoods);

            // In this branch the hint shows only when no dishes have loaded.
            if (filteredFoods.isEmpty()){
                emptyHintView.setVisibility(View.VISIBLE);
            } else {
                emptyHintView.setVisibility(View.INVISIBLE);
            }

            adapter.updateDataSource(filteredFoods, foodCategoryMap);

            adapter.notifyDataSetChanged();

            return;
        }

        // Search

        // check if keyboard "Enter" is pressed
        boolean enterPressed = false;
        // The text is not blank here, so it has at least one character and charAt is in range. A
        // trailing newline means Enter was pressed: "12\n" becomes "12", the box is rewritten with
        // the cursor at the end, and only that last newline is removed.
        if (searchContent.charAt(searchContent.length() - 1) == '\n') {
            enterPressed = true;

            // truncate the trailing newline
            searchContent = searchContent.substring(0, searchContent.length() - 1);
            searchEdit.removeTextChangedListener(searchTextWatcher);
            searchEdit.setText(searchContent);
            searchEdit.setSelection(searchEdit.getText().length());
            searchEdit.addTextChangedListener(searchTextWatcher);
        }

        // Lowercased with the default locale and matched as a substring of FoodNo, FoodName or
        // SpellName, each passed through notNullString. The else-if chain adds each dish at most
        // once, even if several fields match; for example "ab" matches FoodNo "AB01".
        searchContent = searchContent.toLowerCase();

        filteredFoods.clear();
        for (FoodInfo foodItem : (List<FoodInfo>) allFoods) {
            if (StringUtils.notNullString(foodItem.FoodNo).toLowerCase()
                    .contains(searchContent)) {
                filteredFoods.add(foodItem);
            } else if (StringUtils.notNullString(foodItem.FoodName).toLowerCase()
                    .contains(searchContent)) {
                filteredFoods.add(foodItem);
            } else if (StringUtils.notNullString(foodItem.SpellName).toLowerCase()
                    .contains(searchContent)) {
                filteredFoods.add(foodItem);
            }
        }

        if (filteredFoods.isEmpty()){
            emptyHintView.setVisibility(View.VISIBLE);
            // On Enter with no match, the text is selected so the next typing replaces it, and a
            // short "not found" toast is shown.
            if (enterPressed){
                searchEdit.selectAll();
                showLongOrShortToast(getString(R.string.sch_empty_short));
            }
        } else {
            emptyHintView.setVisibility(View.INVISIBLE);
        }

        // filteredFoods already holds the new result, so position 0 is the lone match. onItemAdded
        // adds it and selects the text before the adapter is refreshed below.
        if (enterPressed && filteredFoods.size() == 1){
            onItemAdded(0);
        }

        adapter.updateDataSource(filteredFoods, foodCategoryMap);

        adapter.notifyDataSetChanged();
    }

    private void refreshOrderSummary(){
        var quickConfirmChecked =
                this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;

        // Joins the currency symbol and the price description with nothing between them, as in
        // refreshCartBadge.
        if (quickConfirmChecked){
            orderNumberTitleView.setText(String.format("%s%s", getString(R.string.currency_symbol), application.getOrderManager().computeOrderListTotalPriceDesc()));
        }

        orderNumberView.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        // Redraws every row so per-dish quantities follow the order.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshCartView() {
        refreshOrderSummary();
    }

    @Override
    protected void updateCartVisibility(boolean isSuccess) {
        refreshOrderSummary();
    }

    /**
     * allFoods is appended to, never cleared, so each successful load adds its dishes after those
     * already held. Each FoodList must be non-null, because ArrayList.addAll throws
     * NullPointerException on null.
     */
    private void onFoodListLoaded(boolean isSuccess, List<CateWithFood> categoriesWithFood, String errorMsg) {
        if(isSuccess && categoriesWithFood != null) {
            for (CateWithFood categoryWithFood : categoriesWithFood) {
                // A later category with the same No replaces the earlier map entry, but its foods
                // are still appended.
                foodCategoryMap.put(categoryWithFood.No, categoryWithFood);
                allFoods.addAll(categoryWithFood.FoodList);
            }

            // Runs the current search text against the new data, so a query typed during loading
            // still applies.
            filterFoods();
        } else {
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.loading_failed), errorMsg));
        }
    }

    private void initListView(){
        // The guard means the list, its scroll listener and the adapter are created only once,
        // even if this method is called again.
        if (listView == null){
            listView = findViewById(R.id.listViewMenu);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            break;
                        // Only a fling hides the keyboard; idle and touch scrolling leave it as it
                        // is.
                        case SCROLL_STATE_FLING:
                            hideKeyboard();
                            break;
                    }
                }

                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem,
                                     final int visibleItemCount, final int totalItemCount) {
                }
            });
            // The listener reports positions, which the handlers below resolve against
            // filteredFoods.
            adapter = new MenuFoodAdapter(this, application, new MenuFoodAdapter.MenuFoodListener() {
                @Override
                public void onAdd(int pos) {
                    onItemAdded(pos);
                }

                @Override
                public void onRemove(int pos) {
                    onItemRemoved(pos);
                }

                @Override
                public void onChange(int pos) {
                    onItemQtyChanged(pos);
                }
            });
            listView.setAdapter(adapter);
        }
    }

    private void onItemAdded(int pos){
        // pos must be a valid index into filteredFoods; this holds because filterFoods hands that
        // same list to the adapter each time it changes it.
        addFood((FoodInfo) filteredFoods.get(pos));

        scaleAnimateToView(1.8f, 100, orderNumberView);

        searchEdit.selectAll();
    }

    private void onItemQtyChanged(int pos){
        // A quantity change goes through addFoodFromList and neither animates the badge nor
        // selects the text.
        addFoodFromList((FoodInfo) filteredFoods.get(pos));
    }

    private void onItemRemoved(int pos){
        // Removes a single unit of the dish at pos, matched by FoodNo.
        decreaseOneByFoodNo(((FoodInfo) filteredFoods.get(pos)).FoodNo);

        scaleAnimateToView(1.8f, 100, orderNumberView);

        searchEdit.selectAll();
    }

    /**
     * Besides the totals, this reloads the cart panel's adapter from the order list without
     * details; refreshOrderSummary refreshes the menu list instead.
     */
    @Override
    protected void refreshCartBadge() {
        var quickConfirmChecked =
                this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;

        if (quickConfirmChecked){
            orderNumberTitleView.setText(String.format("%s%s", getString(R.string.currency_symbol), application.getOrderManager().computeOrderListTotalPriceDesc()));
        }

        orderNumberView.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        cartAdapter.updateDataSource(application.getOrderManager().getOrderListWithoutDetails());
        cartAdapter.notifyDataSetChanged();
    }

    public static void actionStartForResult(Context context, int requestCode) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Intent intent = new Intent(context, MenuSimpleActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
