/*
 * Lets the user pick a table, grouped by room, and returns its name and number to the caller as an
 * activity result. onCreate sets up the room pager and the table grid, then posts a first refresh
 * that asks the table presenter for every room and table. The overridden
 * getAllRoomsAndTablesCallback hands both lists to the UI thread. There, tables are filtered by
 * the "type" extra into allTables, then narrowed by the selected room into tables, which feeds the
 * grid adapter. Tapping a table sets the result, can store it as the table manager's current
 * table, and finishes.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvebex.core.ui.RecyclerView.PagedRecyclerView;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

import app.adapter.RoomGridAdapter;
import app.adapter.TableSimpleAdapter;

import model.ApiResult;
import entity.RoomInfo;
import model.TableInfo;

public class PopTableChooseActivity
        extends BaseDialogTableManagerActivity {
    private PagedRecyclerView roomRecyclerView;
    private GridView tableGrid;
    private RoomGridAdapter roomAdapter;
    private TableSimpleAdapter tableAdapter;
    /**
     * rooms holds what roomAdapter.updateDataSource returned. allTables holds the type-filtered
     * list, and tables holds the room-filtered subset shown in the grid.
     */
    private List rooms;
    private List allTables;
    private List tables;
    /**
     * When true, the chosen table also becomes the table manager's current table.
     */
    private boolean updateCurrentTableInfo;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Null until a load brings at least one room; null or the R.string.all text means no room
     * filter.
     */
    private String selectedRoomNo;
    /**
     * Read from the "type" extra, default 0; a value other than 0, 1 or 2 leaves allTables as it
     * was (initially empty).
     */
    private int filterType;
    /**
     * True from the start of a request until its callback; while set, room and table taps are
     * ignored.
     */
    private boolean loading;

    /**
     * The context is cast to Activity, so it must be one; the caller reads the picked table back
     * with getTableName and getTableNo.
     */
    public static void actionStartForResult(
            Context context,
            int type,
            int requestCode,
            boolean updateCurrentTableInfo) {
        Intent intent = new Intent(context, PopTableChooseActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("updateCurrentTableInfo", updateCurrentTableInfo);

        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static String getTableName(Intent intent) {
        return intent.getStringExtra("tableName");
    }

    public static String getTableNo(Intent intent) {
        return intent.getStringExtra("tableNo");
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        filterType = intent.getIntExtra("type", 0);
        updateCurrentTableInfo = intent.getBooleanExtra("updateCurrentTableInfo", false);
    }

    /**
     * A null list skips its half, so a load that returns no rooms keeps the previous room list and
     * selection.
     */
    private void onTablesLoaded(
            List roomInfoList,
            List tableInfoList) {
        refreshLayout.setRefreshing(false);
        if (roomInfoList != null) {
            roomRecyclerView.setHorizontalGridTotalPage(roomInfoList.size(), 2, 4);
            if (!roomInfoList.isEmpty()) {
                // Every load with rooms resets the selection to the first room, so a
                // pull-to-refresh drops the user's earlier room choice.
                selectedRoomNo = ((RoomInfo) roomInfoList.get(0)).getNo();
                roomAdapter.updateSelectedRoomNo(selectedRoomNo);
            }
            rooms = roomAdapter.updateDataSource(roomInfoList);
        }

        if (tableInfoList != null) {
            // type 0: all tables, 1: open tables only, 2: free tables only
            if (filterType == 0) {
                // Type 0 takes the callback's list object itself, while types 1 and 2 clear and
                // refill the existing list.
                allTables = tableInfoList;
            } else if (filterType == 2) {
                allTables.clear();
                for (TableInfo table : (List<TableInfo>) tableInfoList) {
                    // Free means neither open nor isDaiQing.
                    if (!table.isOpen() && !table.isDaiQing()) {
                        allTables.add(table);
                    }
                }
            } else if (filterType == 1) {
                allTables.clear();
                for (TableInfo table : (List<TableInfo>) tableInfoList) {
                    if (table.isOpen()) {
                        allTables.add(table);
                    }
                }
            }

            // Runs even when the room list was null, using the current selectedRoomNo.
            refreshTableList();
        }
    }

    private void onInitialLoad() {
        startRefresh();
    }

    /**
     * Shows the spinner itself; a pull gesture already shows it, so onRefresh calls requestTables
     * directly.
     */
    private void startRefresh() {
        refreshLayout.setRefreshing(true);
        requestTables();
    }

    private void requestTables() {
        loading = true;
        // When backEnabled is true the application database is passed; otherwise null.
        tablePresenter.getAllRoomsAndTables(
                backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                backEnabled ? application.getDatabase() : null);
    }

    private void refreshTableList() {
        // Example: with selectedRoomNo "A1" and tables in rooms A1 and B2, only the A1 tables are
        // kept. A table whose roomNo is null never matches.
        if (selectedRoomNo == null || selectedRoomNo.equals(getString(R.string.all))) {
            tables = allTables;
        } else {
            tables = new ArrayList<>();
            for (TableInfo table : (List<TableInfo>) allTables) {
                if (selectedRoomNo.equals(table.roomNo)) {
                    tables.add(table);
                }
            }
        }

        // Redraws the room list so the new selection is highlighted.
        roomAdapter.notifyDataSetChanged();
        tableAdapter.updateDataSource(tables);
        tableAdapter.notifyDataSetChanged();
    }

    private void confirmTableSelection(TableInfo tableInfo) {
        // The result is set before finish, so the caller receives RESULT_OK with both extras.
        putResultExtras(tableInfo);

        if (updateCurrentTableInfo) {
            application.getTableManager().setCurrTableInfo(tableInfo);
        }

        finish();
    }

    private void putResultExtras(TableInfo tableInfo) {
        Intent intent = new Intent();
        intent.putExtra("tableName", tableInfo.tableName);
        intent.putExtra("tableNo", tableInfo.tableNo);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void getAllRoomsAndTablesCallback(
            boolean success,
            String resultStr,
            ApiResult apiResult,
            List<RoomInfo> roomInfoList,
            List<TableInfo> tableInfoList) {
        // Failure only shows the message; loading is still cleared and the lists are still passed
        // on, so the spinner stops.
        if (!success) {
            showToastOrMsgBox(resultStr);
        }

        loading = false;
        // onTablesLoaded touches views, so it runs on the UI thread after loading is cleared.
        runOnUiThread(() -> onTablesLoaded(roomInfoList, tableInfoList));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the adapters so tableAdapter.updateDataSource(tables) receives a non-null
        // list.
        rooms = new ArrayList<>();
        allTables = new ArrayList<>();
        tables = new ArrayList<>();

        setContentView(R.layout.activity_pop_table_choose);

        readIntentExtras();
        initTablePresenter();

        roomRecyclerView = (PagedRecyclerView) findViewById(R.id.rvRoom);
        tableGrid = (GridView) findViewById(R.id.gridTable);
        roomRecyclerView.setHorizontalGridLayout(this, 2);
        roomAdapter = new RoomGridAdapter(this, new RoomGridAdapter.RoomSelectListener() {
            @Override
            public void onRoomSelected(String roomNo) {
                if (loading) {
                    return;
                }

                if (StringUtils.isNullOrTrimEmpty(roomNo)) {
                    return;
                }

                // Tapping the room that is already selected does nothing.
                if (!selectedRoomNo.equals(roomNo)) {
                    selectedRoomNo = roomNo;
                    roomAdapter.updateSelectedRoomNo(selectedRoomNo);
                    refreshTableList();
                }
            }
        });
        roomRecyclerView.setAdapter(roomAdapter);

        tableAdapter = new TableSimpleAdapter(this, new TableSimpleAdapter.TableClickListener() {
            @Override
            public void onItemClick(TableInfo tableInfo) {
                if (loading) {
                    return;
                }

                confirmTableSelection(tableInfo);
            }
        });
        tableAdapter.updateDataSource(tables);
        tableGrid.setAdapter(tableAdapter);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestTables();
            }
        });

        // Runs the first load after onCreate has returned, through the refresh layout's message
        // queue.
        refreshLayout.post(() -> PopTableChooseActivity.this.onInitialLoad());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initTablePresenter in onCreate.
        releaseTablePresenter();
    }
}
