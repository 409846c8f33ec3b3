/*
 * Shows saved (held) orders stored through OrderPackDao: the saved entries on the left and the
 * selected entry's order details on the right. Selecting a left item parses that entry into a
 * GuaDanOrder and shows it. The confirm button restores the order into the order manager, deletes
 * the stored copy unless DebugConfig.NotDeleteWhenQuDan is set, and returns RESULT_OK. Deleting
 * goes through a confirmation whose answer arrives in onActivityResult with request code 10, after
 * which the list is reloaded from the database.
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

import app.adapter.GuaDanAdapter;
import app.adapter.GuaDanDetailAdapter;

import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.config.DebugConfig;
import com.telvebex.fwyzl.model.GuaDan;
import com.telvebex.fwyzl.model.GuaDanOrder;
import com.telvebex.fwyzl.saas.R;

import java.util.List;

import order.OrderPackDao;

/**
 * 保存的订单显示活动
 */
public class GuaDanActivity extends BaseActivity {

    private GuaDanAdapter categoryAdapter;
    private GuaDanDetailAdapter orderAdapter;

    private OrderPackDao guaDanDao;
    private TextView confirmTextView;
    private TextView deleteTextView;

    //region 数据

    private int selectedIndex;
    /**
     * Raw list from getAllList; each entry is cast to GuaDan when it is selected.
     */
    private List guaDanList;
    private GuaDan selectedGuaDan;
    /**
     * Parsed form of selectedGuaDan. It is null when nothing is selected or parsing gives null,
     * and restore and delete then do nothing.
     */
    private GuaDanOrder selectedOrder;

    private void confirmDelete() {
        if (selectedOrder != null) {
            if (selectedOrder.canDelete()) {
                // Request code 10 here is the code onActivityResult checks before calling
                // deleteSelected.
                showConfirm(R.string.delete_hint, 10);
            } else {
                showMessageBox(R.string.cannot_delete_saved_order_list_hint, true);
            }
        }
    }

    private void deleteSelected() {
        // After the delete, the list is reloaded and the selection goes back to the first entry.
        guaDanDao.deleteOne(selectedGuaDan);
        reloadList();
        categoryAdapter.notifyDataSetChanged();
        orderAdapter.notifyDataSetChanged();
    }

    //endregion 数据

    //region 数据加载

    private void selectGuaDan(int index) {
        // The size check turns an empty list or an out-of-range index into a no-op, leaving the
        // buttons hidden as reloadList set them. For example, index 0 needs at least one entry.
        if (guaDanList != null && guaDanList.size() >= index + 1) {
            selectedGuaDan = (GuaDan) guaDanList.get(index);
            selectedOrder = guaDanDao.parseGuaDan(selectedGuaDan);
            // An entry that parses to null can't be restored or deleted, so both actions are
            // hidden.
            if (selectedOrder == null) {
                confirmTextView.setVisibility(View.INVISIBLE);
                deleteTextView.setVisibility(View.INVISIBLE);
            } else {
                confirmTextView.setVisibility(View.VISIBLE);
                deleteTextView.setVisibility(View.VISIBLE);
            }

            categoryAdapter.notifyDataSetChanged();
            orderAdapter.updateDataSource(selectedOrder);
            orderAdapter.notifyDataSetChanged();
        }
    }

    private void reloadList() {
        // Selection state and buttons are reset before fetching, so nothing from the previous list
        // remains if the new list is empty.
        selectedIndex = 0;
        categoryAdapter.updateSelectedIndex(0);
        selectedOrder = null;
        selectedGuaDan = null;

        orderAdapter.updateDataSource(null);
        confirmTextView.setVisibility(View.INVISIBLE);
        deleteTextView.setVisibility(View.INVISIBLE);

        guaDanList = guaDanDao.getAllList();

        categoryAdapter.updateDataSource(guaDanList);

        // Selects the first entry, if there is one.
        selectGuaDan(0);
    }

    //endregion 数据加载

    //region 计算

    private void restoreSelectedOrder() {
        if (selectedOrder != null) {
            // Hands the order and taste lists to the order manager. The stored copy is then
            // deleted unless the debug flag is set.
            application.getOrderManager().restoreOrderFromGuaDan(selectedOrder.getOrderList(), selectedOrder.getTasteList());
            if (!DebugConfig.NotDeleteWhenQuDan) {
                guaDanDao.deleteOne(selectedGuaDan);
            }
            // RESULT_OK tells the caller that an order was restored.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    //endregion 计算

    //region 打开活动

    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, GuaDanActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    //endregion 打开活动

    //region 对话框回调

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            deleteSelected();
        }
    }

    //endregion 对话框回调

    //region 初始化子界面

    private void initLeftList() {
        RecyclerView listView = (RecyclerView) findViewById(R.id.leftListView);
        listView.setLayoutManager(new LinearLayoutManager(this));

        categoryAdapter = new GuaDanAdapter(this, new GuaDanAdapter.CateSelectListener() {
            @Override
            public void onCateSelected(int index) {
                selectedIndex = index;
                // The adapter highlights the tapped entry before the right list is refreshed for
                // it.
                categoryAdapter.updateSelectedIndex(selectedIndex);
                selectGuaDan(index);
            }
        });
        listView.setAdapter(categoryAdapter);
    }

    private void initRightList() {
        RecyclerView listView = (RecyclerView) findViewById(R.id.rightListView);
        listView.setLayoutManager(new LinearLayoutManager(this));

        orderAdapter = new GuaDanDetailAdapter(this);
        listView.setAdapter(orderAdapter);
    }

    //endregion 初始化子界面

    //region 生命周期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guadan);
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(getString(R.string.save_order_list));
        initToolbar(null);

        // The DAO must exist before reloadList, which reads the saved entries through it.
        guaDanDao = new OrderPackDao(application.getDatabase());

        confirmTextView = (TextView) findViewById(R.id.tvConfirm);
        deleteTextView = (TextView) findViewById(R.id.tvDel);
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreSelectedOrder();
            }
        });
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        // Both adapters must exist before reloadList, which updates both of them.
        initLeftList();
        initRightList();

        reloadList();
    }

    //endregion 生命周期

}
