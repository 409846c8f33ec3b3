/*
 * Lets staff return one sold item from the current table. onCreate builds both lists, then asks
 * tablePresenter for the table's sales and reasonPresenter for return reasons. Their callbacks
 * fill foodList and reasonList, and each adapter's selection listener keeps selectedFoodIndex or
 * selectedReasonIndex in step. Confirm range-checks both indexes and opens PopEditorActivity with
 * request code 10. onActivityResult turns the entered quantity into a returnTableFood call, and
 * that call's callback closes the dialog on success.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.FoodCate;
import com.telvebex.core.domain.ReasonInfo;
import com.telvebex.core.domain.predicate.IParseBillListPredicate;
import com.telvebex.fwyzl.activity.share.BaseDialogTableManagerActivity;
import com.telvebex.fwyzl.activity.share.PopEditorActivity;
import com.telvebex.fwyzl.saas.R;

import app.adapter.ReturnBillFoodAdapter;
import app.adapter.ReturnReasonAdapter;
import app.cashier.ReasonPresenterImpl;

import contract.ReasonCallback;
import contract.ReasonPresenter;

import model.ApiResult;
import model.BillItem;

import util.NumberFormatUtil;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import telvebex.model.system.Action;

/**
 * Dialog that lists the current table's sold items beside the return reasons. Confirm opens a
 * quantity editor, then sends the return. The caller gets RESULT_OK only after a successful
 * return; Cancel and isBackAllowed() give RESULT_CANCELED.
 */
public class TableReturnFoodActivity extends BaseDialogTableManagerActivity implements ReasonCallback {
    private String title;
    /**
     * Holds the sale items left after filtering in getTableSaleListCallback; selectedFoodIndex
     * always points into this list.
     */
    private List foodList;
    private ReturnBillFoodAdapter foodAdapter;
    /**
     * Starts at 0, the int default, so the first row counts as selected once data arrives;
     * checkSelectionAndEdit range-checks it before any use.
     */
    private int selectedFoodIndex;

    /**
     * Also starts at 0 and is checked against reasonList's size before the editor opens.
     */
    private int selectedReasonIndex;
    private List reasonList;
    private ReturnReasonAdapter reasonAdapter;
    private ReasonPresenter reasonPresenter;

    /**
     * The adapters and the reason presenter stay null until onCreate builds them. The lists start
     * empty, so the size checks on Confirm work before any data has loaded.
     */
    public TableReturnFoodActivity() {
        foodList = new ArrayList();

        foodAdapter = null;
        reasonAdapter = null;

        reasonList = new ArrayList();

        reasonPresenter = null;
    }

    /**
     * from must be an Activity, because it is cast to call startActivityForResult; requestCode
     * comes back to the caller's onActivityResult.
     */
    public static void actionStartForResult(Context from, String title, int requestCode) {
        Intent intent = new Intent(from, TableReturnFoodActivity.class);
        intent.putExtra("title", title);

        ((Activity) from).startActivityForResult(intent, requestCode);
    }

    private void readTitleFromIntent() {
        title = getIntent().getStringExtra("title");
    }

    /**
     * Food is checked before reason, so when both are missing only the no-food message shows.
     * Until getReasonListCallback has run, reasonList is empty and Confirm reports that no reason
     * is chosen.
     */
    private void checkSelectionAndEdit() {
        if (selectedFoodIndex < 0 || selectedFoodIndex >= foodList.size()) {
            showToastOrMsgBox(getString(R.string.tb_return_no_food));
            return;
        }

        if (selectedReasonIndex < 0 || selectedReasonIndex >= reasonList.size()) {
            showToastOrMsgBox(getString(R.string.tb_return_no_reason));
            return;
        }

        openQuantityEditor();
    }

    /**
     * The null check keeps an existing presenter on a second call; the activity is passed both as
     * context and as the ReasonCallback.
     */
    private void initReasonPresenter() {
        if (reasonPresenter == null) {
            reasonPresenter = new ReasonPresenterImpl(this, this);
        }
    }

    private void releaseReasonPresenter() {
        if (reasonPresenter != null)
            reasonPresenter.onDestroy();
    }

    /**
     * The answer arrives in getTableSaleListCallback; an empty string goes as the last argument.
     */
    private void requestTableSaleList() {
        showLoading();

        tablePresenter.getTableSaleList(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                getAppConfig().isKuaiCanMode(),
                application.getTableManager().getCurrTableNo(),
                StringUtils.emptyString());
    }

    /**
     * reasonPresenter must already exist, so initReasonPresenter has to run first, as it does in
     * onCreate.
     */
    private void requestReasonList() {
        showLoading();

        reasonPresenter.getReasonList(backEnabled, getAppConfig().DogNo);
    }

    private void refreshFoodList() {
        foodAdapter.updateDataSource(foodList);
        foodAdapter.notifyDataSetChanged();
    }

    private void refreshReasonList() {
        // Fall back to the built-in reasons when none were loaded
        if (reasonList == null || reasonList.size() == 0) {
            // A successful callback can hand over a null list, so a new one is made before the
            // built-in reasons are added.
            if (reasonList == null) reasonList = new ArrayList();
            ReasonInfo info = new ReasonInfo();
            info.ReasonNo = getString(R.string.return_reason_food_ordered_by_mistake_id);
            info.ReasonName = getString(R.string.return_reason_food_ordered_by_mistake);

            reasonList.add(info);

            info = new ReasonInfo();
            info.ReasonNo = getString(R.string.return_reason_refund_id);
            info.ReasonName = getString(R.string.return_reason_refund);

            reasonList.add(info);

            info = new ReasonInfo();
            info.ReasonNo = getString(R.string.return_reason_other_id);
            info.ReasonName = getString(R.string.return_reason_other);

            reasonList.add(info);
        }

        reasonAdapter.updateDataSource(reasonList);
        reasonAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the selected row's PLU number and item sequence with the chosen ReasonNo. The count
     * becomes text by string concatenation, so a whole 2 goes out as "2.0".
     */
    private void returnFood(double count) {
        showLoading();

        tablePresenter.returnTableFood(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                application.getTableManager().getCurrTableNo(),
                ((BillItem) foodList.get(selectedFoodIndex)).getPluNo(),
                "" + count,
                ((ReasonInfo)reasonList.get(selectedReasonIndex)).ReasonNo,
                ((BillItem) foodList.get(selectedFoodIndex)).getItemSeq());
    }

    private void initFoodView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listFoodView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Each tap stores the index and redraws the whole list, so the old highlight clears.
        foodAdapter = new ReturnBillFoodAdapter(this, new ReturnBillFoodAdapter.OnReturnBillFoodSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedFoodIndex = index;

                foodAdapter.updateSelectedIndex(selectedFoodIndex);
                foodAdapter.notifyDataSetChanged();
            }
        });

        foodAdapter.updateSelectedIndex(selectedFoodIndex);

        recyclerView.setAdapter(foodAdapter);
    }

    private void initReasonView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listReasonView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        reasonAdapter = new ReturnReasonAdapter(this, new ReturnReasonAdapter.OnReturnReasonSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedReasonIndex = index;

                reasonAdapter.updateSelectedIndex(selectedReasonIndex);
                reasonAdapter.notifyDataSetChanged();
            }
        });

        reasonAdapter.updateSelectedIndex(selectedReasonIndex);

        recyclerView.setAdapter(reasonAdapter);
    }

    /**
     * The prompt is the quantity label with the food name in brackets. The row's sale quantity is
     * passed as text three times, once through NumberFormatUtil.formatNum with 2. Request code 10
     * must match the check in onActivityResult.
     */
    private void openQuantityEditor() {
        PopEditorActivity.actionStartForResult(this,
                getString(R.string.tb_return_no_qty2) + "(" + ((BillItem) foodList.get(selectedFoodIndex)).getPluName() + ")",
                "" + ((BillItem) foodList.get(selectedFoodIndex)).getSaleQtyVal(),
                NumberFormatUtil.formatNum(((BillItem) foodList.get(selectedFoodIndex)).getSaleQtyVal(), 2, false),
                "" + ((BillItem) foodList.get(selectedFoodIndex)).getSaleQtyVal(),
                "numberic",
                10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_return_food);

        setDialogSize((ViewGroup) findViewById(R.id.containerParent), 0.8f, 0.8f, true);

        readTitleFromIntent();

        // tablePresenter has to exist before requestTableSaleList uses it further down.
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
                checkSelectionAndEdit();
            }
        });

        // Both adapters are built before either request goes out, because refreshFoodList and
        // refreshReasonList write to them.
        initFoodView();
        initReasonView();

        requestTableSaleList();

        initReasonPresenter();
        requestReasonList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both presenters are released after the base class teardown.
        releaseReasonPresenter();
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

            // Keeps only rows where isSuitDetail() is false and the sale quantity is above zero;
            // for example, a row with quantity 0 or -1 is left out and cannot be picked. The new
            // list replaces the old one, and selectedFoodIndex is checked against its size on
            // Confirm.
            this.foodList = BillItem.filterBillList(foodList, new IParseBillListPredicate() {
                @Override
                public boolean add(BillItem bill, FoodCate foodCate, FoodCate foodSubCate) {
                    if (bill.isSuitDetail()) return false;

                    if (bill.getSaleQtyVal() <= 0.0) return false;

                    return true;
                }
            });

            runOnUiThread(() -> refreshFoodList());
        } else {
            // On failure foodList keeps its old contents and only the message in content is shown.
            hideLoading(content, 2000);
        }
    }

    @Override
    public void getReasonListCallback(boolean succeeded, String content, List<ReasonInfo> reasonList) {
        // Unlike the sale list, loading is hidden in both cases. refreshReasonList runs even on
        // failure, so the built-in reasons fill an empty list.
        hideLoading();

        runOnUiThread(() -> {
            if (succeeded) {
                this.reasonList = reasonList;
            }

            refreshReasonList();
        });
    }

    @Override
    public void returnTableFoodCallback(boolean succeeded, String content, ApiResult result) {
        // On success the message shows first, and the dialog closes with RESULT_OK only when its
        // Action runs. On failure the dialog stays open, so the user can confirm again.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10, the quantity editor, is handled, and a cancelled editor sends
        // nothing. Text that will not parse becomes 0.0: "1.5" sends a return of "1.5", while
        // "abc" sends "0.0".
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                returnFood(StringUtils.parseToDouble(PopEditorActivity.getVal(data), 0.0));
            }
        }
    }
}
