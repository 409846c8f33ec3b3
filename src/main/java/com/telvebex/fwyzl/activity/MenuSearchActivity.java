/*
 * Shows a searchable, flat list of every dish for the current table and lets the user change the
 * order kept by the application's order manager. Loaded categories reach getFoodListCallback, are
 * posted to the UI thread, flattened and handed to FoodMenuAdapter; each edit of the search box
 * passes the raw text to that adapter. Adapter item events go to base-class cart methods, and the
 * base class's refresh hooks re-read quantity and price totals from the order manager. When
 * isKuaiCanMode() and KuaiCanQuickConfirmAndPay both hold, confirming sends the order directly;
 * otherwise it opens OrderListActivity.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FoodMenuAdapter;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.fwyzl.activity.share.MenuBaseActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callback.OrderCallbackListener;

import bill.BillPaymentInfo;

import util.StringUtils;

public class MenuSearchActivity extends MenuBaseActivity implements OrderCallbackListener {

    @Override
    public void getBillPaymentInfoCallback(final boolean transportError, final boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {

    }

    @Override
    public void finishBillStepPayCallback(final boolean transportError, final boolean stepPayFinished, String msg) { }

    @Override
    public void getFoodListCallback(boolean isSuccess, String errorMsg, List<CateWithFood> categoriesWithFood) {
        // The base class handles the result first; runOnUiThread then makes sure the adapter and
        // the toast are touched only on the main thread, whichever thread delivered the callback.
        super.getFoodListCallback(isSuccess, errorMsg, categoriesWithFood);

        runOnUiThread(() -> onFoodListLoaded(isSuccess, categoriesWithFood, errorMsg));
    }

    private TextView titleView;
    private EditText searchEdit;
    private TextView orderNumberView;
    private TextView orderNumberTitleView;
    private RecyclerView searchListView;
    private LinearLayoutManager layoutManager;
    /**
     * Created in initSearchList; onFoodListLoaded, updateSearchContent and refreshOrderTotal all
     * dereference it.
     */
    private FoodMenuAdapter searchAdapter;
    private TextView confirmOrderButton;

    @Override
    protected void onActivityResult(int i, int i1, Intent intent) {
        super.onActivityResult(i, i1, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_menu_search);

        // 标题
        titleView = findViewById(R.id.tvTitle);
        searchEdit = findViewById(R.id.edtSch);

        // 点餐数
        orderNumberView = findViewById(R.id.tvOrderNumber);
        orderNumberTitleView = findViewById(R.id.tvOrderNumberTitle);
        // 确定
        confirmOrderButton = findViewById(R.id.tvConfirmOrderList);
        confirmOrderButton.setOnClickListener(this::onConfirmClick);
        // The quantity badge and its title both open or close the cart panel.
        orderNumberView.setOnClickListener(this::onOrderNumberClick);
        orderNumberTitleView.setOnClickListener(this::onOrderNumberTitleClick);

        // 清空
        findViewById(R.id.btnClearSch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText fires the watcher below, and updateSearchContent is also called
                // directly.
                searchEdit.setText(StringUtils.emptyString());

                updateSearchContent();
            }
        });
        // 搜索
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                updateSearchContent();
            }
        });

        // 点餐
        var kuaiCanQuickConfirmAndPay = this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;
        if (kuaiCanQuickConfirmAndPay){
            orderNumberTitleView.setTextSize(18);
            // Here the price is shown without the currency symbol; refreshOrderTotal runs from
            // onStart, which comes after onCreate, and rewrites it with the symbol in front.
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

        // 返回
        initToolbar(null);
        // 点餐列表初始化
        initCartView();
        // initSearchList must run before loadFoodList, since the load result is written into
        // searchAdapter; it must also run before onStart, whose refreshOrderTotal calls
        // notifyDataSetChanged on that adapter.
        getFoodPresenter();
        // 列表
        initSearchList();
        initOrderSender();
        // 获取菜品
        loadFoodList();

        this.searchEdit.requestFocus();
    }

    /**
     * 搜索开始
     */
    private void updateSearchContent() {
        // The text is passed unchanged, including an empty string after a clear; the adapter
        // decides what matches.
        String searchContent = searchEdit.getText().toString();

        searchAdapter.updateSearchContent(searchContent);
    }

    private void initSearchList(){
        this.searchListView = findViewById(R.id.searchListView);

        layoutManager = new LinearLayoutManager(this);
        searchListView.setLayoutManager(layoutManager);
        // With no item animator, quantity redraws after notifyDataSetChanged show no change
        // animation.
        searchListView.setItemAnimator(null);

        // The listener receives the FoodInfo itself, so the handlers below do not need to map the
        // position back to a list.
        this.searchAdapter = new FoodMenuAdapter(this, this.getAppConfig(), backEnabled, application, new FoodMenuAdapter.FoodItemListener() {
            @Override
            public void onItemAdd(FoodInfo foodItem, int pos) {
                onItemAdded(foodItem, pos);
            }

            @Override
            public void onItemRemove(FoodInfo foodItem, int pos) {
                onItemRemoved(foodItem, pos);
            }

            @Override
            public void onItemQtyChange(FoodInfo foodItem, int pos) {
                onItemQtyChanged(foodItem, pos);
            }

            @Override
            public void onItemImageClick(FoodInfo foodItem, int pos) {
                onItemImageClicked(foodItem, pos);
            }
        });

        // The list starts with null data and is filled when onFoodListLoaded runs.
        searchAdapter.updateDataSource(null);
        searchListView.setAdapter(searchAdapter);
    }

    /**
     * After the food is added to the order, the badge scales by 1.8 with a duration argument of
     * 100. Selecting the query text means the next keystroke replaces it, ready for the next
     * search.
     */
    private void onItemAdded(FoodInfo foodItem, int pos){
        addFood(foodItem);

        scaleAnimateToView(1.8f, 100, orderNumberView);

        searchEdit.selectAll();
    }

    private void onItemImageClicked(FoodInfo foodItem, int pos){

    }

    private void onItemQtyChanged(FoodInfo foodItem, int pos){
        // A quantity change goes through addFoodFromList rather than addFood, and neither animates
        // the badge nor selects the text.
        addFoodFromList(foodItem);
    }

    private void onItemRemoved(FoodInfo foodItem, int pos){
        // Removes a single unit, matched by FoodNo.
        decreaseOneByFoodNo(foodItem.FoodNo);
        scaleAnimateToView(1.8f, 100, orderNumberView);
        searchEdit.selectAll();
    }

    private void onConfirmClick(View v){
        confirmOrder();
    }

    private void onOrderNumberClick(View v){
        toggleCart();
    }

    private void onOrderNumberTitleClick(View v){
        toggleCart();
    }

    /**
     * The cart panel is collapsed before either path. Request code 0 is passed to
     * OrderListActivity, and onActivityResult only forwards to super.
     */
    private void confirmOrder(){
        collapseCart();

        var quickConfirmChecked = this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;
        if (quickConfirmChecked) {
            sendOrder();
        } else {
            OrderListActivity.actionStartForResult(this, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The sender and presenter set up in onCreate are released after the base class is torn
        // down.
        releaseOrderSender();
        releaseFoodPresenter();
    }

    @Override
    protected void onResume() {
        // The title is set on every resume, so it shows the current table even if that table
        // changed while another screen was in front.
        super.onResume();

        // 桌号
        titleView.setText(application.getTableManager().getCurrTableNoAndName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        refreshOrderTotal();
    }

    /**
     * Unlike refreshOrderTotal, this also reloads the cart panel's adapter from the order list
     * without details, not the search list.
     */
    @Override
    protected void refreshCartBadge() {
        var quickConfirmChecked = this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;
        if (quickConfirmChecked){
            // Symbol and price description are joined with nothing between them: a symbol S and a
            // description 12.50 give "S12.50".
            orderNumberTitleView.setText(String.format("%s%s", getString(R.string.currency_symbol), application.getOrderManager().computeOrderListTotalPriceDesc()));
        }

        orderNumberView.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        cartAdapter.updateDataSource(application.getOrderManager().getOrderListWithoutDetails());
        cartAdapter.notifyDataSetChanged();
    }

    private void refreshOrderTotal(){
        var quickConfirmChecked =
                this.getAppConfig().isKuaiCanMode() && getAppConfig().KuaiCanQuickConfirmAndPay;

        if (quickConfirmChecked){
            orderNumberTitleView.setText(String.format("%s%s", getString(R.string.currency_symbol), application.getOrderManager().computeOrderListTotalPriceDesc()));
        }

        orderNumberView.setText(application.getOrderManager().getOrderListTotalQtyDesc());

        // Redraws every search row so per-dish quantities follow the order.
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    protected void refreshCartView() {
        refreshOrderTotal();
    }

    /**
     * isSuccess is not read; any visibility update simply refreshes the totals.
     */
    @Override
    protected void updateCartVisibility(boolean isSuccess) {
         refreshOrderTotal();
    }

    /**
     * Failure or a null list shows the error; in that case the adapter keeps its current data.
     */
    private void onFoodListLoaded(boolean isSuccess, List<CateWithFood> categoriesWithFood, String errorMsg) {
        if(isSuccess && categoriesWithFood != null) {
            List<FoodInfo> allFoods = new ArrayList<>();

            // The whole data set is notified, since the item count may change.
            for (CateWithFood categoryWithFood : categoriesWithFood) {
                // Categories whose FoodList is null are skipped. For example, categories holding 3
                // dishes, null and 2 dishes give 5 dishes, kept in category order.
                if (categoryWithFood.FoodList != null) {
                    for (FoodInfo food : categoryWithFood.FoodList) {
                        allFoods.add(food);
                    }
                }
            }

            searchAdapter.updateDataSource(allFoods);

            searchAdapter.notifyDataSetChanged();

        } else {
            // The message is the loading-failed text followed by errorMsg in parentheses, for
            // example "…(timeout)"; a null errorMsg is printed as "null".
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.loading_failed), errorMsg));
        }
    }

    public static void actionStartForResult(Context context, int requestCode) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Intent intent = new Intent(context, MenuSearchActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
