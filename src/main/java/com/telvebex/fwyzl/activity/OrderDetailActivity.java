/*
 * Screen for editing one food already in the current order, picked by its position in the order
 * manager's category-grouped list. onCreate loads that food into currentFood, wires the buttons
 * and builds the RecyclerView rows: a size grid, taste categories and suit entries. Size, taste,
 * suit-detail, print-state and gift edits change currentFood directly. Sub-screens opened with
 * request codes 10 to 15 report back through onActivityResult, which rebuilds rows, updates the
 * working quantity, toggles the gift flag or sets a taste quantity. The quantity reaches the order
 * only in confirm, which checks the food and finishes the screen once every check passes.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OrderDetailAdapter;
import app.spannable.FoodSpanBuilder;

import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.FoodItemSize;
import com.telvebex.core.domain.PosCashier;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.activity.share.AuthActivity;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.PopEditSaleQtyActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.SuitChangeActivity;
import com.telvebex.fwyzl.activity.share.TasteAddActivity;
import com.telvebex.fwyzl.model.AdapterGridItemData;
import com.telvebex.fwyzl.model.FoodGiftData;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import presenter.FoodDetailCallback;
import presenter.FoodDetailPresenter;
import fooddetailimpl.FoodDetailPresenterImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * Shows and edits one ordered food: size, tastes, suit details, print state and gift.
 */
public class OrderDetailActivity extends BaseActivity implements FoodDetailCallback{

    private final int mode = 2;
    private TextView countText;
    private TextView priceText;
    private FoodInfo currentFood;
    private OrderDetailAdapter adapter;

    /**
     * Working copy of the ordered quantity. It is copied from currentFood.SaleQty in onCreate and
     * changed by the quantity editor (request 13); the order is updated from it only in confirm.
     */
    private double saleQty = 0;

    /**
     * The context is cast to Activity, so it must be one. The position must index
     * getOrderListWithDetailsGroupByCat, which loadCurrentFood reads, and the result comes back
     * under intentId.
     */
    public static void actionStartForResult(Context context, int position, int intentId) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra("position", position);
        ((Activity) context).startActivityForResult(intent, intentId);
    }

    /**
     * Back is routed into confirm, and this always reports false; confirm calls finish itself once
     * the checks pass.
     */
    @Override
    protected boolean isBackAllowed() {
        confirm();
        return false;
    }

    /**
     * Runs five checks in a fixed order: quantity zero, main-food taste missing, suit-detail taste
     * missing, group rules broken, required taste category missing. The first failure shows its
     * message and returns, leaving the order unchanged. Only when all pass are unused tastes
     * removed, the quantity written, gift items added and the screen finished.
     */
    public void confirm() {
        // Exact comparison works because onActivityResult clamps negative input to 0. If
        // currentFood failed to load, saleQty stays 0, so this check stops confirm before any
        // currentFood field is read.
        if (this.saleQty == 0) {
            showToastOrMsgBox(R.string.val_empty);
            return;
        }

        if (currentFood.HasTasteInfo && (currentFood.TasteList == null || currentFood.TasteList.isEmpty())) {
            showToastOrMsgBox(R.string.no_taste_choose);
            return;
        }

        if (currentFood.IsSuit) {
            // Only the direct entries of SuitFoodList are checked here, and the list is expected
            // to be non-null when IsSuit is set.
            ArrayList<FoodInfo> suitFoodList = currentFood.SuitFoodList;
            for (int i = 0; i < suitFoodList.size(); i++) {
                FoodInfo suitFoodInfo = suitFoodList.get(i);
                if (suitFoodInfo.HasTasteInfo && (suitFoodInfo.TasteList == null || suitFoodInfo.TasteList.isEmpty())) {
                    showToastOrMsgBox(R.string.no_suit_detail_taste_choose);
                    return;
                }
            }
        }

        // A non-null result is the food whose group rule fails; its name goes in front of the
        // message.
        FoodInfo breakRuleFood = currentFood.isGroupRulesSatisfied();
        if (breakRuleFood != null) {
            showToastOrMsgBox(String.format("“%s”%s", breakRuleFood.FoodName, getString(R.string.group_suit_rules_not_satisfied)));
            return;
        }

        // A non-blank result names the missing required tastes and is shown inside quotes after
        // the taste_must_choose text.
        String contentMissingTastes = application.getOrderManager().checkTasteRequireCondition(currentFood);
        if (!StringUtils.isNullOrTrimEmpty(contentMissingTastes)) {
            showToastOrMsgBox((String.format(Locale.CHINA, "%s“%s”", getString(R.string.taste_must_choose), contentMissingTastes)));
            return;
        }

        // Useless tastes are removed before the quantity is written, so the order never stores
        // them.
        this.currentFood.removeAllUselessTaste();
        application.getOrderManager().changeOrderSaleQty(currentFood, this.saleQty);

        //检查赠送品
        if (!this.currentFood.IsGiftFoodInfo) {
            // Gift lookup runs only for foods that are not gifts themselves, against the order
            // list without details. A non-null result is added to the order as well.
            FoodGiftData groupGiftData = application.getOrderManager().getOrderGiftList(this, this.currentFood.FoodNo, application.getOrderManager().getOrderListWithoutDetails());
            if (groupGiftData != null) {
                //赠送品也要加入当前订单
                application.getOrderManager().changeGiftOrderInList(groupGiftData, false);
            }
        }

        finish();
    }

    /**
     * On success the price label and rows are rebuilt from currentFood; the foodInfo and
     * foodCatInfo arguments are not copied into it.
     */
    @Override
    public void getFoodDetailCallback(boolean isOk, String message, FoodInfo foodInfo, FoodCatInfo foodCatInfo) {
        // A failed or empty result shows the message and keeps the current rows.
        if (!isOk || foodInfo == null) {
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.loading_failed), message));
            return;
        }

        refreshPrice();
        rebuildRows();
    }

    @Override
    public void getFoodListCallback(boolean isOk, String errMsg, java.util.List<CateWithFood> cateWithFoodList) {

    }

    private FoodDetailPresenter presenter;

    /**
     * Called from onDestroy; does nothing if the presenter was never created.
     */
    protected void releasePresenter() {
        if (this.presenter != null) {
            this.presenter.onDestroy();
        }
    }

    /**
     * Request codes: 10 suit-detail change, 11 taste add for the main food, 12 taste add for a
     * suit detail, 13 quantity editor, 14 gift authorization, 15 taste quantity editor. For 10 to
     * 12, a cancelled result leaves the rows as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                // The rows are rebuilt from currentFood so they show what the sub-screen chose.
                rebuildRows();
            }
        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                rebuildRows();
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                rebuildRows();
            }
        } else if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                PopEditSaleQtyActivity.getOldNumber(data);
                saleQty = PopEditSaleQtyActivity.getNewNumber(data);
                // A negative entry becomes 0, for example -2 becomes 0, which confirm then rejects
                // with val_empty.
                if (saleQty < 0) {
                    saleQty = 0;
                }

                refreshCount();
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                // The authorizing cashier must also hold gift permission, and the toggle is
                // recorded under that cashier's id, not the logged-in user's.
                PosCashier cashier = AuthActivity.getPosCashier(data);
                if (cashier != null && cashier.hasZengSongAuth()) {
                    switchZengsong(cashier.CashierId);
                } else {
                    //无赠送权限则弹框提示
                    showToastOrMsgBox(getString(R.string.auth_no));
                }
            }
        } else if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                String editVal = PopEditorActivity.getVal(data);
                updateTasteQty(true, editVal);
            } else {
                // A cancelled editor passes false, so updateTasteQty returns without touching the
                // taste.
                updateTasteQty(false, StringUtils.emptyString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the views exist. If the position extra is missing, currentFood stays null
        // and onCreate stops after wiring the toolbar.
        loadCurrentFood();
        setContentView(R.layout.activity_order_detail);
        suitList = findViewById(R.id.listViewSuit);
        jiQiButton = findViewById(R.id.btnJiQi);
        dengJiaoButton = findViewById(R.id.btnDengJiao);
        buChuButton = findViewById(R.id.btnBuChu);
        zengSongButton = findViewById(R.id.btnZengsong);
        countText = findViewById(R.id.tvCount);
        priceText = findViewById(R.id.tvPrice);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setSupportActionBar(toolbar);
        // The navigation icon goes through confirm, so leaving by the toolbar is checked the same
        // way as the confirm button.
        toolbar.setNavigationIcon(R.drawable.nav_back_w);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        // Up to here only the views and toolbar are set up; the listeners, adapter and count below
        // all need the food.
        if (currentFood == null) {
            showToastOrMsgBox(R.string.loading_failed);
            return;
        }

        // The initial backgrounds come from three separate checks on the food. After a click, each
        // apply method highlights exactly one of the three buttons.
        if (currentFood.isPrintStateJiQi()) {
            jiQiButton.setBackground(getResources().getDrawable(R.drawable.bg_button_jiqi_hl_round));
        } else {
            jiQiButton.setBackground(getResources().getDrawable(R.drawable.bg_button_jiqi_nor_round));
        }

        if (currentFood.isPrintStateDengJiao()) {
            dengJiaoButton.setBackground(getResources().getDrawable(R.drawable.bg_button_dengjiao_hl_round));
        } else {
            dengJiaoButton.setBackground(getResources().getDrawable(R.drawable.bg_button_dengjiao_nor_round));
        }

        if (currentFood.isPrintStateBuChu()) {
            buChuButton.setBackground(getResources().getDrawable(R.drawable.bg_button_buchu_hl_round));
        } else {
            buChuButton.setBackground(getResources().getDrawable(R.drawable.bg_button_buchu_nor_round));
        }

        jiQiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyJiQiState();
            }
        });

        dengJiaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyDengJiaoState();
            }
        });

        buChuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyBuChuState();
            }
        });

        findViewById(R.id.btnAddMoreTaste).setOnClickListener(this::onAddTasteClick);

        // The working quantity starts from the stored order quantity.
        this.saleQty = currentFood.SaleQty;
        TextView nameText = findViewById(R.id.tvName);
        nameText.setText(currentFood.FoodName);
        Button editButton = findViewById(R.id.btnEdit);
        editButton.setOnClickListener(this::onEditClick);
        // Coupon and gift foods can't have their quantity edited or be gifted. openEditSaleQty
        // refuses them too, so hiding the button is not the only guard.
        if (currentFood.IsCouponFood || currentFood.IsGiftFoodInfo) {
            editButton.setVisibility(View.INVISIBLE);
            zengSongButton.setVisibility(View.INVISIBLE);
        } else {
            editButton.setVisibility(View.VISIBLE);
            zengSongButton.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btnConfirm).setOnClickListener(this::onConfirmClick);
        if (currentFood.IsZengsong) {
            zengSongButton.setText(R.string.cancel_zengsong);
        } else {
            zengSongButton.setText(R.string.zengsong);
        }

        zengSongButton.setOnClickListener(this::onZengSongClick);

        // Order matters: refreshCount needs countText, and refreshFoodDetail rebuilds rows through
        // the adapter that setupAdapter creates.
        this.presenter = getPresenter();

        refreshCount();

        setupAdapter();

        this.refreshFoodDetail(this.currentFood.FoodNo);
    }


    private void onAddTasteClick(View view) {
        // Request 11 edits the main food's tastes; suit-detail tastes use request 12 with the last
        // flag set to true.
        TasteAddActivity.actionStartForResult(this, 11, false, false);
    }

    private void openEditSaleQty() {
        if (this.currentFood.IsCouponFood) {
            return;
        }

        if (this.currentFood.IsGiftFoodInfo) {
            return;
        }
        // The editor gets the name, the current working quantity, 0 and request code 13; its
        // result is read in onActivityResult.
        PopEditSaleQtyActivity.actionStartForResult(this,
                this.currentFood.FoodName,
                saleQty,//已点
                0,
                13
        );
    }

    private void onEditClick(View view) {
        openEditSaleQty();
    }

    private void onConfirmClick(View view) {
        confirm();
    }

    private void onZengSongClick(View view) {
        // A logged-in cashier with gift permission toggles the flag at once. Otherwise a message
        // is shown and another cashier is asked to authorize; their reply arrives under request
        // 14.
        if (application.getLoginUser().getCashier() != null && application.getLoginUser().getCashier().hasZengSongAuth()) {
            switchZengsong(application.getLoginUser().getCashier().CashierId);
        } else {
            //无赠送权限则弹框提示
            showToastOrMsgBox(R.string.no_auth_zengsong);
            AuthActivity.actionStartForResult(this, getString(R.string.auth_zengsong), 14);
        }
    }

    private OrderDetailAdapter.GridItemClickListener gridItemClickListener = new OrderDetailAdapter.GridItemClickListener() {
        @Override
        public void onGridItemClick(int rowIdx, int itemIdx, boolean selected, int pos, AdapterGridItemData data) {
            // 2 is the grid id that rebuildRows passes for size rows. Every size and every grid
            // cell is cleared before the tapped size is set, so at most one size stays selected.
            if (pos == 2) { // Size grid
                ArrayList<FoodItemSize> sizes = currentFood.Sizes;
                Iterator<FoodItemSize> iter = sizes.iterator();
                while (iter.hasNext()) {
                    FoodItemSize old = iter.next();
                    old.IsSelected = false;
                }

                adapter.updateItemGridData(2, false);

                // itemIdx is used as an index into Sizes, which matches the pos values stored per
                // cell in rebuildRows.
                FoodItemSize foodItemSize = sizes.get(itemIdx);
                // The size was cleared just above, so this always yields true. Tapping the
                // selected size keeps it selected rather than clearing it.
                foodItemSize.IsSelected = !foodItemSize.IsSelected;
                data.Checked = foodItemSize.IsSelected;
                currentFood.updateItemSizeNameAndPrice(foodItemSize);

                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Set in onTasteQtyChanged and read by updateTasteQty once the request 15 editor returns.
     */
    private CusTagTextView currentTag;
    private TasteInfo currentTaste;
    private List<CusTagTextView> tagViews;
    private List<TasteInfo> tasteInfos;

    private OrderDetailAdapter.DetailItemListener foodDetailListItemListener = new OrderDetailAdapter.DetailItemListener() {
        @Override
        public void onDetailTasteChoose(int detailPos, int pos, FoodInfo suitDetailFoodInfo) {
            // The detail is registered with the order manager before the taste screen opens under
            // request 12.
            application.getOrderManager().setPreOrderSuitFood(suitDetailFoodInfo);
            TasteAddActivity.actionStartForResult(OrderDetailActivity.this, 12, false, true);
        }

        @Override
        public void onDetailChange(int detailPos, int pos, FoodInfo detailInfo) {
            application.getOrderManager().setPreOrderSuitFood(detailInfo);
            SuitChangeActivity.actionStartForResult(OrderDetailActivity.this, 10);
        }

        @Override
        public void onDetailAdd(int detailPos, int pos, FoodInfo suitDetailInfo) {
            // The group row's SuitGroupSaleQty holds the group's total and GroupChooseQty its
            // limit. When the group is full, one other chosen detail gives up a unit first.
            // Example with limit 2, A=1, B=1, add to A: B goes to 0 and the group to 1, A goes to
            // 2, and the difference of 1 brings the group back to 2.
            FoodInfo groupInfo = adapter.findDetailGroup(suitDetailInfo, detailPos);
            if (groupInfo == null) {
                return;
            }

            double old = suitDetailInfo.SuitGroupSaleQty;
            //先判断是否有多选且超过最大数量了，如果超过，则找出一个数量大于0的其它项减去1，再加1
            if (groupInfo.SuitGroupSaleQty >= suitDetailInfo.GroupChooseQty) {
                FoodInfo targetDetail = adapter.findDetailQtyCanSubtractOne(suitDetailInfo, detailPos);
                // No detail can give up a unit, so the add is dropped with nothing changed.
                if (targetDetail == null) return;
                targetDetail.addOrderQty(-1);
                groupInfo.addOrderQty(-1);

                // If the unit came from this detail, its pre-add value must be re-read. Otherwise,
                // with A 1→0→1, the difference would be 0 and the group would stay one short after
                // its -1.
                if (targetDetail == suitDetailInfo) {
                    old = suitDetailInfo.SuitGroupSaleQty;
                }
            }

            suitDetailInfo.addOrderQty(1);

            // Only the detail's net change reaches the group total, and the rows are redrawn only
            // when something changed.
            if (old != suitDetailInfo.SuitGroupSaleQty) {
                groupInfo.addOrderQty(suitDetailInfo.SuitGroupSaleQty - old);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDetailRemove(int detailPos, int pos, FoodInfo suitDetailInfo) {

            FoodInfo groupInfo = adapter.findDetailGroup(suitDetailInfo, detailPos);
            if (groupInfo == null) {
                return;
            }

            // Required details stop at 1 and others at 0. A clamp that undoes the decrement leaves
            // old equal to the new value, so the group is untouched. Example: required at 1 goes
            // 1→0→1, and nothing changes.
            double old = suitDetailInfo.SuitGroupSaleQty;
            suitDetailInfo.addOrderQty(-1);

            //必选项的，选择超过1份，则取消时，减到1就得禁止再减了
            if (suitDetailInfo.requiredChoose()) {
                if (suitDetailInfo.SuitGroupSaleQty < 1) {
                    suitDetailInfo.SuitGroupSaleQty = 1;
                }
            } else {
                if (suitDetailInfo.SuitGroupSaleQty < 0) {
                    suitDetailInfo.SuitGroupSaleQty = 0;
                }
            }

            if (old != suitDetailInfo.SuitGroupSaleQty) {
                groupInfo.addOrderQty(suitDetailInfo.SuitGroupSaleQty - old);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDetailCheck(int detailPos, int pos, FoodInfo detailInfo) {
            FoodInfo groupInfo = adapter.findDetailGroup(detailInfo, detailPos);
            if (groupInfo == null) {
                return;
            }

            // Acts as a toggle: a chosen detail gives up one unit, so a detail at 3 drops to 2,
            // not to 0. An unchosen detail gains one unit, with the same full-group swap as
            // onDetailAdd.
            double old = detailInfo.SuitGroupSaleQty;
            if (detailInfo.SuitGroupSaleQty > 0) { //如果已经选中，则取消勾选
                // A chosen required detail ignores the tap completely.
                if (detailInfo.requiredChoose()) {//判断是否是必选项菜品，不能直接取消
                    return;
                }

                detailInfo.addOrderQty(-1);
            } else {
                //先判断是否超过最大项了，如果超过，则找出一个数量大于0的其它项减去1，再加1
                if (groupInfo.SuitGroupSaleQty >= detailInfo.GroupChooseQty) {
                    FoodInfo targetDetailInfo = adapter.findDetailQtyCanSubtractOne(detailInfo, detailPos);
                    if (targetDetailInfo == null) return;
                    targetDetailInfo.addOrderQty(-1);
                    groupInfo.addOrderQty(-1);
                    if (targetDetailInfo == detailInfo) {
                        old = detailInfo.SuitGroupSaleQty;
                    }
                }

                detailInfo.addOrderQty(1);
            }

            //必选项的，选择超过1份，则取消时，减到1就得禁止再减了
            if (detailInfo.requiredChoose()) {
                if (detailInfo.SuitGroupSaleQty < 1) {
                    detailInfo.SuitGroupSaleQty = 1;
                }
            } else {
                if (detailInfo.SuitGroupSaleQty < 0) {
                    detailInfo.SuitGroupSaleQty = 0;
                }
            }

            if (old != detailInfo.SuitGroupSaleQty) {
                groupInfo.addOrderQty(detailInfo.SuitGroupSaleQty - old);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDetailStateChanged(int detailPos, int pos, FoodInfo info) {
            // With no cashier logged in, the permission is treated as granted; applyBuChuState
            // does the same.
            boolean hasBuChuAuth;
            if (application.getLoginUser().getCashier() != null) {
                hasBuChuAuth = application.getLoginUser().getCashier().hasSetBuChuAuth();
            } else {
                hasBuChuAuth = true;
            }

            info.switchPintState(hasBuChuAuth);
            adapter.notifyDataSetChanged();
        }

        // Keeps the tapped tag, the taste and the category's lists for updateTasteQty. The editor
        // starts at 1 when the taste has no quantity yet, and otherwise at its current quantity.
        @Override
        public void onTasteQtyChanged(CusTagTextView tag, TasteInfo tasteInfo, List<CusTagTextView> tagViews, List<TasteInfo> tasteInfos) {
            currentTag = tag;
            currentTaste = tasteInfo;
            OrderDetailActivity.this.tagViews = tagViews;
            OrderDetailActivity.this.tasteInfos = tasteInfos;
            PopEditorActivity.actionStartForResult(OrderDetailActivity.this,
                    String.format(Locale.getDefault(), "%s-%s", getString(R.string.taste_qty_set_hint), tasteInfo.TasteName),
                    String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty),
                    tasteInfo.SelectedQty == 0 ? "1" : String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty),
                    "100",
                    "int",
                    15);
        }
    };

    private void setupAdapter() {
        // Makes repeated calls do nothing, so the listeners are attached only once.
        if (adapter != null) return;

        adapter = new OrderDetailAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        this.suitList.setLayoutManager(layoutManager);
        this.suitList.setItemAnimator(new DefaultItemAnimator());
        this.suitList.setAdapter(adapter);

        adapter.setGridItemClickListener(gridItemClickListener);
        adapter.setFoodDetailListItemListener(this.foodDetailListItemListener);
    }

    /**
     * Clears the adapter, then adds sections in a fixed order: sizes, taste categories, suit
     * entries.
     */
    private void rebuildRows() {
        adapter.clearAllData();

        ArrayList<FoodItemSize> sizes = currentFood.Sizes;
        if (sizes != null && sizes.size() > 0) {
            int i;
            adapter.addTitleRowData(getString(R.string.choose_sizes));
            String[] names = new String[3];
            int[] pos = new int[3];
            boolean[] selected = new boolean[3];

            // Number of size rows, rounded up. Example: 7 sizes give 7/3=2 and 7%3=1, so 3 rows.
            int gridRow = sizes.size() / 3;
            if (sizes.size() % 3 > 0) {
                gridRow += 1;
            }

            int gridRowIter = 0;

            for (i = 0; i < sizes.size(); i++) {
                int loc = i % 3;
                names[loc] = sizes.get(i).getDisplayName(getString(R.string.currency_symbol));
                selected[loc] = sizes.get(i).IsSelected;
                pos[loc] = i;
                // A full row is added at every third size; with 7 sizes that happens at indexes 2
                // and 5.
                if (loc == 2) {
                    adapter.addItemGridRowData(names, pos, selected, 2);
                    // New arrays keep the next row from overwriting the ones just passed for this
                    // row.
                    names = new String[3];
                    pos = new int[3];
                    selected = new boolean[3];
                    gridRowIter++;
                }
            }

            // Adds a last, partial row; its unused cells keep the array defaults (null, 0, false).
            // With 7 sizes this row holds only index 6.
            if (gridRowIter < gridRow) {
                adapter.addItemGridRowData(names, pos, selected, 2);
            }
        }

        // Each key gives one titled section, in the map's iteration order, and empty or null lists
        // are skipped.
        Map<String, List<TasteInfo>> tasteCateListMap = currentFood.getBindOrSelectedTastes();
        if (tasteCateListMap != null) {
            Set<String> keys = tasteCateListMap.keySet();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                List<TasteInfo> tasteInfoList = tasteCateListMap.get(key);
                if (tasteInfoList == null || tasteInfoList.isEmpty()) continue;

                TasteInfo tasteInfo = tasteInfoList.get(0);
                // The first taste of the category decides whether its title gets the bi_xuan
                // suffix.
                if (tasteInfo.IsBind && tasteInfo.IsRequired) {
                    adapter.addTitleRowData(String.format(Locale.CHINA, "%s(%s)", TasteInfo.getTasteCateNameFromKey(key), getString(R.string.bi_xuan)));
                } else {
                    adapter.addTitleRowData(TasteInfo.getTasteCateNameFromKey(key));
                }

                adapter.addTasteData(tasteInfoList);
            }
        }

        ArrayList<FoodInfo> suitList = currentFood.SuitFoodList;
        if (suitList != null && suitList.size() > 0) {
            adapter.addTitleRowData(getString(R.string.choose_suit));
            // Running index over every suit row added, counting group titles, group details and
            // plain entries alike; it is passed along with each row.
            int iterPos = 0;
            for (FoodInfo suitInfo : suitList) {
                if (suitInfo.isGroup()) {
                    adapter.addSuitGroupTitleRowData(suitInfo, iterPos);
                    iterPos++;

                    ArrayList<FoodInfo> detailChangeList = suitInfo.SuitFoodChangeList;
                    if (detailChangeList != null) {
                        for (FoodInfo suitDetailInfo : detailChangeList) {
                            adapter.addSuitGroupDetailRowData(suitDetailInfo, iterPos);
                            iterPos++;
                        }
                    }
                } else {
                    adapter.addSuitRowData(suitInfo, iterPos);
                    iterPos++;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Updates the price label and then the rows; foodNo is not read.
     */
    private void refreshFoodDetail(String foodNo) {
        refreshPrice();
        rebuildRows();
    }

    private void refreshCount() {
        this.countText.setText(NumberFormatUtil.formatNum(saleQty, 2, true));
    }

    private void refreshPrice() {
        CharSequence priceCharSequence = FoodSpanBuilder.foodPriceWithUnitSpanForMenuDetail(this, this.currentFood);

        priceText.setText(priceCharSequence);
    }

    /**
     * Flips the gift flag under the given cashier id and sets the button text to match the new
     * state.
     */
    public void switchZengsong(String optCashierId) {
        this.currentFood.setZengsongWithAuth(!this.currentFood.IsZengsong, optCashierId);
        if (currentFood.IsZengsong) {
            zengSongButton.setText(R.string.cancel_zengsong);
        } else {
            zengSongButton.setText(R.string.zengsong);
        }
    }

    private void loadCurrentFood() {
        // -1 is the default when the extra is missing; currentFood then stays null.
        int position = getIntent().getIntExtra("position", -1);
        if (position != -1) {
            currentFood = application.getOrderManager().getOrderListWithDetailsGroupByCat().get(position);
            // Registers the food with the order manager, where the sub-screens it opens can find
            // it.
            application.getOrderManager().setPreOrderFood(currentFood);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.releasePresenter();
    }

    /**
     * The new quantity is parsed with the current quantity as the second argument; when the result
     * equals the current quantity, nothing changes.
     */
    private void updateTasteQty(boolean isValid, String newQty) {
        if (!isValid) return;
        int tmpQty = StringUtils.parseToInt(newQty, currentTaste.SelectedQty);
        if (currentTaste.SelectedQty == tmpQty) return;
        currentTaste.SelectedQty = tmpQty;
        // SelectedQty is compared as an int, so this test is true for 0 and for negative values,
        // which deselect the taste.
        if (currentTaste.SelectedQty < 0.0001) {
            currentTaste.setTasteChoosedAndQty(false);
        } else {
            currentTaste.IsSelected = true;
        }

        currentTag.setChoose(currentTaste.IsSelected);

        if (currentTaste.IsSelected && !currentTaste.MultiCheck) {
            Iterator<CusTagTextView> viewIterator = tagViews.iterator();
            while (viewIterator.hasNext()) {
                CusTagTextView view = viewIterator.next();
                view.setChoose(false);
            }

            Iterator<TasteInfo> tasteIterator = tasteInfos.iterator();
            while (tasteIterator.hasNext()) {
                TasteInfo taste = tasteIterator.next();
                taste.setTasteChoosedAndQty(false);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private Button jiQiButton;
    private Button dengJiaoButton;
    private Button buChuButton;
    private Button zengSongButton;
    private RecyclerView suitList;

    /**
     * The food and its suit entries get the new print state, one button is highlighted, and the
     * rows are rebuilt so suit rows show the change.
     */
    private void applyJiQiState() {
        currentFood.setPrintStateJiQiIncludeSuit();
        jiQiButton.setBackground(getResources().getDrawable(R.drawable.bg_button_jiqi_hl_round));
        dengJiaoButton.setBackground(getResources().getDrawable(R.drawable.bg_button_dengjiao_nor_round));
        buChuButton.setBackground(getResources().getDrawable(R.drawable.bg_button_buchu_nor_round));
        rebuildRows();
    }

    private void applyDengJiaoState() {
        currentFood.setPrintStateDengJiaoIncludeSuit();
        jiQiButton.setBackground(getResources().getDrawable(R.drawable.bg_button_jiqi_nor_round));
        dengJiaoButton.setBackground(getResources().getDrawable(R.drawable.bg_button_dengjiao_hl_round));
        buChuButton.setBackground(getResources().getDrawable(R.drawable.bg_button_buchu_nor_round));
        rebuildRows();
    }

    /**
     * Unlike the other two states, this one needs the BuChu permission. Without a logged-in
     * cashier it is allowed.
     */
    private void applyBuChuState() {
        boolean hasBuChuAuth = true;

        if (application.getLoginUser().getCashier() != null) {
            hasBuChuAuth = application.getLoginUser().getCashier().hasSetBuChuAuth();
        }

        if (!hasBuChuAuth) {
            showToastOrMsgBox(R.string.no_auth_buchu);
            return;
        }

        currentFood.setPrintStateBuChuIncludeSuit();
        jiQiButton.setBackground(getResources().getDrawable(R.drawable.bg_button_jiqi_nor_round));
        dengJiaoButton.setBackground(getResources().getDrawable(R.drawable.bg_button_dengjiao_nor_round));
        buChuButton.setBackground(getResources().getDrawable(R.drawable.bg_button_buchu_hl_round));
        rebuildRows();
    }

    /**
     * Created on first use with this activity as both context and callback; later calls return the
     * same instance.
     */
    protected FoodDetailPresenter getPresenter() {
        if (this.presenter != null) return this.presenter;
        return this.presenter = new FoodDetailPresenterImpl(this, this, this.application);
    }
}
