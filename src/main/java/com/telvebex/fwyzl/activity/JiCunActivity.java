/*
 * Shows the list of storage master records, with filters for state, warehouse and keyword, and
 * lets the user add, open or delete entries. Startup loads the warehouse list first. Its callback
 * fills the warehouse spinner and only then runs the first search, so spinner positions line up
 * with wareList. Each search, load-more or delete goes through the CjFlowPresenter, whose
 * callbacks post list changes to the UI thread. Spinner positions live in stateFilter and
 * wareFilter, and the query strings of the last search are kept so later pages reuse the same
 * filters.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.JcMasterAdapter;
import app.cashier.CjPresenter;
import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.core.domain.cj.PosPluJcMaster;
import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.saas.R;

import contract.CjCallback;
import contract.CjFlowPresenter;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class JiCunActivity extends BaseActivity implements CjCallback {

    /**
     * Casts the context to Activity, so the caller must be an Activity; the result comes back to
     * that caller's onActivityResult under requestCode.
     */
    public static void actionStartForResult(Context activity, int requestCode)
    {
        Intent intent = new Intent(activity, JiCunActivity.class);
        ((Activity)activity).startActivityForResult(intent, requestCode);
    }

    private CjFlowPresenter presenter;
    private Spinner stateSpinner;
    private Spinner wareSpinner;
    private ArrayAdapter stateAdapter;
    private ArrayAdapter wareAdapter;
    /**
     * Selected spinner positions, written by the listener in setupSpinner and read only when
     * search runs, so changing a spinner has no effect until the next search.
     */
    private int stateFilter;
    private int wareFilter;
    private RelativeLayout searchArea;
    private View searchDot;
    private EditText searchEdit;
    private JcMasterAdapter listAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Warehouses from the last successful ware-list load; entry i matches warehouse spinner
     * position i + 1.
     */
    private List wareList;
    /**
     * Filters of the last search, kept so loadMore asks for the next page with the same keyword,
     * state and warehouse.
     */
    private String keyword;
    private String wareNo;
    private String stateNo;
    /**
     * Adapter position of the row whose delete was last confirmed; refreshAfterDelete removes that
     * row once the server reports success.
     */
    private int pendingPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ji_cun);

        searchArea = findViewById(R.id.areaSearch);
        // The search panel starts hidden; toggleSearchArea opens and closes it.
        searchArea.setVisibility(View.GONE);

        stateSpinner = findViewById(R.id.spState);
        wareSpinner = findViewById(R.id.spWare);
        searchEdit = findViewById(R.id.edtSch);
        searchDot = findViewById(R.id.tvSearchDot);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // searchDot marks that a filter is in effect; search sets it, and toggleSearchArea reads
        // it to decide whether to reset the inputs.
        searchDot.setVisibility(View.GONE);

        // Order matters: search treats position 0 as no state filter and maps positions 1 and 2 to
        // state codes.
        String[] stateItems = new String[]{
                getString(R.string.jc_state_all),
                getString(R.string.jc_state_wq),
                getString(R.string.jc_state_qc)
        };
        stateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stateItems);

        // Starts with only the "all" entry; onWareListLoaded adds the warehouse names once they
        // arrive.
        ArrayList<String> wareNames = new ArrayList<>(1);
        wareNames.add(getString(R.string.all));
        wareAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, wareNames);

        setupSpinner(stateSpinner, stateAdapter);
        setupSpinner(wareSpinner, wareAdapter);

        initToolbar(null);
        TextView title = findViewById(R.id.tvTitle);
        title.setText(getString(R.string.ji_cun));

        findViewById(R.id.tvSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchArea();
            }
        });

        findViewById(R.id.btnClearSch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText(StringUtils.emptyString());
            }
        });

        findViewById(R.id.tvBeginSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        findViewById(R.id.tvAddNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddPage();
            }
        });

        recyclerView = findViewById(R.id.listView);
        initRecyclerView(recyclerView);
        // The presenter must exist before loadWareList below, which calls it.
        initPresenter();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search();
            }
        });

        // Its callback runs the first search, so the list is filled only after the warehouse
        // spinner is.
        loadWareList();
    }

    /**
     * Turns the current keyword and spinner positions into query strings, with empty strings
     * meaning no filter, and asks for the first page. Example: warehouse position 2 and state
     * position 2 give wareNo = wareList.get(1).No and stateNo "1", and the dot is shown.
     */
    private void search() {
        showLoading();
        boolean hasFilter = false;
        keyword = searchEdit.getText().toString();
        // Reset on every call, so a filter cleared in the UI is also dropped from the stored
        // values that loadMore reuses.
        wareNo = StringUtils.emptyString();
        stateNo = StringUtils.emptyString();

        // A keyword of only spaces does not count as a filter, but it is still passed to the
        // presenter as typed.
        if (!StringUtils.isNullOrTrimEmpty(keyword)) {
            hasFilter = true;
        }

        // Index 0 of the ware spinner is "all"
        if (wareFilter > 0) {
            // Subtracting one skips the "all" entry; this relies on the spinner holding the names
            // from wareList in the same order.
            CjWareInfo ware = (CjWareInfo)wareList.get(wareFilter - 1);
            wareNo = ware.No;
            hasFilter = true;
        }

        // State spinner positions 1 and 2 map to state codes 0 and 1
        if (stateFilter == 1) {
            stateNo = String.valueOf(0);
            hasFilter = true;
        }
        else if (stateFilter == 2) {
            stateNo = String.valueOf(1);
            hasFilter = true;
        }

        if (hasFilter) {
            searchDot.setVisibility(View.VISIBLE);
        }
        else {
            searchDot.setVisibility(View.GONE);
        }

        presenter.getCjList(getAppConfig().DogNo, keyword, stateNo, wareNo);
    }

    private void loadWareList() {
        showLoading();
        presenter.getCjWareList(getAppConfig().DogNo);
    }

    /**
     * Uses the filters stored by the last search rather than the current inputs, so added pages
     * match the list already shown even if the spinners changed since.
     */
    private void loadMore() {
        showLoading();
        presenter.getMoreCjList(getAppConfig().DogNo, keyword, stateNo, wareNo);
    }

    private void openAddPage() {
        // Request code 10 is matched in onActivityResult, which refreshes the list and opens the
        // new record's flow page.
        JiCunAddActivity.actionStartForResult(this, 10);
    }

    private void initPresenter() {
        if (presenter == null) {
            presenter = new CjPresenter(this, this);
        }
    }

    private void initRecyclerView(RecyclerView recyclerView) {
        if (listAdapter == null) {
            listAdapter = new JcMasterAdapter(this, new JcMasterAdapter.Listener() {
                @Override
                public void onItemDelete(int position) {
                    PosPluJcMaster master = listAdapter.getOneMaster(position);
                    if (master != null) {
                        pendingPosition = position;
                        deleteRecord(master.JcFlowNo);
                    }
                }

                @Override
                public void onItemSelected(int position) {
                    PosPluJcMaster master = listAdapter.getOneMaster(position);
                    if (master != null) {
                        // Opens the flow page of an existing record with false as the fifth
                        // argument; the add path in onActivityResult passes true.
                        JiCunFlowActivity.actionStartForResult(JiCunActivity.this, master.JcFlowNo, master.JcLocName, -1, false, 0);
                    }
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getBaseContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(listAdapter);
        }
    }

    /**
     * Both spinners share this listener, which tells them apart by view id and only stores the
     * position; selecting an item does not start a search.
     */
    private void setupSpinner(Spinner spinner, ArrayAdapter adapter) {
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getId() == R.id.spWare) {
                    wareFilter = position;
                }
                else if (parent.getId() == R.id.spState) {
                    stateFilter = position;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 10, the add page, is handled; its result Intent is read through
        // JiCunAddActivity's getters.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // Refreshes so the new record appears, then opens its flow page straight away.
                search();
                JiCunFlowActivity.actionStartForResult(
                        this,
                        JiCunAddActivity.getFlowNo(data),
                        JiCunAddActivity.getLocName(data),
                        -1,
                        true,
                        0
                );
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    /**
     * Asks for confirmation first; only the confirm button's listener shows the loading indicator
     * and sends the delete request.
     */
    private void deleteRecord(String flowNo) {
        showDialog(
                this,
                getString(R.string.info),
                getString(R.string.delete_hint),
                getString(com.sunmi.paylib.R.string.confirm),
                getString(com.sunmi.paylib.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoading();
                        presenter.deleteCjInfo(getAppConfig().DogNo, flowNo);
                    }
                },
                null
        );
    }

    /**
     * Serves both first pages and later pages. On failure the message is shown and the refresh
     * indicator stopped, and the current list stays as it was.
     */
    @Override
    public void getCjListCallback(final boolean isSuccess, final String msg, final int flag, final List<PosPluJcMaster> listData) {
        hideLoading();
        if (!isSuccess) {
            showLongOrShortToast(msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopRefreshing();
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onCjListLoaded(listData, flag);
                }
            });
        }
    }

    @Override
    public void getCjFlowListCallback(final boolean isSuccess, final String msg, final int flag, final int JcType, final List<PosPluJcFlow> listData) {
        // No-op.
    }

    /**
     * wareList and the adapter's warehouse data change only on success, but onWareListLoaded runs
     * either way. A failed load still leads to the first search, and with null or empty data the
     * spinner keeps its current entries.
     */
    @Override
    public void getCjWareListCallback(final boolean isSuccess, final String msg, final List<CjWareInfo> listData) {
        if (isSuccess) {
            wareList = listData;
            listAdapter.updateWareDataSource(listData);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onWareListLoaded(listData);
            }
        });
    }

    @Override
    public void cjQuchuCallback(final boolean isSuccess, final String msg, final double CjTotalAmt) {
        // No-op.
    }

    @Override
    public void createNewCjFlowCallback(final boolean isSuccess, final String msg) {
        // No-op.
    }

    @Override
    public void createNewMasterCjCallback(final boolean isSuccess, final String msg, final String flowNo) {
        // No-op.
    }

    /**
     * The message is shown on success and failure alike; only success removes the row at
     * pendingPosition.
     */
    @Override
    public void deleteCjInfoCallback(final boolean isSuccess, final String msg) {
        hideLoading();
        showLongOrShortToast(msg);
        if (!isSuccess) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAfterDelete();
            }
        });
    }

    private void refreshAfterDelete() {
        listAdapter.deleteDataSourceAndRefreshList(pendingPosition);
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Flag 0 means a fresh first page: the list is replaced and scrolled to the top, and any other
     * flag with rows appends a page. With no rows, a flag above zero keeps the list and only shows
     * the no-more-data toast, while otherwise the list is replaced by the empty one. Example: flag
     * 1 with 20 rows appends them, and flag 1 with none shows the toast.
     */
    private void onCjListLoaded(List<PosPluJcMaster> listData, int flag) {
        swipeRefresh.setRefreshing(false);
        if (listData.isEmpty()) {
            if (flag > 0) {
                showLongOrShortToast(getString(R.string.no_more_data));
            }
            else {
                recyclerView.scrollToPosition(0);
                listAdapter.updateDataSource(listData);
            }
        }
        else {
            if (flag == 0) {
                recyclerView.scrollToPosition(0);
                listAdapter.updateDataSource(listData);
            }
            else {
                listAdapter.appendDataSource(listData);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the spinner as "all" followed by each warehouse name in list order, the order
     * search's index arithmetic relies on, then starts the first search with the refresh indicator
     * on.
     */
    private void onWareListLoaded(List<CjWareInfo> listData) {
        if (listData != null && !listData.isEmpty()) {
            wareAdapter.clear();
            wareAdapter.add(getString(R.string.all));
            for (CjWareInfo item : listData) {
                wareAdapter.add(item.Name);
            }
            wareAdapter.notifyDataSetChanged();
        }
        refreshList();
    }

    private void refreshList() {
        swipeRefresh.setRefreshing(true);
        search();
    }

    /**
     * Hiding the panel while no filter is applied (dot hidden) clears the keyword and resets both
     * spinners to position 0, discarding inputs that were never searched. When a filter is active
     * the inputs are kept, so they still match the list shown.
     */
    private void toggleSearchArea() {
        if (searchArea.getVisibility() == View.VISIBLE) {
            searchArea.setVisibility(View.GONE);
            if (searchDot.getVisibility() != View.VISIBLE) {
                searchEdit.setText(StringUtils.emptyString());
                stateSpinner.setSelection(0);
                wareSpinner.setSelection(0);
            }
        }
        else {
            searchArea.setVisibility(View.VISIBLE);
        }
    }
}
