/*
 * Shows the food item staged as the order manager's pre-order food, lets the user set its
 * quantity, size, tastes, suit members, price and name, and then adds it to the order list.
 * onCreate reads the quantity extras, sets up the header and buttons, picks a starting quantity
 * and asks the presenter for the food's detail. getFoodDetailCallback replaces foodInfo with a
 * clone of the downloaded item, and onFoodLoaded builds the adapter rows and sets dataLoaded,
 * which the confirm and edit actions check first. Child screens are opened with request codes 10
 * to 16, and onActivityResult applies their results to foodInfo or rebuilds the rows.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.telvebex.core.domain.CateWithFood;
import com.telvebex.core.domain.FoodCatInfo;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.FoodItemSize;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.PopEditSaleQtyActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.activity.share.SuitChangeActivity;
import com.telvebex.fwyzl.activity.share.TasteAddActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.AdapterGridItemData;
import com.telvebex.fwyzl.saas.R;
import com.telvebex.fwyzl.view.widget.CusTagTextView;

import app.adapter.FoodDetailAdapter;
import app.spannable.FoodSpanBuilder;
import fooddetailimpl.FoodDetailPresenterImpl;
import presenter.FoodDetailCallback;
import presenter.FoodDetailPresenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.NumberFormatUtil;
import util.ScreenUtil;
import util.StringUtils;

/**
 * Implements FoodDetailCallback so the presenter created in getFoodDetailPresenter can deliver the
 * detail download result back here.
 */
public class MenuDetailActivity extends BaseActivity implements FoodDetailCallback {
    // UI引用
    private SimpleDraweeView foodImage;
    /**
     * Starts as the caller's pre-order food and is swapped for the downloaded clone in
     * getFoodDetailCallback; every edit on this screen mutates this object directly.
     */
    private FoodInfo foodInfo;
    /**
     * currentQty is the quantity shown and committed as SaleQty; orderQty and minOrderQty come
     * from the launch extras and default to 1.
     */
    private double currentQty, orderQty, minOrderQty;
    private TextView countText, priceText;
    private CollapsingToolbarLayout collapsingToolbar;
    private RecyclerView suitRecyclerView;
    private Button addMoreTasteButton;

    private final int spanCount = 2;

    private FoodDetailAdapter detailAdapter;

    /**
     * These four hold the taste tag, taste and lists from the last onTasteQtyChanged call, so
     * applyTasteQty can act on them when request 16 returns; they stay null until a taste quantity
     * is first edited.
     */
    private CusTagTextView currTasteTag;
    private TasteInfo currTaste;
    private List<CusTagTextView> tasteTagViews;
    private List<TasteInfo> tasteInfoList;

    /**
     * The context is cast to Activity, so it must be one. The caller receives RESULT_OK only after
     * confirmAdd has added the food to a list.
     */
    public static void actionStartForResult(final Context context, double initOrderQty, double initMinOrderQty, int requestCode) {
        Intent intent = new Intent(context, MenuDetailActivity.class);
        intent.putExtra("orderQty", initOrderQty);
        intent.putExtra("minOrderQty", initMinOrderQty);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Missing extras fall back to 1 for both values.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        orderQty = intent.getDoubleExtra("orderQty", 1);
        minOrderQty = intent.getDoubleExtra("minOrderQty", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before anything else so that orderQty and minOrderQty are set before the starting
        // quantity is chosen below.
        readIntentExtras();
        setContentView(R.layout.activity_menu_detail);

        Toolbar toolbar = initToolbar(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back arrow closes the screen only when isBackAllowed agrees, so
                // coupon food cannot be left this way.
                if (isBackAllowed())
                    finish();
            }
        });

        foodImage = (SimpleDraweeView) findViewById(R.id.imgFood);

        collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);

        suitRecyclerView = (RecyclerView) findViewById(R.id.listViewSuit);

        // The caller must have staged a pre-order food before launching; the title and button
        // setup below dereference it right away.
        foodInfo = application.getOrderManager().getPreOrderFood();

        // 使点击事件不能穿透背景
        findViewById(R.id.areaBottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Must run before screenWidth is read on the next lines.
        ScreenUtil.init(this);

        ViewGroup.LayoutParams layoutParams = foodImage.getLayoutParams();
        // Gives the image a 4:3 shape in integer pixels, e.g. a 1080 px wide screen gives 1080 * 3
        // / 4 = 810 px.
        layoutParams.height = ScreenUtil.screenWidth * 3 / 4;
        foodImage.setLayoutParams(layoutParams);

        // With the debug flag on, the title also carries both category numbers, as
        // "FoodName(BCateNo-SCateNo)".
        if (DebugConfig.UIShowCatNo)
            collapsingToolbar.setTitle(String.format(Locale.CHINA, "%s(%s-%s)", foodInfo.FoodName,
                    foodInfo.BCateNo, foodInfo.SCateNo));
        else
            collapsingToolbar.setTitle(foodInfo.FoodName);

        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));

        // Keeps the toolbar's original navigation icon so the listener can restore it after
        // swapping in the black one.
        final Drawable navIcon = toolbar.getNavigationIcon();
        ((AppBarLayout) findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int scrollRange = appBarLayout.getTotalScrollRange();    //获取AppBarLayout高度
                // The percentage is computed in int arithmetic before widening, e.g. offset -300
                // over range 400 gives 30000 / 400 = 75, so the black icon shows; offset -320
                // gives 80 and restores the original icon.
                double percent = Math.abs(verticalOffset) * 100 / scrollRange;
                if (percent >= 80) {
                    toolbar.setNavigationIcon(navIcon);
                } else {
                    toolbar.setNavigationIcon(R.drawable.nav_back_black);
                }
            }
        });

        //开启下载美食图片时，才加载照片
        if (getAppConfig().shouldDownFoodPic()) {
            BasePostprocessor basePostprocessor = new BasePostprocessor() {
                @Override
                public void process(Bitmap bitmap) {
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            Palette.Swatch swatch = palette.getVibrantSwatch();
                            if (swatch != null) {
                                collapsingToolbar.setExpandedTitleColor(swatch.getTitleTextColor());
                            } else {
                                collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.white));
                            }
                        }
                    });
                }

                @Override
                public String getName() {
                    return "MenuDetailActivityFoodImage";
                }
            };

            // The large picture is loaded only when the app config enables food picture download;
            // otherwise the image view stays empty.
            FoodSpanBuilder.loadGifImage(foodInfo.getBigFoodPictureUrl(backEnabled), foodImage);
        }

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        Button btnRemove = (Button) findViewById(R.id.btnRemove);
        Button btnEditShiJiaPrice = (Button) findViewById(R.id.btnEditShiJiaPrice);
        Button btnEditTempName = (Button) findViewById(R.id.btnEditTempName);

        countText = (TextView) findViewById(R.id.tvCount);
        priceText = (TextView) findViewById(R.id.tvPrice);

        // Market-price food gets the price edit button; temporary food, below, gets both the price
        // and the name edit buttons.
        if (foodInfo.isShiJia()) {
            btnEditShiJiaPrice.setVisibility(View.VISIBLE);
        }

        if (foodInfo.isTempFood()) {
            btnEditShiJiaPrice.setVisibility(View.VISIBLE);
            btnEditTempName.setVisibility(View.VISIBLE);
        }

        // Coupon and gift food have a fixed quantity, so the quantity and price buttons are hidden
        // with INVISIBLE, which keeps their layout space; the name button is not affected here.
        if (foodInfo.IsCouponFood || foodInfo.IsGiftFoodInfo) {
            btnAdd.setVisibility(View.INVISIBLE);
            btnRemove.setVisibility(View.INVISIBLE);
            btnEditShiJiaPrice.setVisibility(View.INVISIBLE);
        } else {
            btnAdd.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
        }

        btnAdd.setOnClickListener(this::onIncreaseClick);
        btnRemove.setOnClickListener(this::onDecreaseClick);
        btnEditShiJiaPrice.setOnClickListener(this::onEditPriceClick);
        btnEditTempName.setOnClickListener(this::onEditNameClick);
        countText.setOnClickListener(this::onCountClick);
        findViewById(R.id.btnConfirm).setOnClickListener(this::onConfirmClick);

        addMoreTasteButton = (Button) findViewById(R.id.btnAddMoreTaste);
        // Stays disabled until refreshAll runs after the detail has loaded.
        addMoreTasteButton.setEnabled(false);
        addMoreTasteButton.setOnClickListener(this::onAddTasteClick);

        // Creates the presenter before loadFoodDetail, which returns without doing anything while
        // the presenter is null.
        getFoodDetailPresenter();

        // Choosing the start quantity: coupon and gift food keep orderQty. Otherwise, if orderQty
        // is below the minimum, e.g. orderQty 1 and minOrderQty 3, the result is 1 when
        // foodNoExistInOrderListForAdd returns true and 3 when it returns false; orderQty 5 with
        // minimum 3 gives 5.
        if (foodInfo.IsCouponFood || foodInfo.IsGiftFoodInfo) {
            currentQty = orderQty; //赠菜不可更改数量
        } else {
            if (orderQty < minOrderQty) {
                boolean foodNoExistInOrderList = application.getOrderManager().foodNoExistInOrderListForAdd(foodInfo.FoodNo);
                if (foodNoExistInOrderList) {
                    currentQty = orderQty;
                } else {
                    currentQty = minOrderQty;
                }
            } else {
                currentQty = orderQty;
            }
        }

        updateCountText();

        // Uses the staged food's number and category; the answer arrives later through
        // getFoodDetailCallback.
        loadFoodDetail(foodInfo.FoodNo, foodInfo.getFoodCatInfo());
    }

    private void onIncreaseClick(View v) {
        increaseQty();
    }

    private void onDecreaseClick(View v) {
        decreaseQty();
    }

    private void onEditPriceClick(View v) {
        editShiJiaPrice();
    }

    private void onEditNameClick(View v) {
        editTempName();
    }

    private void onCountClick(View v) {
        openQtyEditor();
    }

    private void onConfirmClick(View v) {
        confirmAdd();
    }

    /**
     * Request code 12 is shared with the suit member taste chooser; both results are handled by
     * rebuilding the rows.
     */
    private void onAddTasteClick(View v) {
        TasteAddActivity.actionStartForResult(this, 12, false, false);
    }

    @Override
    protected boolean isBackAllowed() {
        // Only coupon food blocks going back; gift food may still leave.
        return !foodInfo.IsCouponFood; //券菜不可返回
    }

    /**
     * No upper bound is applied; the button is hidden for coupon and gift food.
     */
    private void increaseQty() {
        currentQty++;
        updateCountText();
    }

    /**
     * Clamps at zero, e.g. 0.5 becomes -0.5 and is then set to 0.
     */
    private void decreaseQty() {
        currentQty--;
        if (currentQty < 0)
            currentQty = 0;
        updateCountText();
    }

    /**
     * Coupon and gift quantities cannot be typed in; the typed result returns as request 13.
     */
    private void openQtyEditor() {
        if (foodInfo.IsCouponFood) return;
        if (foodInfo.IsGiftFoodInfo) return;
        PopEditSaleQtyActivity.actionStartForResult(this, foodInfo.FoodName, 0, currentQty, 13);
    }

    /**
     * Checks run in order and stop at the first failure: detail loaded, quantity non-zero, market
     * price set, suit group rules, required tastes. Only then are unused tastes removed, SaleQty
     * set and the food added to the gift or normal list.
     */
    private void confirmAdd() {
        if (!dataLoaded) {
            showToastOrMsgBox(R.string.load_food_detail);
            return;
        }

        if (currentQty == 0) {
            showToastOrMsgBox(R.string.val_empty);
            return;
        }

        // A price that cannot be parsed becomes -1, so it fails this check the same way as a price
        // of 0.
        if (foodInfo.isShiJia() && StringUtils.parseToDouble(foodInfo.SalePrice1, -1) < 0.001) {
            showToastOrMsgBox(R.string.shi_jia_hint);
            return;
        }

        // Returns the food whose group rule is not met, or null when every rule holds.
        FoodInfo ret = foodInfo.isGroupRulesSatisfied();
        if (ret != null) {
            showToastOrMsgBox(String.format("“%s”%s", ret.FoodName, getString(R.string.group_suit_rules_not_satisfied)));
            return;
        }

        // Returns the name of a required taste still missing; a null or blank result means the
        // food passes.
        String tasteName = application.getOrderManager().checkTasteRequireCondition(foodInfo);
        if (!StringUtils.isNullOrTrimEmpty(tasteName)) {
            showToastOrMsgBox(String.format(Locale.CHINA, "%s“%s”", getString(R.string.taste_must_choose), tasteName));
            return;
        }

        // Unused tastes are dropped before the food is handed to the order manager, so only chosen
        // tastes go into the list.
        foodInfo.removeAllUselessTaste();
        foodInfo.SaleQty = currentQty;
        if (foodInfo.IsGiftFoodInfo) {
            application.getOrderManager().addPreOrderToTmpGiftOrderList();
        } else {
            application.getOrderManager().addPreOrderToOrderList();
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * False until onFoodLoaded finishes and set back to false on a failed download; confirmAdd and
     * both editors refuse to run while it is false.
     */
    private boolean dataLoaded; //数据是否提取成功

    /**
     * Passes the raw price as the old value and the price formatted to two decimals as the
     * starting text; the result returns as request 14.
     */
    private void editShiJiaPrice() {
        if (!dataLoaded) {
            showToastOrMsgBox(R.string.load_food_detail);
            return;
        }

        String title = getString(R.string.shi_jia_edit_btn);
        String oldVal = foodInfo.SalePrice1;
        String curVal = NumberFormatUtil.formatNum(oldVal, 2, false);
        PopEditorActivity.actionStartForResult(this, title, oldVal, curVal, null, "numberic", 14);
    }

    /**
     * The result returns as request 15 and replaces FoodName and the toolbar title.
     */
    private void editTempName() {
        if (!dataLoaded) {
            showToastOrMsgBox(R.string.load_food_detail);
            return;
        }

        String title = getString(R.string.temp_name_edit_btn);
        String oldVal = foodInfo.FoodName;
        String curVal = oldVal;
        PopEditorActivity.actionStartForResult(this, title, oldVal, curVal, null, "string", 15);
    }

    /**
     * A cancelled editor passes false and leaves everything as it is.
     */
    private void applyTasteQty(boolean result, String val) {
        if (!result) return;

        // A value that cannot be parsed falls back to the current count, so it ends at the
        // unchanged-count check just below.
        int count = StringUtils.parseToInt(val, currTaste.SelectedQty);

        // Returns early on an unchanged count, so no row refresh happens.
        if (currTaste.SelectedQty == count)
            return;

        currTaste.SelectedQty = count;
        // SelectedQty is compared against a tiny threshold, so any count of zero or less unselects
        // the taste and clears its quantity.
        if (currTaste.SelectedQty < 0.0001) {
            currTaste.setTasteChoosedAndQty(false);
        } else {
            currTaste.IsSelected = true;
        }

        currTasteTag.setChoose(currTaste.IsSelected);

        if (currTaste.IsSelected) {
            if (!currTaste.MultiCheck) {
                for (CusTagTextView tagView : tasteTagViews) {
                    tagView.setChoose(false);
                }
                for (TasteInfo tasteInfo : tasteInfoList) {
                    tasteInfo.setTasteChoosedAndQty(false);
                }
            }
        }

        detailAdapter.notifyDataSetChanged();
    }

    /**
     * Runs once the detail is loaded: it enables the taste button, shows the price, creates the
     * adapter on first use and rebuilds every row.
     */
    private void refreshAll() {
        addMoreTasteButton.setEnabled(true);

        updatePriceText();

        initDetailAdapter();

        refreshDetailRows();
    }

    /**
     * The null guard means the adapter and both listeners are set up only once, even if refreshAll
     * runs again.
     */
    private void initDetailAdapter() {
        if (detailAdapter != null) return;

        detailAdapter = new FoodDetailAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        suitRecyclerView.setLayoutManager(layoutManager);
        suitRecyclerView.setItemAnimator(new DefaultItemAnimator());
        suitRecyclerView.setAdapter(detailAdapter);

        detailAdapter.setGridItemClickListener(new FoodDetailAdapter.GridItemClickListener() {
            @Override
            public void onGridItemClick(int rowPosition, int colIndex, boolean checked, int itemType, AdapterGridItemData gridItemData) {
                // 规格选择为单选
                if (itemType == 2) {
                    // Clears every size and the checked state of every type-2 grid cell before
                    // marking the tapped one.
                    ArrayList<FoodItemSize> itemSizes = foodInfo.Sizes;
                    for (FoodItemSize itemSize : itemSizes) {
                        itemSize.IsSelected = false;
                    }

                    detailAdapter.updateItemGridData(2, false);

                    FoodItemSize size = itemSizes.get(colIndex);
                    // IsSelected was cleared just above, so this toggle always ends true: tapping
                    // a size selects it and never unselects it.
                    size.IsSelected = !size.IsSelected;
                    gridItemData.Checked = size.IsSelected;

                    // Copies the chosen size's name and price onto the food.
                    foodInfo.updateItemSizeNameAndPrice(size);
                    detailAdapter.notifyDataSetChanged();
                }
            }
        });

        detailAdapter.setFoodDetailListItemListener(new FoodDetailAdapter.FoodDetailListener() {
            @Override
            public void onDetailCheck(int parentRowPos, int rowPosition, FoodInfo detailData) {
                // Finds the group that owns this member row; without one nothing is changed.
                FoodInfo parentFood = detailAdapter.findDetailGroup(detailData, parentRowPos);
                if (parentFood == null) return;

                // Tapping acts as a toggle: a member with a quantity loses one unless it is a
                // required choice, and a member without a quantity gains one.
                double oldChangeValue = detailData.SuitGroupSaleQty;
                if (oldChangeValue > 0) {
                    if (detailData.requiredChoose()) return;

                    detailData.addOrderQty(-1);
                } else {
                    // When the group total has reached this member's GroupChooseQty limit, one
                    // unit is taken from another member first to make room, e.g. limit 2 with A=1
                    // and B=1: tapping C takes A to 0, the group to 1, C to 1, and the delta of 1
                    // brings the group back to 2.
                    if (parentFood.SuitGroupSaleQty >= detailData.GroupChooseQty) //超过限额
                    {
                        FoodInfo firstDetailFood = detailAdapter.findDetailQtyCanSubtractOne(detailData, parentRowPos);
                        if (firstDetailFood == null) return; //无项可减
                        firstDetailFood.addOrderQty(-1);
                        parentFood.addOrderQty(-1);

                        // If the unit taken was from this same member, the baseline is reset so
                        // that the removal is not counted twice in the delta below.
                        if (firstDetailFood == detailData)
                            oldChangeValue = detailData.SuitGroupSaleQty; //自身被减
                    }
                    detailData.addOrderQty(1);
                }

                // Required members cannot drop below 1; others cannot drop below 0.
                if (detailData.requiredChoose()) {
                    if (detailData.SuitGroupSaleQty < 1)
                        detailData.SuitGroupSaleQty = 1;
                } else {
                    if (detailData.SuitGroupSaleQty < 0)
                        detailData.SuitGroupSaleQty = 0;
                }

                // The parent group's total moves only by the net change in this member's
                // SuitGroupSaleQty, after the clamp.
                double currChangeValue = detailData.SuitGroupSaleQty;
                if (oldChangeValue != currChangeValue) {
                    double delta = currChangeValue - oldChangeValue;
                    parentFood.addOrderQty(delta);
                    detailAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDetailAdd(int parentRowPos, int rowPosition, FoodInfo detailData) {
                FoodInfo parentFood = detailAdapter.findDetailGroup(detailData, parentRowPos);
                if (parentFood == null) return;

                double oldChangeValue = detailData.SuitGroupSaleQty;
                // The same limit handling as in onDetailCheck, but the member always gains one
                // unit.
                if (parentFood.SuitGroupSaleQty >= detailData.GroupChooseQty) //超过限额
                {
                    FoodInfo firstDetailFood = detailAdapter.findDetailQtyCanSubtractOne(detailData, parentRowPos);
                    if (firstDetailFood == null) return; //无项可减
                    firstDetailFood.addOrderQty(-1);
                    parentFood.addOrderQty(-1);

                    if (firstDetailFood == detailData)
                        oldChangeValue = detailData.SuitGroupSaleQty; //自身被减
                }
                detailData.addOrderQty(1);

                double currChangeValue = detailData.SuitGroupSaleQty;
                if (oldChangeValue != currChangeValue) {
                    double delta = currChangeValue - oldChangeValue;
                    parentFood.addOrderQty(delta);
                    detailAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDetailRemove(int parentRowPos, int rowPosition, FoodInfo detailData) {
                FoodInfo parentFood = detailAdapter.findDetailGroup(detailData, parentRowPos);
                if (parentFood == null) return;

                // E.g. a required member at 1 drops to 0, is clamped back to 1, so the delta is 0
                // and neither the group nor the list changes.
                double oldChangeValue = detailData.SuitGroupSaleQty;
                detailData.addOrderQty(-1);

                if (detailData.requiredChoose()) {
                    if (detailData.SuitGroupSaleQty < 1)
                        detailData.SuitGroupSaleQty = 1;
                } else {
                    if (detailData.SuitGroupSaleQty < 0)
                        detailData.SuitGroupSaleQty = 0;
                }

                double currChangeValue = detailData.SuitGroupSaleQty;
                if (oldChangeValue != currChangeValue) {
                    double delta = currChangeValue - oldChangeValue;
                    parentFood.addOrderQty(delta);
                    detailAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDetailTasteChoose(int parentRowPos, int rowPosition, FoodInfo detailData) {
                // The tapped member is staged as the pre-order suit food so that the taste screen
                // works on it rather than on the main food.
                application.getOrderManager().setPreOrderSuitFood(detailData);
                TasteAddActivity.actionStartForResult(MenuDetailActivity.this, 12, false, true);
            }

            @Override
            public void onDetailChange(int parentRowPos, int rowPosition, FoodInfo detailData) {
                // Stages the member as the pre-order suit food for the swap screen; a RESULT_OK on
                // request 10 rebuilds the rows.
                application.getOrderManager().setPreOrderSuitFood(detailData);
                SuitChangeActivity.actionStartForResult(MenuDetailActivity.this, 10);
            }

            @Override
            public void onTasteQtyChanged(CusTagTextView view, TasteInfo tasteInfo, List<CusTagTextView> viewList, List<TasteInfo> tasteList) {
                // Stored for applyTasteQty, which runs only when request 16 returns.
                currTasteTag = view;
                currTaste = tasteInfo;
                tasteTagViews = viewList;
                tasteInfoList = tasteList;

                // The editor starts at the current count, or at "1" when the taste has none yet,
                // with integer input.
                PopEditorActivity.actionStartForResult(MenuDetailActivity.this,
                        String.format(Locale.getDefault(), "%s-%s", getString(R.string.taste_qty_set_hint), tasteInfo.TasteName),
                        String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty),
                        tasteInfo.SelectedQty == 0 ? "1" : String.format(Locale.getDefault(), "%d", tasteInfo.SelectedQty),
                        "100",
                        "int",
                        16);
            }
        });
    }

    /**
     * Clears and rebuilds every row in order: the size grid, then one block per taste category,
     * then the suit members.
     */
    private void refreshDetailRows() {
        if (detailAdapter == null) return;

        detailAdapter.clearAllData();

        ArrayList<FoodItemSize> itemSizes = foodInfo.Sizes;
        if (itemSizes != null && itemSizes.size() > 0) {
            detailAdapter.addTitleRowData(getString(R.string.choose_sizes));

            // 规格按每行3列展示
            String[] items = new String[3];
            int[] indexes = new int[3];
            boolean[] selectedArr = new boolean[3];
            // Rounds up to the number of grid rows, e.g. 7 sizes give 7 / 3 = 2 plus 1 for the
            // remainder, so 3 rows.
            int lastRowCount = itemSizes.size() / 3 + (itemSizes.size() % 3 > 0 ? 1 : 0); //检测最后一行插入逻辑的行数

            int rowCount = 0;
            for (int i = 0; i < itemSizes.size(); i++) {
                int index = i % 3;
                items[index] = itemSizes.get(i).getDisplayName(getString(R.string.currency_symbol));
                selectedArr[index] = itemSizes.get(i).IsSelected;
                indexes[index] = i;
                // A row is added at each third size; with 7 sizes, rows come at indexes 2 and 5,
                // and index 6 is left waiting in slot 0.
                if (index == 2) {
                    detailAdapter.addItemGridRowData(items, indexes, selectedArr, 2);
                    // New arrays mean a partial last row holds empty slots rather than entries
                    // left over from the row before it.
                    items = new String[3];
                    indexes = new int[3];
                    selectedArr = new boolean[3];
                    rowCount++;
                }
            }

            // Adds the partial row when the sizes do not divide evenly, e.g. 2 full rows out of 3
            // for 7 sizes; 6 sizes give 2 out of 2, so no extra row.
            if (rowCount < lastRowCount) {
                detailAdapter.addItemGridRowData(items, indexes, selectedArr, 2);
            }
        }

        Map<String, List<TasteInfo>> bindTasteGroup = foodInfo.getBindOrSelectedTastes();
        if (bindTasteGroup != null) {
            Iterator<String> iterator = bindTasteGroup.keySet().iterator();
            List<TasteInfo> tastes;
            while (iterator.hasNext()) {
                String cateCode = iterator.next();
                tastes = bindTasteGroup.get(cateCode);
                if (tastes != null && !tastes.isEmpty()) {
                    TasteInfo t = tastes.get(0);
                    // The first taste decides the category title: if it is bound and required, the
                    // whole category is marked as a required choice.
                    if (t.IsBind && t.IsRequired) {
                        String cateDisplayName = String.format(Locale.CHINA, "%s(%s)", TasteInfo.getTasteCateNameFromKey(cateCode),
                                getString(R.string.bi_xuan));
                        detailAdapter.addTitleRowData(cateDisplayName);
                    } else {
                        detailAdapter.addTitleRowData(TasteInfo.getTasteCateNameFromKey(cateCode));
                    }
                    detailAdapter.addTasteData(tastes);
                }
            }
        }

        ArrayList<FoodInfo> suitFoodInfoList = foodInfo.SuitFoodList;
        if (suitFoodInfoList != null && suitFoodInfoList.size() > 0) {
            detailAdapter.addTitleRowData(getString(R.string.choose_suit));

            // rowIndex counts rows inside the suit section: a group uses one title row plus one
            // row per swap option, and a plain member uses one row.
            int rowIndex = 0;
            ArrayList<FoodInfo> foodList;
            for (FoodInfo food : suitFoodInfoList) {
                if (food.isGroup()) {
                    detailAdapter.addSuitGroupTitleRowData(food, rowIndex);
                    rowIndex++;

                    foodList = food.SuitFoodChangeList;
                    // A group without swap options keeps its title row and gets no member rows.
                    if (foodList == null) continue;
                    // Inside this loop, foodInfo is the group member and not the activity field.
                    for (FoodInfo foodInfo : foodList) {
                        detailAdapter.addSuitGroupDetailRowData(foodInfo, rowIndex);
                        rowIndex++;
                    }
                } else {
                    detailAdapter.addSuitRowData(food, rowIndex);
                    rowIndex++;
                }
            }
        }

        detailAdapter.notifyDataSetChanged();
    }

    private void updateCountText() {
        countText.setText(NumberFormatUtil.formatNum(currentQty, 2, true));
    }

    private void updatePriceText() {
        priceText.setText(FoodSpanBuilder.foodPriceWithUnitSpanForMenuDetail(MenuDetailActivity.this, foodInfo));
    }

    private void loadFoodDetail(final String FoodNo, final FoodCatInfo foodCatInfo) {
        if (foodDetailPresenter == null) return;

        // Passes the dongle number from the app config along with the food and category.
        foodDetailPresenter.getFoodDetail(backEnabled, getAppConfig().DogNo, FoodNo, foodCatInfo);
    }

    /**
     * Left empty: this screen requests only a single food's detail.
     */
    @Override
    public void getFoodListCallback(boolean res, String msg, List<CateWithFood> list) {

    }

    @Override
    public void getFoodDetailCallback(boolean res, String msg, FoodInfo foodItem, FoodCatInfo foodCatInfo) {
        // On success the downloaded item is cloned into the pre-order slot. Fields are then copied
        // from the previous foodInfo, which the field still refers to at that point, so the
        // reassignment must come after the copy.
        if (res && foodItem != null) {
            application.getOrderManager().cloneAndSetPreOrderFood(foodItem);
            application.getOrderManager().getPreOrderFood().copyNecessaryPropertiesFromOrgFoodWithGetDetailApi(foodInfo); //使用原来的数据填充必要字段
            foodInfo = application.getOrderManager().getPreOrderFood(); //更新为下载的结果

            // Keeps the category the user browsed from, when one was passed back.
            if (foodCatInfo != null) {
                foodInfo.CurrCateName = foodCatInfo.CatName;
                foodInfo.CurrCateClientIndex = foodCatInfo.ClientIndex;
            }

            // The UI rebuild is posted to the main thread through runOnUiThread.
            runOnUiThread(this::onFoodLoaded);
        } else {
            dataLoaded = false;
            showToastOrMsgBox(String.format(Locale.CHINA, "%s(%s)", getString(R.string.loading_failed), msg));
        }
    }

    /**
     * dataLoaded turns true only after every row is built, so confirm cannot run against a
     * half-built screen.
     */
    private void onFoodLoaded() {
        refreshAll();
        dataLoaded = true;
    }

    /**
     * Created lazily by getFoodDetailPresenter and released in onDestroy.
     */
    private FoodDetailPresenter foodDetailPresenter;

    protected void releaseFoodDetailPresenter() {
        if (foodDetailPresenter != null)
            foodDetailPresenter.onDestroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseFoodDetailPresenter();
    }

    /**
     * Returns the existing presenter if there is one, so repeated calls share one instance.
     */
    protected FoodDetailPresenter getFoodDetailPresenter() {
        if (foodDetailPresenter != null)
            return foodDetailPresenter;

        foodDetailPresenter = new FoodDetailPresenterImpl(this, this, application);
        return foodDetailPresenter;
    }

    /**
     * Request codes: 10 suit swap, 12 taste add, 13 quantity, 14 market price, 15 temporary name,
     * 16 taste quantity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                refreshDetailRows();
            }
        } else if (requestCode == 12) {
            if (resultCode == RESULT_OK) {
                refreshDetailRows();
            }
        } else if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives 0 and a negative value is clamped to 0, e.g. -2 becomes 0.
                currentQty = data.getDoubleExtra("new_number", 0);
                if (currentQty < 0) currentQty = 0;
                updateCountText();
            }
        } else if (requestCode == 14) {
            if (resultCode == RESULT_OK) {
                // The price is stored as the text returned; it is checked only later, in
                // confirmAdd.
                String changedVal = PopEditorActivity.getVal(data);
                foodInfo.SalePrice1 = changedVal;
                updatePriceText();
            }
        } else if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                String changedVal = PopEditorActivity.getVal(data);
                foodInfo.FoodName = changedVal;
                collapsingToolbar.setTitle(foodInfo.FoodName);
            }
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                applyTasteQty(true, PopEditorActivity.getVal(data));
            } else {
                // A cancelled editor still routes through applyTasteQty with false, which returns
                // at once.
                applyTasteQty(false, StringUtils.emptyString());
            }
        }
    }
}
