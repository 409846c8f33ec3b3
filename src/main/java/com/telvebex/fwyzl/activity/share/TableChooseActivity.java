/*
 * Lets the user pick a table, grouped by room. onCreate wires a horizontal room grid, a table grid
 * and a pull-to-refresh layout, then posts loadInitialData. requestRooms asks tablePresenter for
 * all rooms and tables, and the answer arrives in getAllRoomsAndTablesCallback. That callback
 * moves to the UI thread to fill the rooms, keep tables of the caller's type in allTables and
 * narrow them to the selected room in visibleTables. The loading flag, set before each request and
 * cleared in the callback, makes room and table taps be ignored meanwhile. Tapping a table returns
 * its name and number, optionally makes it the current table, and finishes.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.RoomGridAdapter;
import app.adapter.TableGridAdapter;

import com.telvebex.core.ui.RecyclerView.PagedRecyclerView;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.ApiResult;
import entity.RoomInfo;
import model.TableInfo;

import util.StringUtils;

public class TableChooseActivity extends BaseTableManagerActivity {

    private RoomGridAdapter roomAdapter;
    private TableGridAdapter tableAdapter;
    private PagedRecyclerView roomRecycler;
    private GridView tableGrid;
    private SwipeRefreshLayout refreshLayout;
    private String selectedRoomNo;
    /**
     * 0 keeps every table, 1 only open tables, 2 tables neither open nor isDaiQing; any other
     * value leaves allTables as it was.
     */
    private int tableType;
    /**
     * When true, the chosen table is also stored through the table manager's setCurrTableInfo.
     */
    private boolean updateCurrentTable;
    private List rooms;
    private List allTables;
    private List visibleTables;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rooms = new ArrayList();
        allTables = new ArrayList();
        visibleTables = new ArrayList();
        setContentView(R.layout.activity_table_choose);
        initToolbar(null);
        // Must run before the first load so tableType is set when tables arrive.
        readExtras();
        // Sets up tablePresenter before requestRooms can use it; releaseTablePresenter in
        // onDestroy is its counterpart.
        initTablePresenter();
        roomRecycler = (PagedRecyclerView) findViewById(R.id.rvRoom);
        tableGrid = (GridView) findViewById(R.id.gridTable);
        roomRecycler.setHorizontalGridLayout(this, 2);
        roomAdapter = new RoomGridAdapter(this, new RoomGridAdapter.RoomSelectListener() {
            @Override
            public void onRoomSelected(String roomNo) {
                if (isLoading(TableChooseActivity.this)) {
                    return;
                }
                // Blank room numbers are ignored, and picking the already selected room does
                // nothing, so no refilter runs.
                if (StringUtils.isNullOrTrimEmpty(roomNo)) {
                    return;
                }
                if (!getSelectedRoomNo(TableChooseActivity.this).equals(roomNo)) {
                    setSelectedRoomNo(TableChooseActivity.this, roomNo);
                    getRoomAdapter(TableChooseActivity.this).updateSelectedRoomNo(getSelectedRoomNo(TableChooseActivity.this));
                    // Refiltering uses the already loaded allTables; no new request is made.
                    refreshTableList(TableChooseActivity.this);
                }
            }
        });
        roomRecycler.setAdapter(roomAdapter);
        tableAdapter = new TableGridAdapter(this, new TableGridAdapter.OnTableClickListener() {
            @Override
            public void onItemClick(TableInfo entity) {
                if (isLoading(TableChooseActivity.this)) {
                    return;
                }
                finishWithTable(TableChooseActivity.this, entity);
            }
        });
        tableAdapter.updateDataSource(visibleTables);
        tableGrid.setAdapter(tableAdapter);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads both rooms and tables; the spinner is cleared in
                // onTablesLoaded.
                reloadTables(TableChooseActivity.this);
            }
        });
        // Posted to the layout's queue, so the first load starts after onCreate returns.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadInitialData();
            }
        });
    }

    private static boolean isLoading(TableChooseActivity activity) {
        return activity.loading;
    }

    private static RoomGridAdapter getRoomAdapter(TableChooseActivity activity) {
        return activity.roomAdapter;
    }

    private static String getSelectedRoomNo(TableChooseActivity activity) {
        return activity.selectedRoomNo;
    }

    private static void setSelectedRoomNo(TableChooseActivity activity, String roomNo) {
        activity.selectedRoomNo = roomNo;
    }

    private static void reloadTables(TableChooseActivity activity) {
        activity.requestRooms();
    }

    private static void refreshTableList(TableChooseActivity activity) {
        activity.filterTables();
    }

    private static void finishWithTable(TableChooseActivity activity, TableInfo tableInfo) {
        activity.finishWithTableResult(tableInfo);
    }

    private void loadInitialData() {
        showRefreshAndLoad();
    }

    private void showRefreshAndLoad() {
        refreshLayout.setRefreshing(true);
        requestRooms();
    }

    private void requestRooms() {
        loading = true;
        // The app database is passed only when backEnabled is true, otherwise null; credentials
        // come from the app config and the logged-in user.
        tablePresenter.getAllRoomsAndTables(
                backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                backEnabled ? application.getDatabase() : null);
    }

    @Override
    public void getAllRoomsAndTablesCallback(boolean success, String loadMsg, ApiResult online, List<RoomInfo> rooms, List<TableInfo> tables) {
        // A failure shows loadMsg but still runs onTablesLoaded, which stops the spinner; null
        // lists are skipped there.
        if (!success) {
            showToastOrMsgBox(loadMsg);
        }
        // Cleared before the UI update runs, so taps are accepted again as soon as the callback
        // returns.
        loading = false;
        runOnUiThread(() -> onTablesLoaded(rooms, tables));
    }

    private void onTablesLoaded(List rooms, List tables) {
        refreshLayout.setRefreshing(false);
        if (rooms != null) {
            roomRecycler.setHorizontalGridTotalPage(rooms.size(), 2, 4);
            if (!rooms.isEmpty()) {
                // Each load resets the selection to the first room, whatever was picked before; an
                // empty room list keeps the previous selection.
                selectedRoomNo = ((RoomInfo)rooms.get(0)).getNo();
                roomAdapter.updateSelectedRoomNo(selectedRoomNo);
            }
            // rooms keeps what updateDataSource returns rather than the list passed in.
            this.rooms = roomAdapter.updateDataSource(rooms);
        }
        if (tables != null) {
            // The table type passed by the caller decides which tables are offered.
            int type = tableType;
            if (type == 0) {
                allTables = tables;
            } else if (type == 2) {
                // Type 2 keeps free tables. Example: T1 open, T2 neither open nor isDaiQing, T3
                // isDaiQing but not open: only T2 is kept.
                allTables.clear();
                Iterator iterator = tables.iterator();
                while (iterator.hasNext()) {
                    TableInfo table = (TableInfo) iterator.next();
                    if (!table.isOpen() && !table.isDaiQing()) {
                        allTables.add(table);
                    }
                }
            } else if (type == 1) {
                // Type 1 keeps open tables only; in the same example, only T1.
                allTables.clear();
                Iterator iterator = tables.iterator();
                while (iterator.hasNext()) {
                    TableInfo table = (TableInfo) iterator.next();
                    if (table.isOpen()) {
                        allTables.add(table);
                    }
                }
            }
            // Runs only when a tables list arrived; a null list leaves the grid as it was.
            filterTables();
        }
    }

    private void filterTables() {
        // A null selection or the localized "all" string shows every kept table; otherwise only
        // tables whose roomNo equals the selected room number are shown.
        if (selectedRoomNo == null || selectedRoomNo.equals(getString(R.string.all))) {
            // Shares the allTables list instead of copying it.
            visibleTables = allTables;
        } else {
            visibleTables = new ArrayList();
            for (Iterator iterator = allTables.iterator(); iterator.hasNext();) {
                TableInfo table = (TableInfo)iterator.next();
                if (selectedRoomNo.equals(table.roomNo)) {
                    visibleTables.add(table);
                }
            }
        }
        // The room grid is redrawn along with the table grid.
        roomAdapter.notifyDataSetChanged();
        tableAdapter.updateDataSource(visibleTables);
        tableAdapter.notifyDataSetChanged();
    }

    private void finishWithTableResult(TableInfo tableInfo) {
        setResultTable(tableInfo);
        // Runs after setResult; the table manager changes only when updateCurrentTableInfo was
        // true.
        if (updateCurrentTable) {
            application.getTableManager().setCurrTableInfo(tableInfo);
        }
        finish();
    }

    private void setResultTable(TableInfo tableInfo) {
        Intent intent = new Intent();
        // Only the name and number go back; the caller reads them with getTableName and
        // getTableNo.
        intent.putExtra("tableName", tableInfo.tableName);
        intent.putExtra("tableNo", tableInfo.tableNo);
        setResult(Activity.RESULT_OK, intent);
    }

    public static String getTableName(Intent data) {
        return data.getStringExtra("tableName");
    }

    public static String getTableNo(Intent data) {
        return data.getStringExtra("tableNo");
    }

    private void readExtras() {
        Intent intent = getIntent();
        // Missing extras give type 0, meaning all tables, and no current-table update.
        tableType = intent.getIntExtra("type", 0);
        updateCurrentTable = intent.getBooleanExtra("updateCurrentTableInfo", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter set up in onCreate.
        releaseTablePresenter();
    }

    /**
     * type is the 0, 1 or 2 filter applied in onTablesLoaded; context must be an Activity because
     * of the cast below.
     */
    public static void actionStartForResult(Context context, int type, int requestCode, boolean updateCurrentTable) {
        Intent intent = new Intent(context, TableChooseActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("updateCurrentTableInfo", updateCurrentTable);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }
}
