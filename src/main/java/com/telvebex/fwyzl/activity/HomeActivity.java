/*
 * Runs the waiter's home screen: a paged strip of rooms above a grid of tables filtered by the
 * selected room, plus a bottom menu that slides up with actions for the chosen table. Room and
 * table data come back through getAllRoomsAndTablesCallback from the inherited tablePresenter and
 * are applied on the UI thread by onRoomsAndTablesLoaded, which hands off to filterTablesByRoom.
 * The chosen table is kept in the application's table manager, and every bottom-menu action and
 * child screen reads it from there. Most child-screen results return through onActivityResult and
 * trigger a reload. While the screen is resumed and backEnabled is true, a handler polls
 * unconfirmed desks every 10 seconds, guarded by deskQueryInProgress, and logs in again when the
 * token has expired.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvebex.core.domain.waiter.WaitingConfirmDesk;
import com.telvebex.core.ui.RecyclerView.PagedRecyclerView;
import com.telvebex.fwyzl.activity.share.HomeBaseActivity;
import com.telvebex.fwyzl.model.WaiterLoginResp;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.adapter.RoomGridAdapter;
import app.adapter.TableGridAdapter;
import l2.ActivityCallback;
import l2.BillPresenter;
import logincontract.DeskListCallback;
import logincontract.DeskPresenter;
import app.login.LoginPresenter;

import telvebex.model.system.ActionWith;

import model.ApiResult;
import model.BillItem;
import bill.BillPaymentInfo;
import entity.RoomInfo;
import entity.ServerStatus;
import model.TableInfo;

import app.coupon.BillRequester;

import util.StringUtils;

/**
 * Serves as the view for both presenters: ActivityCallback carries room, table and bill results,
 * and DeskListCallback carries unconfirmed-desk and re-login results. Room and desk results are
 * re-posted with runOnUiThread before any view is touched.
 */
public class HomeActivity extends HomeBaseActivity implements ActivityCallback, DeskListCallback {
    /**
     * Request codes handed to child screens and matched in onActivityResult. REQUEST_TABLE and
     * REQUEST_TABLE_SIMPLE have no branch there, so returning from either menu screen does not
     * reload the grid.
     */
    private static final int REQUEST_TABLE = 110;
    private static final int REQUEST_TABLE_SIMPLE = 111;
    private static final int REQUEST_BILL_CHANGE = 14;
    private static final int REQUEST_TABLE_CHANGE = 15;
    private static final int REQUEST_TABLE_COMBIE = 16;
    private static final int REQUEST_TABLE_EDIT = 17;
    private static final int REQUEST_TABLE_CANCEL = 18;
    private static final int REQUEST_TABLE_RETURN_FOOD = 19;
    private static final int REQUEST_TABLE_HURRY_FOOD = 20;
    private static final int REQUEST_TABLE_WAKE_FOOD = 21;
    private static final int REQUEST_TABLE_CONFIRM_QTY = 22;
    private static final int REQUEST_GET_BILL_PAYMENT_INFO = 23;
    private static final int REQUEST_OPEN_TABLE_AND_MENU_FULL = 141;
    private static final int REQUEST_OPEN_TABLE_AND_MENU_SIMPLE = 142;
    private static final int REQUEST_FINISH_BILL_STEP_PAY = 24;
    private static final int REQUEST_IMPORTANT_BILL_PAID = 25;
    private static final int REQUEST_SAAS = 26;

    /**
     * roomList holds the list returned by the room adapter. tableList holds every table from the
     * last load. filteredTableList is either the same object as tableList or a new list holding a
     * subset of it.
     */
    private List roomList = new ArrayList();
    private List tableList = new ArrayList();
    private List filteredTableList = new ArrayList();
    /**
     * Stays null until a load returns a non-empty room list. Each such load then sets it to the
     * first room's number.
     */
    private String selectedRoomNo;
    private TableInfo selectedTableInfo;
    private PagedRecyclerView roomRecyclerView;
    private GridView tableGridView;
    private RoomGridAdapter roomAdapter;
    private TableGridAdapter tableAdapter;
    private BillPresenter billPresenter;
    private DeskPresenter deskPresenter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True from the moment a desk query is sent until onUnConfirmDesksLoaded or saasLoginCallback
     * clears it. While it is true, poll ticks send nothing, so queries never overlap.
     */
    private boolean deskQueryInProgress = false;
    /**
     * Set before each room and table request and cleared in its callback. Room and table clicks
     * are ignored while it is true.
     */
    private boolean loadingRooms;
    /**
     * Tracks whether bottomMenu is shown. Only selectTable sets it and only closeBottomMenu clears
     * it.
     */
    private boolean bottomMenuOpen;
    private Button openTableButton;
    private LinearLayout bottomMenu;
    private TextView bottomMenuTitle;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private RelativeLayout newOrderArea;
    private TextView newOrderText;
    private View newOrderBadge;

    private void destroyBillPresenter() {
        if (billPresenter != null) {
            billPresenter.onDestroy();
        }
    }

    private void destroyDeskPresenter() {
        if (deskPresenter != null) {
            deskPresenter.onDestroy();
        }
    }

    /**
     * If a query is still running, the tick is dropped rather than queued. The flag has to be
     * reset by one of the two desk callbacks, or every later poll would return here and send
     * nothing.
     */
    private void queryUnConfirmDesks() {
        if (deskQueryInProgress) {
            return;
        }
        deskQueryInProgress = true;
        deskPresenter.getUnConfirmDeskList(getAppConfig().DogNo, getAppConfig().Account, application.getLoginUser().getMcToken());
    }

    /**
     * The loading indicator shown here is hidden by finishBillStepPayCallback. The table number is
     * read from the table manager at the moment of the call.
     */
    private void payBillStep() {
        showLoading();
        billPresenter.finishBillStepPay(backEnabled, getFWYZLApplication().getLoginUser().getAccount(), getFWYZLApplication().getLoginUser().getPassword(), application.getTableManager().getCurrTableNo());
    }

    /**
     * loadingRooms is raised before the request so clicks made during the load are ignored. The
     * database is passed only when backEnabled is true, and null otherwise.
     */
    private void loadRoomsAndTables() {
        loadingRooms = true;
        tablePresenter.getAllRoomsAndTables(backEnabled,
                getAppConfig().DogNo,
                getAppConfig().DogPwd,
                getFWYZLApplication().getLoginUser().getAccount(),
                getFWYZLApplication().getLoginUser().getPassword(),
                backEnabled ? application.getDatabase() : null);
    }

    /**
     * Does nothing when the menu is already closed. It clears selectedTableInfo, but the table
     * manager keeps its current table. The grid highlight is cleared only when
     * removeTableSelection is true, and every call in this class passes false.
     */
    private void closeBottomMenu(boolean removeTableSelection) {
        if (bottomMenuOpen) {
            bottomMenuOpen = false;
            bottomMenuTitle.setText(StringUtils.emptyString());
            bottomMenu.setVisibility(View.GONE);
            selectedTableInfo = null;
            if (removeTableSelection) {
                tableAdapter.updateSelectedTableInfo(null);
                tableAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the area with the empty-tip text but hides the badge, and plays no sound, unlike
     * showNewOrderTip.
     */
    private void showEmptyTip() {
        newOrderArea.setVisibility(View.VISIBLE);
        newOrderBadge.setVisibility(View.INVISIBLE);
        newOrderText.setText(getString(R.string.ymds_empty_tip));
    }

    private void initBillPresenter() {
        if (billPresenter == null) {
            billPresenter = new BillRequester(this, this, getAppConfig());
        }
    }

    private void initDeskPresenter() {
        if (deskPresenter == null) {
            deskPresenter = new LoginPresenter(this, this);
        }
    }

    /**
     * Stops the refresh spinner in every case, including a failed load. A null rooms list leaves
     * the room strip and selectedRoomNo untouched, and a null tables list leaves the grid
     * untouched.
     */
    private void onRoomsAndTablesLoaded(List rooms, List tables) {
        swipeRefresh.setRefreshing(false);

        if (rooms != null) {
            roomRecyclerView.setHorizontalGridTotalPage(rooms.size(), 2, 4);
            // Each load resets the selection to the first room, so a choice does not survive a
            // reload. For example, with rooms A, B and C and B picked, a reload selects A and
            // filters the tables to A.
            if (rooms.isEmpty() == false) {
                RoomInfo roomInfo = (RoomInfo) rooms.get(0);
                selectedRoomNo = roomInfo.getNo();
                roomAdapter.updateSelectedRoomNo(selectedRoomNo);
            }

            // roomList keeps the list the adapter returns, not the rooms argument.
            roomList = roomAdapter.updateDataSource(rooms);
        }
        if (tables != null) {
            tableList = tables;
            // On an empty list the filter is not rerun. The grid is emptied directly instead.
            if (tables.isEmpty()) {
                showLongOrShortToast(getString(R.string.tb_list_empty));
                // Makes filteredTableList the same empty list object as tableList, and closes the
                // menu without clearing the highlight.
                filteredTableList = tableList;
                tableAdapter.updateDataSource(filteredTableList);
                tableAdapter.notifyDataSetChanged();
                closeBottomMenu(false);
            } else {
                filterTablesByRoom();
            }
        }
    }

    /**
     * Builds a title of the form "bill label(current table number and name)" and passes an empty
     * string as the second argument. A RESULT_OK under REQUEST_GET_BILL_PAYMENT_INFO reloads the
     * rooms.
     */
    private void startBillActivity() {
        TableBillActivity.actionStartForResult(this, String.format(Locale.getDefault(), "%s(%s)",
                getString(R.string.bill), application.getTableManager().getCurrTableNoAndName()), StringUtils.emptyString(), REQUEST_GET_BILL_PAYMENT_INFO);
    }

    /**
     * Runs on the UI thread. On failure or a null list, it only clears the in-progress flag, and
     * the tip keeps whatever it showed before.
     */
    private void onUnConfirmDesksLoaded(boolean success, List unConfirmDeskList, boolean isMcTokenExpired) {
        if (success && unConfirmDeskList != null) {
            if (isMcTokenExpired) {
                // the query stays marked as running until the re-login answers
                deskPresenter.saasLogin(getAppConfig().DogNo, getAppConfig().Account, getAppConfig().Password, 0);
            } else {
                // An empty list shows the empty tip. A non-empty list shows the count and plays
                // the sound, so each successful poll with pending desks plays it again, about once
                // every 10 seconds.
                if (unConfirmDeskList.isEmpty()) {
                    showEmptyTip();
                } else {
                    showNewOrderTip(unConfirmDeskList.size());
                }

                deskQueryInProgress = false;
            }
        } else {
            deskQueryInProgress = false;
        }

    }

    private void refreshOnStart() {
        reloadRooms();
    }

    /**
     * Writes the customer count into the current TableInfo object in place, then sets up the order
     * manager with the table number, a lock flag, the count and the waiter. The count is parsed
     * from cusNo with 0 as the fallback, so "4" gives 4. The table manager must hold a current
     * table, because its TableInfo is used without a null check.
     */
    private void openMenuForTable(String customerNum, String waiterId) {
        TableInfo tableInfo = application.getTableManager().getCurrTableInfo();
        tableInfo.cusNo = customerNum;

        application.getOrderManager().setTableNo(tableInfo.tableNo);
        // The lock flag is the inverse of ApiResult.supportNewKaiTai(): false when it returns
        // true, and true otherwise.
        if (ApiResult.supportNewKaiTai()) {
            application.getOrderManager().setIsLockTable(false);
        } else {
            application.getOrderManager().setIsLockTable(true);
        }
        application.getOrderManager().setCusCount(StringUtils.parseToInt(tableInfo.cusNo, 0));
        application.getOrderManager().setWaiterManId(waiterId);
        MenuActivity.actionStartForResult(this, REQUEST_TABLE);
    }

    /**
     * Mirrors openMenuForTable step for step, except that it opens MenuSimpleActivity with
     * REQUEST_TABLE_SIMPLE. Changes to one should be made to the other as well.
     */
    private void openSimpleMenuForTable(String customerNum, String waiterId) {
        TableInfo tableInfo = application.getTableManager().getCurrTableInfo();
        tableInfo.cusNo = customerNum;

        application.getOrderManager().setTableNo(tableInfo.tableNo);
        if (ApiResult.supportNewKaiTai()) {
            application.getOrderManager().setIsLockTable(false);
        } else {
            application.getOrderManager().setIsLockTable(true);
        }
        application.getOrderManager().setCusCount(StringUtils.parseToInt(tableInfo.cusNo, 0));
        application.getOrderManager().setWaiterManId(waiterId);
        MenuSimpleActivity.actionStartForResult(this, REQUEST_TABLE_SIMPLE);
    }

    /**
     * Turns the spinner on by hand because only the swipe gesture shows it on its own.
     * Programmatic reloads route through here.
     */
    private void reloadRooms() {
        swipeRefresh.setRefreshing(true);
        loadRoomsAndTables();
    }

    /**
     * Example: for tables T1 in room 01, T2 in 02 and T3 in 01, selecting 01 gives [T1, T3].
     * Comparison calls equals on selectedRoomNo, so a table whose roomNo is null never matches a
     * specific room.
     */
    private void filterTablesByRoom() {
        // Selecting the room whose number equals the localized "all" text, or having no room
        // selected yet, shows every table. filteredTableList then is the same list object as
        // tableList.
        if (selectedRoomNo == null || selectedRoomNo.equals(getString(R.string.all))) {
            filteredTableList = tableList;
        } else {
            filteredTableList = new ArrayList();
            Iterator iterator = tableList.iterator();

            while (iterator.hasNext()) {
                TableInfo tableInfo = (TableInfo) iterator.next();
                if (selectedRoomNo.equals(tableInfo.roomNo)) {
                    filteredTableList.add(tableInfo);
                }
            }
        }

        // The room adapter is refreshed as well, so the new room highlight is drawn. The menu then
        // closes while the table highlight stays.
        roomAdapter.notifyDataSetChanged();
        tableAdapter.updateDataSource(filteredTableList);
        tableAdapter.notifyDataSetChanged();
        closeBottomMenu(false);
    }

    private void onTableItemClick(TableInfo tableInfo) {
        selectTable(tableInfo);
    }

    /**
     * Binds the bottom-menu views and their actions. Each action reads the current table from the
     * table manager when clicked, and titles take the form "label(table number and name)".
     */
    private void initBottomMenu() {
        bottomMenu = findViewById(R.id.bottomMenu);
        bottomMenuTitle = findViewById(R.id.tvBottomMenuTitle);
        openTableButton = findViewById(R.id.btnOpenTable);

        // swallows clicks so they do not reach the views below the menu
        findViewById(R.id.bottomMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.imgCloseBottomMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBottomMenu(false);
            }
        });

        openTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no current table, nothing happens. An open table goes to the change screen,
                // and any other table goes to the open screen with false and REQUEST_BILL_CHANGE,
                // whose RESULT_OK reloads the rooms.
                TableInfo tableInfo = application.getTableManager().getCurrTableInfo();
                if (tableInfo != null) {
                    if (tableInfo.isOpen()) {
                        TableChangeActivity.actionStartForResult(HomeActivity.this,
                                getString(R.string.tb_change) + "(" + application.getTableManager().getCurrTableNoAndName() + ")",
                                REQUEST_TABLE_CHANGE);
                    } else {
                        TableOpenActivity.actionStartForResult(HomeActivity.this,
                                getString(R.string.tb_open) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", false,
                                REQUEST_BILL_CHANGE);
                    }
                }
            }
        });
        findViewById(R.id.btnTableMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TableInfo tableInfo = application.getTableManager().getCurrTableInfo();

                // A DaiQing table is refused with a message. An open table goes straight to the
                // full menu with the login account as waiter. Otherwise the open screen starts
                // with true, and its result under REQUEST_OPEN_TABLE_AND_MENU_FULL opens the menu
                // with the customer count and waiter it returns.
                if (tableInfo != null && tableInfo.isDaiQing()) {
                    showToastOrMsgBox(R.string.err_table_daiqing);
                    return;
                }

                if (tableInfo != null && tableInfo.isOpen()) {
                    openMenuForTable(tableInfo.cusNo, application.getLoginUser().getAccount());
                } else {
                    TableOpenActivity.actionStartForResult(HomeActivity.this,
                            getString(R.string.tb_open) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", true,
                            REQUEST_OPEN_TABLE_AND_MENU_FULL);
                }
            }
        });
        findViewById(R.id.btnTableQucikMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableInfo tableInfo = application.getTableManager().getCurrTableInfo();

                // Same flow as the full-menu button, using the simple menu and
                // REQUEST_OPEN_TABLE_AND_MENU_SIMPLE.
                if (tableInfo != null && tableInfo.isDaiQing()) {
                    showToastOrMsgBox(R.string.err_table_daiqing);
                    return;
                }

                if (tableInfo != null && tableInfo.isOpen()) {
                    openSimpleMenuForTable(tableInfo.cusNo, application.getLoginUser().getAccount());
                } else {
                    TableOpenActivity.actionStartForResult(HomeActivity.this,
                            getString(R.string.tb_open) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", true,
                            REQUEST_OPEN_TABLE_AND_MENU_SIMPLE);
                }
            }
        });
        findViewById(R.id.btnMergeTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This action and those below it start without checking for a current table or its
                // state.
                TableMergeActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_combie) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_COMBIE);
            }
        });
        findViewById(R.id.btnEditTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableEditActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_edit) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_EDIT);
            }
        });
        findViewById(R.id.btnCancelTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableCancelActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_cancel) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_CANCEL);
            }
        });
        findViewById(R.id.btnReturnFood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TableReturnFoodActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_return_food) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_RETURN_FOOD);
            }
        });
        findViewById(R.id.btnHurryFood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableHurryActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_hurry_food) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_HURRY_FOOD);
            }
        });
        findViewById(R.id.btnWakeFood).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableWakeActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_wake_food) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_WAKE_FOOD);
            }
        });
        findViewById(R.id.btnConfirmQty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableConfirmQtyActivity.actionStartForResult(HomeActivity.this, getString(R.string.tb_confirm_food_qty) + "(" + application.getTableManager().getCurrTableNoAndName() + ")", REQUEST_TABLE_CONFIRM_QTY);
            }
        });
        findViewById(R.id.btnGetDeskPaymentInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the same bill screen, with the same title and request code, as
                // startBillActivity.
                TableBillActivity.actionStartForResult(HomeActivity.this, String.format(Locale.getDefault(), "%s(%s)",
                                getString(R.string.bill), application.getTableManager().getCurrTableNoAndName()),
                        StringUtils.emptyString(), REQUEST_GET_BILL_PAYMENT_INFO);
            }
        });
    }

    private void initRoomList() {
        roomRecyclerView = findViewById(R.id.rvRoom);
        roomRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag over the room strip closes the bottom menu. Returning false lets the list
                // still scroll.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    closeBottomMenu(false);
                }

                return false;
            }
        });
        roomRecyclerView.setHorizontalGridLayout(this, 2);

        roomAdapter = new RoomGridAdapter(this, new RoomGridAdapter.RoomSelectListener() {
            @Override
            public void onRoomSelected(String roomNo) {
                // Selection is ignored during a load or for a blank room number. Picking the room
                // already selected skips the filter. selectedRoomNo is dereferenced here, so it
                // relies on a load having set it first.
                if (loadingRooms) {
                    return;
                }

                if (StringUtils.isNullOrTrimEmpty(roomNo)) {
                    return;
                }

                if (selectedRoomNo.equals(roomNo) == false) {
                    selectedRoomNo = roomNo;
                    roomAdapter.updateSelectedRoomNo(selectedRoomNo);
                    filterTablesByRoom();
                }
            }
        });
        roomRecyclerView.setAdapter(roomAdapter);
    }

    private void initSwipeRefresh() {
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // The swipe calls loadRoomsAndTables directly because the gesture already shows the
        // spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRoomsAndTables();
            }
        });
    }

    private void initTableGrid() {
        tableGridView = findViewById(R.id.gridTable);
        tableGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same drag-to-close rule as the room strip, and it also returns false so the grid
                // keeps scrolling.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    closeBottomMenu(false);
                }

                return false;
            }
        });

        tableAdapter = new TableGridAdapter(this, new TableGridAdapter.OnTableClickListener() {
            @Override
            public void onItemClick(TableInfo tableInfo) {
                if (loadingRooms) {
                    return;
                }

                onTableItemClick(tableInfo);
            }
        });
        // At creation this binds the initial empty filteredTableList and a null selection. Later
        // loads replace the data through filterTablesByRoom.
        tableAdapter.updateDataSource(filteredTableList);
        tableAdapter.updateSelectedTableInfo(selectedTableInfo);
        tableGridView.setAdapter(tableAdapter);
    }

    /**
     * Order matters: closeBottomMenu runs first and clears selectedTableInfo, then the new table
     * is stored in the table manager, the adapter and the field. A null table reaches the manager
     * and adapter as null, shows a message and leaves the menu closed.
     */
    private void selectTable(TableInfo tableInfo) {
        closeBottomMenu(false);
        application.getTableManager().setCurrTableInfo(tableInfo);

        tableAdapter.updateSelectedTableInfo(tableInfo);
        selectedTableInfo = tableInfo;

        if (tableInfo == null) {
            showToastOrMsgBox(R.string.order_empty_table_no);
            return;
        }

        // Since closeBottomMenu has just run, bottomMenuOpen is false here, so every non-null
        // selection reopens the menu and replays the animation.
        if (bottomMenuOpen == false) {
            bottomMenuOpen = true;

            tableAdapter.notifyDataSetChanged();
            bottomMenu.setVisibility(View.VISIBLE);
            // The title takes the form "current label:table name(table number)", formatted with
            // Locale.CHINA.
            bottomMenuTitle.setText(String.format(Locale.CHINA, "%s:%s(%s)", getString(R.string.tb_curr) ,tableInfo.tableName, tableInfo.tableNo));

            // The button label matches what its click handler does for the same table state.
            if (tableInfo.isOpen()) {
                openTableButton.setText(getString(R.string.tb_change));
            } else {
                openTableButton.setText(getString(R.string.tb_open));
            }

            // slides the menu up from below
            TranslateAnimation shift = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, +1, Animation.RELATIVE_TO_PARENT, 0);
            // The menu slides up by one parent height over 180 milliseconds.
            shift.setDuration(180);
            shift.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_decelerate_interpolator));

            bottomMenu.startAnimation(shift);
        }
    }

    /**
     * With 3 pending desks the text reads "tip text(3)", the badge is shown and the new-order
     * sound plays.
     */
    private void showNewOrderTip(int pendingOrderNuM) {
        newOrderArea.setVisibility(View.VISIBLE);
        newOrderBadge.setVisibility(View.VISIBLE);
        soundPlayer.playNewUnconfirmOrderSound();

        newOrderText.setText(String.format(Locale.CHINA, "%s(%d)", getString(R.string.ymds_tip), pendingOrderNuM));
    }

    // polls the unconfirmed desks every 10 seconds
    private void startRefresh() {
        // Does nothing when backEnabled is false. The handler and runnable are created once and
        // reused. Handler() binds to the calling thread's looper, which is the main thread when
        // called from onResume.
        if (backEnabled == false) {
            return;
        }

        if (refreshHandler == null) {
            refreshHandler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    queryUnConfirmDesks();
                    // Each run sends a query and then reschedules itself, so polling continues
                    // until stopRefresh removes the pending post.
                    refreshHandler.postDelayed(refreshRunnable, 10000);
                }
            };
        }

        // The first poll comes 10 seconds after resume, not at once.
        refreshHandler.postDelayed(refreshRunnable, 10000);
    }

    private void stopRefresh() {
        // Removes only the pending post. A query already sent still completes, and its callback
        // still runs.
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // Checked in order: a pending exit confirmation first, then an open menu, and only then
        // polling stops and the app exits after a delay. All three paths return false.
        if (backState.confirmExitEnabled) {
            handleConfirmExit();
            return false;
        }

        if (bottomMenuOpen) {
            closeBottomMenu(false);
            return false;
        }

        stopRefresh();
        application.exitAppDelay();
        return false;
    }

    @Override
    public void getAllRoomsAndTablesCallback(boolean isRestApiCalled, String msg, ApiResult apiResult, List<RoomInfo> roomInfos, List<TableInfo> tableInfos) {
        // The message is shown only when isRestApiCalled is false. loadingRooms is cleared before
        // the UI update is posted, so clicks are accepted again once the data is applied.
        if (isRestApiCalled == false) {
            showToastOrMsgBox(msg);
        }

        loadingRooms = false;
        runOnUiThread(() -> onRoomsAndTablesLoaded(roomInfos, tableInfos));
    }

    @Override
    public void getBillListCallback(boolean isCoupon, boolean transportError, boolean hasBill, String msg, String account, String password, String tableNo, String uniqueFlowNo, List<BillItem> billList, String totalQty, String totalAmountText, String pangDingFoods, double totalAmount) {

    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {
        hideLoading();

        // When transportError is true only the message is shown. The payment info is read only
        // when hasPayInfo is true.
        if (transportError) {
            showToastOrMsgBox(msg);
            return;
        }

        if (hasPayInfo == false) {
            showMessageBox(msg, true, true, 5, 0);
            return;
        }

        // When payment is needed, the bill screen opens. For step pay, a confirmation is shown
        // with REQUEST_FINISH_BILL_STEP_PAY, the code onActivityResult answers with payBillStep on
        // RESULT_OK. In any other case, a zero-payment notice is shown.
        if (billPaymentInfo.needPay()) {
            runOnUiThread(this :: startBillActivity);
        } else if (billPaymentInfo.isStepPay()) {
            showConfirm(getString(R.string.info), getString(R.string.bill_end_step_pay_tip), getString(com.sunmi.paylib.R.string.cancel), getString(com.sunmi.paylib.R.string.confirm), REQUEST_FINISH_BILL_STEP_PAY);
        } else {
            showMessageBox(getString(R.string.payment_zero_to_pay_tip), true, true, 5, 0);
        }
    }

    @Override
    public void checkServerStatusCallback(boolean isApiCalled, String msg, String tableNo, String tableName, ServerStatus serverStatus) {

    }

    @Override
    public void connectToClientCallback(boolean connected, String mcId, String msg, String tableNo, String tableName) {

    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {
        // Hides the indicator shown by payBillStep. On success, the message box carries
        // REQUEST_IMPORTANT_BILL_PAID, which onActivityResult answers with a reload on RESULT_OK.
        hideLoading();

        if (transportError) {
            showToastOrMsgBox(msg);
            return;
        }

        if (stepPayFinished) {
            showMessageBox(msg, true, true, 5, REQUEST_IMPORTANT_BILL_PAID);
        } else {
            showToastOrMsgBox(msg);
        }
    }

    @Override
    public void saasLoginCallback(boolean isSuccess, String msg, int code, WaiterLoginResp respModel) {
        // Clears the flag whether or not login succeeded, so the next poll tick tries again. A new
        // token is stored only on success, and the next query reads it. No query is sent right
        // away.
        deskQueryInProgress = false;
        if (isSuccess) {
            application.getLoginUser().setMcToken(respModel.Token);
        }
    }

    @Override
    public void getUnConfirmDeskListCallback(boolean isSuccess, String msg, boolean isMcTokenExpired, List<WaitingConfirmDesk> unConfirmDeskList) {
        // Only re-posts to the UI thread, because onUnConfirmDesksLoaded changes views and may
        // play a sound.
        runOnUiThread(() -> onUnConfirmDesksLoaded(isSuccess, unConfirmDeskList, isMcTokenExpired));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For these codes the rooms reload only on RESULT_OK.
        if (requestCode == REQUEST_BILL_CHANGE ||
                requestCode == REQUEST_TABLE_CHANGE ||
                requestCode == REQUEST_TABLE_COMBIE ||
                requestCode == REQUEST_TABLE_EDIT ||
                requestCode == REQUEST_TABLE_CANCEL ||
                requestCode == REQUEST_TABLE_RETURN_FOOD ||
                requestCode == REQUEST_TABLE_HURRY_FOOD ||
                requestCode == REQUEST_TABLE_WAKE_FOOD ||
                requestCode == REQUEST_TABLE_CONFIRM_QTY ||
                requestCode == REQUEST_GET_BILL_PAYMENT_INFO ||
                requestCode == REQUEST_IMPORTANT_BILL_PAID) {
            if (resultCode == Activity.RESULT_OK) {
                reloadRooms();
            }
        } else if (requestCode == REQUEST_OPEN_TABLE_AND_MENU_FULL) {
            if (resultCode == Activity.RESULT_OK) {
                openMenuForTable(TableOpenActivity.getCusNo(data), TableOpenActivity.getWaiterId(data));
            }

            // The two open-then-menu codes reload whether or not the open succeeded. On RESULT_OK
            // they also start the menu with the customer count and waiter read from the returned
            // Intent.
            reloadRooms();
        } else if (requestCode == REQUEST_OPEN_TABLE_AND_MENU_SIMPLE) {
            if (resultCode == Activity.RESULT_OK) {
                openSimpleMenuForTable(TableOpenActivity.getCusNo(data), TableOpenActivity.getWaiterId(data));
            }

            reloadRooms();
        } else if (requestCode == REQUEST_FINISH_BILL_STEP_PAY) {
            if (resultCode == Activity.RESULT_OK) {
                payBillStep();
            }
        } else if (requestCode == REQUEST_SAAS) {
            if (resultCode == Activity.RESULT_OK) {
                // Sends a desk query at once, outside the 10 second schedule, but still subject to
                // the in-progress guard.
                queryUnConfirmDesks();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new-order views are looked up first because the text click listener and the tip
        // methods use them.
        setContentView(R.layout.activity_home);

        newOrderArea = findViewById(R.id.areaNewMcOrder);
        newOrderText = findViewById(R.id.tvNewOrder);
        newOrderBadge = findViewById(R.id.newOrderBadge);

        Toolbar toolbar = initToolbar(null);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu();
            }
        });

        newOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the SaaS screen with a fixed page name. Returning with RESULT_OK triggers
                // an immediate desk query.
                SaasMcActivity.actionStartForResult(HomeActivity.this, "WaiterOrderDashboardForApp", getString(R.string.saas_mc), REQUEST_SAAS);
            }
        });

        initSideMenu();

        // Opening the side menu closes the bottom menu and keeps the table highlight.
        setSideMenuAction(new ActionWith<View>() {
            @Override
            public void doAction(View view) {
                closeBottomMenu(false);
            }
        });
        // initSwipeRefresh must run before the posted refreshOnStart, which calls
        // swipeRefresh.setRefreshing. Both presenters are also created before that first load is
        // posted.
        initBottomMenu();
        initRoomList();
        initTableGrid();
        initSwipeRefresh();

        initSideMenuItems();

        showDogNo(getAppConfig().DogNo);

        initBillPresenter();
        initDeskPresenter();

        // Posting to the view defers the first room and table load to a later message on the UI
        // thread, after onCreate has returned.
        swipeRefresh.post(this :: refreshOnStart);
    }

    @Override
    public void onDestroy() {
        // Polling is already stopped by onPause, so this only releases the two presenters and the
        // side menu.
        super.onDestroy();

        destroyBillPresenter();
        destroyDeskPresenter();

        releaseSideMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startRefresh in onResume, so polling runs only while the screen is in the
        // foreground.
        stopRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRefresh();
    }

}
