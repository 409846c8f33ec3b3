/*
 * Wakes food on the current table through a dialog with two linked lists. The top list holds four
 * fixed scopes built by initTopItems. Picking a scope refills displayList: the whole table gets a
 * single row, and the other scopes draw on category, sub-category and sale lists that one
 * getTableSaleList call fills and later switches reuse. Confirm range-checks both selections, then
 * submitWakeSelection casts the chosen row to the type its scope uses and calls tablePresenter.
 * Each of the three wake callbacks closes the dialog with RESULT_OK after a success message.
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

import com.telvebex.core.domain.CommonInfo;
import com.telvebex.core.domain.FoodCate;
import com.telvebex.core.domain.predicate.IParseBillListPredicate;
import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.saas.R;

import app.adapter.ReturnFoodAdapter;
import app.adapter.ReturnReasonAdapter2;

import model.ApiResult;
import model.BillItem;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import telvebex.model.system.Action;

/**
 * Dialog that wakes part of the current table. The top list picks the scope: whole table,
 * category, sub-category or single food. The bottom list shows the choices for that scope, and
 * Confirm sends the matching request. Success returns RESULT_OK; cancel and isBackAllowed() return
 * RESULT_CANCELED.
 */
public class TableWakeActivity extends BaseDialogTableManagerActivity {
    private String title;

    /**
     * Defaults to 0, so the whole-table scope is active when the dialog opens.
     */
    private int selectedTopIndex;
    private List topItems;
    private ReturnFoodAdapter topAdapter;

    /**
     * Not reset when the scope changes, so it can point past the end of a shorter list;
     * checkSelectionAndWake catches that before submitting.
     */
    private int selectedBottomIndex;
    /**
     * Filtered sale items. An empty list means nothing is loaded yet, so loadSaleItems sends the
     * request again.
     */
    private List saleItems;
    /**
     * Handed to BillItem.filterBillList together with subCateList, and shown when scope 1 is
     * active.
     */
    private List foodCateList;
    private List subCateList;
    /**
     * The element type depends on the scope: CommonInfo for 0, FoodCate for 1 and 2, BillItem for
     * 3. submitWakeSelection casts by the same rule.
     */
    private List displayList;
    private ReturnReasonAdapter2 bottomAdapter;

    public TableWakeActivity() {
        topItems = new ArrayList();
        topAdapter = null;

        saleItems = new ArrayList();
        foodCateList = new ArrayList();
        subCateList = new ArrayList();
        displayList = new ArrayList();
        bottomAdapter = null;
    }

    public static void actionStartForResult(Context from, String title, int requestCode) {
        Intent intent = new Intent(from, TableWakeActivity.class);
        intent.putExtra("title", title);

        ((Activity) from).startActivityForResult(intent, requestCode);
    }

    private void readTitleFromIntent() {
        title = getIntent().getStringExtra("title");
    }

    /**
     * The scope is checked before the row, and both checks use the current list sizes.
     */
    private void checkSelectionAndWake() {
        if (selectedTopIndex < 0 || selectedTopIndex >= topItems.size()) {
            showToastOrMsgBox(getString(R.string.tb_wake_food_type_hint));
            return;
        }
        if (selectedBottomIndex < 0 || selectedBottomIndex >= displayList.size()) {
            showToastOrMsgBox(getString(R.string.tb_wake_food_item_hint));
            return;
        }
        submitWakeSelection();
    }

    /**
     * Sends a request only while saleItems is empty; after a load, scope switches redraw from the
     * cached lists. If the filter keeps no rows, every later switch asks again.
     */
    private void loadSaleItems() {
        if (saleItems.size() == 0) {
            tablePresenter.getTableSaleList(backEnabled,
                    getAppConfig().DogNo,
                    getAppConfig().DogPwd,
                    getFWYZLApplication().getLoginUser().getAccount(),
                    getFWYZLApplication().getLoginUser().getPassword(),
                    getAppConfig().isKuaiCanMode(),
                    application.getTableManager().getCurrTableNo(),
                    StringUtils.emptyString());
        } else {
            refreshDisplayList();
        }
    }

    // Top index: 0 whole table, 1 category, 2 sub-category, 3 single food
    private void populateDisplayForSelectedTop() {
        // Cleared first, so rows from the previous scope never linger while a request is pending.
        displayList.clear();

        if (selectedTopIndex == 0) {
            // The table scope needs no request. It redraws the adapter directly instead of going
            // through refreshDisplayList, which has no case for 0.
            CommonInfo currTable = new CommonInfo();

            currTable.setNo(application.getTableManager().getCurrTableNo());
            currTable.setName(application.getTableManager().getCurrTableName());

            displayList.add(currTable);

            bottomAdapter.updateDataSource(displayList);
            bottomAdapter.notifyDataSetChanged();
        } else if (selectedTopIndex == 1) {
            // Scopes 1 to 3 share one loader; refreshDisplayList decides which list ends up shown.
            loadSaleItems();
        } else if (selectedTopIndex == 2) {
            loadSaleItems();
        } else if (selectedTopIndex == 3) {
            loadSaleItems();
        }
    }

    private void onSaleItemsLoaded() {
        // Skipped for scope 0, so a load that finishes after the user has gone back to the whole
        // table does not wipe the table row.
        if (selectedTopIndex != 0) refreshDisplayList();
    }

    private void refreshDisplayList() {
        // For scope 0 no branch matches, and the list is left empty.
        displayList.clear();

        if (selectedTopIndex == 1) {
            displayList.addAll(foodCateList);
        } else if (selectedTopIndex == 2) {
            displayList.addAll(subCateList);
        } else if (selectedTopIndex == 3) {
            displayList.addAll(saleItems);
        }

        bottomAdapter.updateDataSource(displayList);
        bottomAdapter.notifyDataSetChanged();
    }

    /**
     * The insertion order fixes what selectedTopIndex means: 0 table, 1 category, 2 sub-category,
     * 3 food. topAdapter must already exist, so initTopView runs first.
     */
    private void initTopItems() {
        CommonInfo item = new CommonInfo();

        item.setNo(getString(R.string.by_table_no_id));
        item.setName(getString(R.string.by_table_no));

        topItems.add(item);

        item = new CommonInfo();

        item.setNo(getString(R.string.by_bcat_no_id));
        item.setName(getString(R.string.by_bcat_no));

        topItems.add(item);

        item = new CommonInfo();

        item.setNo(getString(R.string.by_scat_no_id));
        item.setName(getString(R.string.by_scat_no));

        topItems.add(item);

        item = new CommonInfo();

        item.setNo(getString(R.string.by_food_no_id));
        item.setName(getString(R.string.by_food_no));

        topItems.add(item);

        topAdapter.updateDataSource(topItems);
        topAdapter.notifyDataSetChanged();
    }

    private void initTopView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listTopView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        topAdapter = new ReturnFoodAdapter(this, new ReturnFoodAdapter.SelectionListener() {
            @Override
            public void onItemSelected(int position) {
                selectedTopIndex = position;
                topAdapter.updateSelectedIndex(selectedTopIndex);
                topAdapter.notifyDataSetChanged();

                // The bottom adapter gets the new scope, along with the unchanged bottom index,
                // before displayList is refilled.
                bottomAdapter.updateSelectedIndex(selectedTopIndex, selectedBottomIndex);

                populateDisplayForSelectedTop();
            }
        });

        topAdapter.updateSelectedIndex(selectedTopIndex);

        recyclerView.setAdapter(topAdapter);
    }

    private void initBottomView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listBottomView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bottomAdapter = new ReturnReasonAdapter2(this, new ReturnReasonAdapter2.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Stores the tap and redraws the whole list, so the old highlight clears.
                selectedBottomIndex = position;
                bottomAdapter.updateSelectedIndex(selectedTopIndex, selectedBottomIndex);
                bottomAdapter.notifyDataSetChanged();
            }
        });

        bottomAdapter.updateSelectedIndex(selectedTopIndex, selectedBottomIndex);

        recyclerView.setAdapter(bottomAdapter);
    }

    /**
     * Categories and sub-categories both go through wakeTableFoodCat with the FoodCate number. A
     * single food goes by its PLU number, and the table needs only the table number.
     */
    private void submitWakeSelection() {
        if (selectedTopIndex == 0) {
            wakeTable();
        } else if (selectedTopIndex == 1) {
            wakeTableFoodCat(((FoodCate) displayList.get(selectedBottomIndex)).getNo());
        } else if (selectedTopIndex == 2) {
            wakeTableFoodCat(((FoodCate) displayList.get(selectedBottomIndex)).getNo());
        } else if (selectedTopIndex == 3) {
            wakeTableFood(((BillItem) displayList.get(selectedBottomIndex)).getPluNo());
        }
    }

    private void wakeTable() {
        showLoading();

        tablePresenter.wakeTable(backEnabled,
                 getAppConfig().DogNo,
                 getAppConfig().DogPwd,
                 getFWYZLApplication().getLoginUser().getAccount(),
                 getFWYZLApplication().getLoginUser().getPassword(),
                 application.getTableManager().getCurrTableNo());
    }

    private void wakeTableFood(String pluNo) {
        showLoading();

        tablePresenter.wakeTableFood(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                pluNo);
    }

    private void wakeTableFoodCat(String foodCatNo) {
        showLoading();

        tablePresenter.wakeTableFoodCat(backEnabled,
                          getAppConfig().DogNo,
                          getAppConfig().DogPwd,
                          getFWYZLApplication().getLoginUser().getAccount(),
                          getFWYZLApplication().getLoginUser().getPassword(),
                          application.getTableManager().getCurrTableNo(),
                          foodCatNo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_wake);

        readTitleFromIntent();

        // tablePresenter must exist before populateDisplayForSelectedTop can trigger a sale-list
        // request.
        initTablePresenter();

        ((TextView) findViewById(R.id.tvTitle)).setText(title);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSelectionAndWake();
            }
        });

        // Both adapters must exist before initTopItems and populateDisplayForSelectedTop write to
        // them. With scope 0 preselected, the last call shows the table row without sending a
        // request.
        initTopView();
        initBottomView();
        initTopItems();
        populateDisplayForSelectedTop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseTablePresenter();
    }

    @Override
    protected boolean isBackAllowed() {
        Intent intent = new Intent();

        setResult(RESULT_CANCELED, intent);
        finish();

        return false;
    }

    @Override
    public void getTableSaleListCallback(boolean succeeded, String content, ApiResult result, List<BillItem> foodList) {
        if (succeeded) {
            hideLoadingImmediately();

            // Keeps rows that are not suit details, have a quantity above zero and return true
            // from isPrintStateDengJiao(). For example, a row with quantity 2 whose flag is false
            // is dropped. foodCateList and subCateList are passed in with the items and are what
            // scopes 1 and 2 display.
            saleItems = BillItem.filterBillList(foodList, foodCateList, subCateList, new IParseBillListPredicate() {
                @Override
                public boolean add(BillItem bill, FoodCate foodCate, FoodCate foodSubCate) {
                    if (bill.isSuitDetail()) return false;

                    if (bill.getSaleQtyVal() <= 0.0) return false;

                    return bill.isPrintStateDengJiao();
                }
            });

            // The display update is posted with runOnUiThread.
            runOnUiThread(() -> onSaleItemsLoaded());
        } else {
            // saleItems stays empty after a failure, so picking a category, sub-category or food
            // scope again retries the request.
            hideLoading(content, 2000);
        }
    }

    @Override
    public void wakeTableCallback(boolean succeeded, String content, ApiResult result) {
        // On success the message shows first, and the dialog closes with RESULT_OK only when its
        // Action runs. On failure the message shows and the dialog stays open for another try.
        if (succeeded) {
            hideLoading(content, 2000, new Action() {
                @Override
                public void doAction() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            });
        } else {
            hideLoading(content, 2000);
        }
    }

    @Override
    public void wakeTableFoodCallback(boolean succeeded, String content, ApiResult result) {
        // Reached after a single-food wake and handled like the whole-table callback.
        if (succeeded) {
            hideLoading(content, 2000, new Action() {
                @Override
                public void doAction() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            });
        } else {
            hideLoading(content, 2000);
        }
    }

    @Override
    public void wakeTableFoodCatCallback(boolean succeeded, String content, ApiResult result) {
        // Reached after a wake for a category or sub-category, since both go through
        // wakeTableFoodCat.
        if (succeeded) {
            hideLoading(content, 2000, new Action() {
                @Override
                public void doAction() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            });
        } else {
            hideLoading(content, 2000);
        }
    }
}
