/*
 * Lets the user hurry orders for the current table by picking a scope in the top list and a target
 * in the bottom list, then sending one hurry request through tablePresenter. Picking a top row
 * sets topSelected, and that value decides what fills bottomItems: one row for the current table,
 * or category, sub-category or bill rows taken from the table's sale list. The sale list is
 * fetched once from the presenter and cached in bills, and getTableSaleListCallback filters it
 * before refreshing the bottom list. Confirm checks both selections and sends the matching hurry
 * call. Each hurry callback closes the dialog with RESULT_OK on success, or shows the message and
 * stays open on failure.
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

import app.adapter.ReturnFoodAdapter3;
import app.adapter.ReturnOptionAdapter;

import com.telvebex.core.domain.CommonInfo;
import com.telvebex.core.domain.FoodCate;
import com.telvebex.core.domain.predicate.IParseBillListPredicate;
import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import telvebex.model.system.Action;

import model.ApiResult;
import model.BillItem;

import util.StringUtils;

public class TableHurryActivity extends BaseDialogTableManagerActivity {

    /**
     * Index into topItems, in the order initTopItems builds them: 0 by table, 1 by bcat, 2 by
     * scat, 3 by food. Every branch in this class keys on these four values.
     */
    private int topSelected;
    /**
     * Set only by the bottom list's own listener; validateAndSubmit range-checks it against
     * whatever bottomItems holds at confirm time.
     */
    private int bottomSelected;
    private List topItems = new ArrayList<CommonInfo>();
    /**
     * Element type depends on topSelected: CommonInfo for mode 0, FoodCate for modes 1 and 2,
     * BillItem for mode 3. submitHurry casts by mode, so this list and topSelected must stay in
     * step.
     */
    private List bottomItems;
    /**
     * Cached, filtered sale list of the current table. While it is empty, every switch to modes 1
     * to 3 starts a new fetch.
     */
    private List bills = new ArrayList<BillItem>();
    /**
     * This class never adds to catItems or subCatItems itself. Both are passed to
     * BillItem.filterBillList along with the fetched bills, then shown as the bottom rows for
     * modes 1 and 2.
     */
    private List catItems = new ArrayList<FoodCate>();
    private List subCatItems = new ArrayList<FoodCate>();
    private ReturnFoodAdapter3 topAdapter;
    private ReturnOptionAdapter bottomAdapter;
    private String title;

    public TableHurryActivity() {
        bottomItems = new ArrayList();
    }

    /**
     * The caller must be an Activity, since the context is cast to start the dialog for a result;
     * readTitle reads the title extra back.
     */
    public static void actionStartForResult(Context c, String title, int requestCode) {
        Intent intent = new Intent(c, TableHurryActivity.class);
        intent.putExtra("title", title);
        ((Activity) c).startActivityForResult(intent, requestCode);
    }

    private void readTitle() {
        title = getIntent().getStringExtra("title");
    }

    /**
     * Copies the cached source list for the current mode into bottomItems. Mode 0 is not handled
     * here, so for that mode it leaves the list empty.
     */
    private void updateBottomList() {
        bottomItems.clear();
        if (topSelected == 1) {
            //按 大类 骂
            bottomItems.addAll(catItems);
        } else if (topSelected == 2) {
            //按 小类 骂
            bottomItems.addAll(subCatItems);
        } else if (topSelected == 3) {
            //按 菜品 骂
            bottomItems.addAll(bills);
        }
        bottomAdapter.updateDataSource(bottomItems);
        bottomAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after a sale-list fetch and skips mode 0. If the user switched back to the table scope
     * while the fetch was running, updateBottomList would clear the single table row and add
     * nothing.
     */
    private void refreshItems() {
        if (topSelected != 0) updateBottomList();
    }

    /**
     * Rebuilds the bottom list for the current mode. Mode 0 fills it at once with one CommonInfo
     * for the current table; modes 1 to 3 go through loadBillsOrFetch and may fill it only later,
     * from getTableSaleListCallback.
     */
    private void loadBottomItems() {
        bottomItems.clear();
        if (topSelected == 0) {
            //按 桌台 骂
            CommonInfo item = new CommonInfo();
            item.setNo(application.getTableManager().getCurrTableNo());
            item.setName(application.getTableManager().getCurrTableName());
            bottomItems.add(item);

            bottomAdapter.updateDataSource(bottomItems);
            bottomAdapter.notifyDataSetChanged();
        } else if (topSelected == 1) {
            //按 大类 骂
            loadBillsOrFetch();
        } else if (topSelected == 2) {
            //按 小类 骂
            loadBillsOrFetch();
        } else if (topSelected == 3) {
            //按 菜品 骂
            loadBillsOrFetch();
        }
    }

    /**
     * Uses the cached bills when there are any. Otherwise it asks the presenter for the table's
     * sale list, and the answer arrives in getTableSaleListCallback.
     */
    private void loadBillsOrFetch() {
        if (bills.size() == 0) {
            tablePresenter.getTableSaleList(backEnabled, getAppConfig().DogNo, getAppConfig().DogPwd, getFWYZLApplication().getLoginUser().getAccount(), getFWYZLApplication().getLoginUser().getPassword(), getAppConfig().isKuaiCanMode(), application.getTableManager().getCurrTableNo(), StringUtils.emptyString());
        } else {
            updateBottomList();
        }
    }

    private void initTopList() {
        RecyclerView recyclerView = findViewById(R.id.listTopView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        topAdapter = new ReturnFoodAdapter3(this, new ReturnFoodAdapter3.OnReturnFoodSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // Both adapters get the new top index before the bottom rows are reloaded. This
                // listener calls bottomAdapter, so it relies on initBottomList having run before
                // any tap.
                topSelected = position;
                topAdapter.updateSelectedIndex(topSelected);
                topAdapter.notifyDataSetChanged();
                bottomAdapter.updateSelectedIndex(topSelected, bottomSelected);
                loadBottomItems();
            }
        });

        topAdapter.updateSelectedIndex(topSelected);
        recyclerView.setAdapter(topAdapter);
    }

    /**
     * Builds the four scope rows in a fixed order. That order defines what topSelected values 0 to
     * 3 mean across the class.
     */
    private void initTopItems() {
        // 按桌台
        CommonInfo item1 = new CommonInfo();
        item1.setNo(getString(R.string.by_table_no_id));
        item1.setName(getString(R.string.by_table_no));
        topItems.add(item1);
        // 按大类
        CommonInfo item2 = new CommonInfo();
        item2.setNo(getString(R.string.by_bcat_no_id));
        item2.setName(getString(R.string.by_bcat_no));
        topItems.add(item2);
        // 按小类
        CommonInfo item3 = new CommonInfo();
        item3.setNo(getString(R.string.by_scat_no_id));
        item3.setName(getString(R.string.by_scat_no));
        topItems.add(item3);
        // 按菜品
        CommonInfo item4 = new CommonInfo();
        item4.setNo(getString(R.string.by_food_no_id));
        item4.setName(getString(R.string.by_food_no));
        topItems.add(item4);

        topAdapter.updateDataSource(topItems);
        topAdapter.notifyDataSetChanged();
    }

    private void initBottomList() {
        RecyclerView recyclerView = findViewById(R.id.listBottomView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bottomAdapter = new ReturnOptionAdapter(this, new ReturnOptionAdapter.OnOptionSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                bottomSelected = position;
                bottomAdapter.updateSelectedIndex(topSelected, bottomSelected);
                bottomAdapter.notifyDataSetChanged();
            }
        });
        bottomAdapter.updateSelectedIndex(topSelected, bottomSelected);
        recyclerView.setAdapter(bottomAdapter);
    }

    // Closes the dialog as cancelled.
    @Override
    protected boolean isBackAllowed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_hurry);

        readTitle();

        initTablePresenter();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        // The lists are set up before rows are added, because initTopItems and loadBottomItems
        // call topAdapter and bottomAdapter, which exist only after initTopList and
        // initBottomList. topSelected starts at 0, so the first bottom list shows just the current
        // table.
        initTopList();
        initBottomList();
        initTopItems();
        loadBottomItems();
    }

    /**
     * Sends nothing while either index lies outside its list, and shows a separate hint for each
     * list. For example, an empty bottom list after a fetch fails the second check, and so does
     * bottomSelected 3 when only rows 0 to 2 exist.
     */
    private void validateAndSubmit() {
        if (topSelected < 0 || topSelected >= topItems.size()) {
            showToastOrMsgBox(getString(R.string.tb_hurry_food_type_hint));
            return;
        }

        if (bottomSelected < 0 || bottomSelected >= bottomItems.size()) {
            showToastOrMsgBox(getString(R.string.tb_hurry_food_item_hint));
            return;
        }

        submitHurry();
    }

    /**
     * Modes 1 and 2 both send the selected FoodCate number through hurryTableFoodCat; mode 3 sends
     * the selected bill's PLU number. The casts assume bottomItems was filled for the same mode.
     */
    private void submitHurry() {
        if (topSelected == 0) {
            hurryTable();
        } else if (topSelected == 1) {
            hurryTableFoodCat(((FoodCate) bottomItems.get(bottomSelected)).getNo());
        } else if (topSelected == 2) {
            hurryTableFoodCat(((FoodCate) bottomItems.get(bottomSelected)).getNo());
        } else if (topSelected == 3) {
            hurryTableFood(((BillItem) bottomItems.get(bottomSelected)).getPluNo());
        }
    }

    /**
     * All three hurry calls send the same app-config and login credentials plus the current table
     * number. The showLoading here is closed by the matching callback's hideLoading.
     */
    private void hurryTable() {
        showLoading();
        tablePresenter.hurryTable(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo());
    }

    private void hurryTableFood(String pluNo) {
        showLoading();
        tablePresenter.hurryTableFood(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                pluNo);
    }

    private void hurryTableFoodCat(String catNo) {
        showLoading();
        tablePresenter.hurryTableFoodCat(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                catNo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initTablePresenter in onCreate.
        releaseTablePresenter();
    }

    @Override
    public void hurryTableCallback(boolean success, String msg, ApiResult result) {
        // On failure the message stays for 2000 ms and the dialog stays open for another try. On
        // success the dialog finishes with RESULT_OK only after the message has shown, and the
        // finish is posted through runOnUiThread.
        if (!success) {
            hideLoading(msg, 2000L);
            return;
        }

        hideLoading(msg, 2000L, new Action() {
            @Override
            public void doAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void hurryTableFoodCallback(boolean success, String msg, ApiResult result) {
        // Same flow as hurryTableCallback, for a single food item.
        if (!success) {
            hideLoading(msg, 2000L);
            return;
        }

        hideLoading(msg, 2000L, new Action() {
            @Override
            public void doAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void hurryTableFoodCatCallback(boolean success, String msg, ApiResult result) {
        // Same flow again, used by both category modes.
        if (!success) {
            hideLoading(msg, 2000L);
            return;
        }

        hideLoading(msg, 2000L, new Action() {
            @Override
            public void doAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void getTableSaleListCallback(boolean success, String msg, ApiResult result, List<BillItem> bills) {
        if (!success) {
            hideLoading(msg, 2000L);
            return;
        }

        // Clears the loading view at once, unlike the failure path, which keeps msg on screen for
        // 2000 ms.
        hideLoadingImmediately();

        // Keeps only bills that are not suit details, have a sale quantity above zero and are not
        // in the DengJiao print state. For example, a line with quantity 0 is dropped and cannot
        // be hurried by food.
        this.bills = BillItem.filterBillList(bills, catItems, subCatItems, new IParseBillListPredicate() {
            @Override
            public boolean add(BillItem bill, FoodCate cat, FoodCate sCat) {
                if (bill.isSuitDetail())
                    return false;
                if (bill.getSaleQtyVal() <= 0)
                    return false;
                if (bill.isPrintStateDengJiao())
                    return false;
                return true;
            }
        });

        // The refresh is posted through runOnUiThread so the adapter is updated on the UI thread.
        runOnUiThread(() -> refreshItems());
    }
}
