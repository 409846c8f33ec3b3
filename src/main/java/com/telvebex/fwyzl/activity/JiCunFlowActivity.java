/*
 * Shows one stored-goods flow record's item list and drives two operations on it through a
 * CjFlowPresenter: taking stock out of an item, and adding a new item. Loading goes through the
 * presenter and returns through the CjCallback methods. Each result is applied to the
 * SwipeRefreshLayout and the adapter on the main thread. Adding is a two-step chain of pop-up
 * activities: food search (request 1002), then a create-flow form (1003), then the presenter.
 * Taking out opens a two-field editor (1001) for the chosen row. The selected row and the last
 * form values are kept in fields between those steps.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.JcFlowAdapter;
import app.cashier.CjPresenter;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.core.domain.cj.PosPluJcMaster;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.activity.share.PopFoodSearchActivity;
import com.telvebex.fwyzl.activity.share.PopJcCreateFlowActivity;
import com.telvebex.fwyzl.activity.share.PopTwoEditorActivity;
import com.telvebex.fwyzl.saas.R;

import contract.CjCallback;
import contract.CjFlowPresenter;

import java.util.List;
import java.util.Locale;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 寄存流水记录
 * */
public class JiCunFlowActivity extends BaseActivity implements CjCallback {

    /**
     * Refreshing is turned on by beginRefresh and turned off by updateList or stopRefreshing.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private CjFlowPresenter presenter;
    private String locName;
    private String flowNo;
    /**
     * Comes from the launching intent (-1 if absent) and is passed to every list request; -2 hides
     * the add button.
     */
    private int flag;
    /**
     * When true, onCreate opens food search right away, so the add chain starts without a tap.
     */
    private boolean createNew;
    private JcFlowAdapter adapter;
    /**
     * Mirrors what the adapter shows, so a row position from the adapter can be looked up here;
     * page 0 replaces it and later pages are appended.
     */
    private List cjFlowList;
    /**
     * Set together with selectedFlow when a take-out starts; refreshItem later redraws this
     * position.
     */
    private int selectedPosition;
    private PosPluJcFlow selectedFlow;
    private FoodInfo foodInfo;
    /**
     * The last values from the create-flow form, kept so a failed create can reopen the form
     * already filled in.
     */
    private String qty, amt, days, remark;

    public JiCunFlowActivity() {
        super();
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity; the extra keys must match
     * those read in readIntentExtras.
     */
    public static void actionStartForResult(Context context, String flowNo, String locName, int flag, boolean _createNew, int requestCode) {
        Intent actIntent = new Intent(context, JiCunFlowActivity.class);
        actIntent.putExtra("flowNo", flowNo);
        actIntent.putExtra("locName", locName);
        actIntent.putExtra("flag", flag);
        actIntent.putExtra("createNew", _createNew);
        ((Activity) (context)).startActivityForResult(actIntent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ji_cun_flow);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Must run before the flag check below and before any list request, since both read these
        // fields.
        readIntentExtras();
        initToolbar(null);

        View tvAddNew = findViewById(R.id.tvAddNew);
        tvAddNew.setOnClickListener(this::openFoodSearch);
        if (flag == -2) {
            tvAddNew.setVisibility(View.INVISIBLE);
        } else {
            tvAddNew.setVisibility(View.VISIBLE);
        }
        initList((RecyclerView) findViewById(R.id.listView));

        ensurePresenter();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCjFlowList();
            }
        });
        // Posted so the refresh spinner and first load start once the layout is attached and laid
        // out.
        swipeRefreshLayout.post(this::autoRefresh);

        if (createNew) {
            PopFoodSearchActivity.actionStartForResult(this, 1002);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }

    private void readIntentExtras() {
        Intent actIntent = getIntent();
        this.flowNo = actIntent.getStringExtra("flowNo");
        this.locName = actIntent.getStringExtra("locName");
        // A missing flag becomes -1, which keeps the add button visible.
        this.flag = actIntent.getIntExtra("flag", -1);
        this.createNew = actIntent.getBooleanExtra("createNew", false);
    }

    private void ensurePresenter() {
        // Creates the presenter once; every load, take-out and create call below depends on it
        // being set.
        if (null == presenter) {
            presenter = new CjPresenter(this, this);
        }
    }

    private void releasePresenter() {
        if (null != presenter) {
            presenter.onDestroy();
        }
    }

    private void initList(RecyclerView listView) {
        // Only the first call builds the adapter and sets up the RecyclerView; later calls leave
        // the existing list alone.
        if (null == adapter) {
            adapter = new JcFlowAdapter(this, new JcFlowAdapter.Listener() {
                @Override
                public void onLoadMore() {
                    loadMoreCjFlowList();
                }

                @Override
                public void onItemSelected(int position) {
                    // Opens another instance of this screen for the same flow and location with
                    // flag -2 (so without the add button), using request code 0, which
                    // onActivityResult does not handle.
                    actionStartForResult(JiCunFlowActivity.this, getFlowNo(JiCunFlowActivity.this), getLocName(JiCunFlowActivity.this), -2, false, 0);
                }

                @Override
                public void onItemQuChu(int position) {
                    selectedPosition = position;
                    // The row is read from cjFlowList by the adapter position, so that list must
                    // match what the adapter shows.
                    selectedFlow = (PosPluJcFlow) getCjFlowList(JiCunFlowActivity.this).get(position);
                    showJcQtyEditorAfterSelect(JiCunFlowActivity.this);
                }
            });
            listView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(adapter);
        }
    }

    static String getFlowNo(JiCunFlowActivity activity) {
        return activity.flowNo;
    }

    static String getLocName(JiCunFlowActivity activity) {
        return activity.locName;
    }

    static List getCjFlowList(JiCunFlowActivity activity) {
        return activity.cjFlowList;
    }

    static void loadMoreCjFlowList(JiCunFlowActivity activity) {
        activity.loadMoreCjFlowList();
    }

    static void loadCjFlowList(JiCunFlowActivity activity) {
        activity.loadCjFlowList();
    }

    static void setSelectedPosition(JiCunFlowActivity activity, int position) {
        activity.selectedPosition = position;
    }

    static void setSelectedFlow(JiCunFlowActivity activity, PosPluJcFlow selectedFlow) {
        activity.selectedFlow = selectedFlow;
    }

    static void showJcQtyEditorAfterSelect(JiCunFlowActivity activity) {
        activity.showJcQtyEditor();
    }

    private void loadCjFlowList() {
        showLoading();
        // Asks for the first page; the presenter answers through getCjFlowListCallback with page
        // 0.
        presenter.getCjFlowList(getAppConfig().DogNo, this.flowNo, this.flag);
    }

    private void loadMoreCjFlowList() {
        showLoading();
        presenter.getMoreCjFlowList(getAppConfig().DogNo, this.flowNo, this.flag);
    }

    @Override
    public void getCjListCallback(boolean success, String errorMsg, int page, List<PosPluJcMaster> resultCjInfoList) {

    }

    @Override
    public void getCjWareListCallback(boolean success, String errorMsg, List<CjWareInfo> resultCjWareMasterList) {

    }

    @Override
    public void getCjFlowListCallback(boolean success, String errorMsg, int page, int flag, List<PosPluJcFlow> resultCjFlowList) {
        // On failure only the spinner is stopped and the list is left as it was.
        hideLoading();
        if (!success) {
            showLongOrShortToast(errorMsg);
            runOnUiThread(this::stopRefreshing);
        } else {
            runOnUiThread(() -> updateList(resultCjFlowList, page));
        }
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Four cases by page and size: an empty later page only shows a no-more-data toast; an empty
     * page 0 clears the list; a non-empty page 0 replaces it; a non-empty later page is appended
     * to both cjFlowList and the adapter.
     */
    private void updateList(List resultCjFlowList, int page) {
        swipeRefreshLayout.setRefreshing(false);
        if (resultCjFlowList.isEmpty()) {
            if (page > 0) {
                showLongOrShortToast(getString(R.string.no_more_data));
            } else {
                cjFlowList = resultCjFlowList;
                adapter.updateDataSource(resultCjFlowList);
            }
        } else {
            if (page == 0) {
                cjFlowList = resultCjFlowList;
                adapter.updateDataSource(resultCjFlowList);
            } else {
                cjFlowList.addAll(resultCjFlowList);
                adapter.appendDataSource(resultCjFlowList);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deleteCjInfoCallback(boolean success, String errorMsg) {

    }

    @Override
    public void createNewMasterCjCallback(boolean success, String errorMsg, String cjNo) {

    }

    @Override
    public void createNewCjFlowCallback(boolean success, String errorMsg) {
        hideLoading();
        // The message is shown whether the create succeeded or failed.
        showLongOrShortToast(errorMsg);
        if (!success) {
            // On failure the form is reopened with the saved qty, amt, days and remark so the user
            // can edit and resubmit; on success the list reloads from page 0.
            runOnUiThread(this::retryCreateFlow);
        } else {
            loadCjFlowList();
        }
    }

    private void autoRefresh() {
        beginRefresh();
    }

    private void beginRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadCjFlowList();
    }

    private void submitCjQuchu(String qtyStr, String costStr) {
        showLoading();
        // Uses selectedFlow for the item number, sequence and name, so a row must have been chosen
        // through onItemQuChu first.
        presenter.cjQuchu(getAppConfig().DogNo, "01", flowNo, selectedFlow.PluNo, selectedFlow.ItemSeq + "", qtyStr, costStr, getFWYZLApplication().getLoginUser().getAccount(), "y", locName, selectedFlow.PluName);
    }

    @Override
    public void cjQuchuCallback(boolean success, String errorMsg, double qty) {
        hideLoading();
        showLongOrShortToast(errorMsg);
        if (success) {
            // Adds the amount taken out to the row's taken-out total in memory and redraws only
            // that row, with no reload; for example 3 taken out of 10, then 2 more, gives 5,
            // leaving 5.
            selectedFlow.JcTkQty += qty;
            runOnUiThread(this::refreshItem);
        }
    }

    private void refreshItem() {
        adapter.notifyItemChanged(selectedPosition);
    }

    private void openFoodSearch(View view) {
        PopFoodSearchActivity.actionStartForResult(this, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code maps to one step: 1001 returns the take-out qty and cost, 1002 the
        // chosen food, 1003 the create-flow form values. A result other than RESULT_OK ends that
        // chain with no further call.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                submitCjQuchu(PopTwoEditorActivity.getVal(data), PopTwoEditorActivity.getVal2(data));
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // Saved so createNewCjFlow can read the food's number, name, unit and first sale
                // price after the form step returns.
                this.foodInfo = PopFoodSearchActivity.getFoodInfo(data);
                startCreateFlow();
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                this.qty = PopJcCreateFlowActivity.getQty(data);
                this.amt = PopJcCreateFlowActivity.getAmt(data);
                this.days = PopJcCreateFlowActivity.getDays(data);
                this.remark = PopJcCreateFlowActivity.getRemark(data);
                // The values are stored before submitting so retryCreateFlow can refill the form
                // if the server rejects them.
                createNewCjFlow(qty, amt, days, remark);
            }
        }
    }

    private void startCreateFlow() {
        // The first open of the form starts with all four fields blank; only retries pass earlier
        // values.
        PopJcCreateFlowActivity.actionStartForResult(this, StringUtils.emptyString(), StringUtils.emptyString(), StringUtils.emptyString(), StringUtils.emptyString(), 1003);
    }

    private void retryCreateFlow() {
        showCreateFlowDialog(this.qty, this.amt, this.days, this.remark);
    }

    private void showCreateFlowDialog(String cjQty, String needCostAmt, String jcDay, String remark) {
        PopJcCreateFlowActivity.actionStartForResult(this, cjQty, needCostAmt, jcDay, remark, 1003);
    }

    private void createNewCjFlow(String cjQty, String needCostAmt, String jcDay, String remark) {
        showLoading();
        // Needs foodInfo to have been set by a 1002 result; without it the food fields cannot be
        // read.
        presenter.createNewCjFlow(getAppConfig().DogNo, "01", this.flowNo, foodInfo.FoodNo, foodInfo.FoodName, foodInfo.UnitName, foodInfo.SalePrice1, remark, cjQty, needCostAmt, locName, jcDay, getFWYZLApplication().getLoginUser().getAccount(), "y");
    }

    private void showJcQtyEditor() {
        // The label shows the quantity still held, JcQty minus JcTkQty, through formatNum with 2
        // digits; for example 10 stored and 3 taken out shows 7.
        String laberText = String.format(Locale.CHINA, "%s-%s:%s", getString(R.string.jc_qh), getString(R.string.jc_qh_max_qty_hint), NumberFormatUtil.formatNum(this.selectedFlow.JcQty - this.selectedFlow.JcTkQty, 2, true));
        String jcQtyText = getString(R.string.jc_qc_qty);
        String jcQtyText2 = StringUtils.emptyString();
        String jcQtyHintText2 = StringUtils.emptyString();
        // The same remaining quantity, as its plain string form, prefills the quantity field, so
        // by default the user takes out everything left.
        String costFlowNoStr = this.selectedFlow.JcQty - selectedFlow.JcTkQty + "";
        String qtyType = "numberic";
        String costLabelText = getString(R.string.jc_real_cost_amt);
        String costText = StringUtils.emptyString();
        String costHint = StringUtils.emptyString();
        String costType = "numberic";
        PopTwoEditorActivity.actionStartForResult(this, laberText, jcQtyText, jcQtyText2, jcQtyHintText2, costFlowNoStr, qtyType, costLabelText, costText, costHint, null, costType, 1001);
    }
}
