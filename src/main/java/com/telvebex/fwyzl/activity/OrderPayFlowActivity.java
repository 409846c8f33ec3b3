/*
 * Shows a paged list of order payment-flow records in a RecyclerView, with pull-to-refresh,
 * load-more on scroll and a clear-history button. The activity sends requests to the presenter,
 * and the presenter answers through the three OrderPayFlowView callbacks, which move their list
 * changes onto the main thread with runOnUiThread. One loading flag is set before each refresh or
 * load-more request and cleared in both list callbacks, so only one list request runs at a time. A
 * successful clear reloads the list from the first page.
 */
package com.telvebex.fwyzl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PayFlowAdapter;
import app.coupon.PayFlowListPresenterImpl;

import com.telvebex.fwyzl.activity.share.BaseActivity;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.saas.R;

import java.util.ArrayList;
import java.util.List;

import contract.OrderPayFlowPresenter;
import contract.OrderPayFlowView;

public class OrderPayFlowActivity extends BaseActivity implements OrderPayFlowView {

    private OrderPayFlowPresenter presenter;

    private PayFlowAdapter adapter;
    /**
     * The adapter is given this same list instance; after that the rows change only through
     * adapter.addItems and adapter.clearItems.
     */
    private List items;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView loadingView;

    /**
     * True from the moment a refresh or load-more request is sent until its callback arrives; the
     * delete request does not set or clear it.
     */
    private boolean loading = false;

    /**
     * The context must be an Activity, because it is cast to one to start this screen for a
     * result.
     */
    public static void actionStartForResult(Context context, int requestCode) {
        Intent intent = new Intent(context, OrderPayFlowActivity.class);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }

    private void requestDeleteHistory() {
        showLoading();
        presenter.deleteHistory(application.getDatabase());
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
    }

    /**
     * Returns at once while another list request is running, so a pull made during a load-more
     * sends nothing; DogNo from the app config goes to the presenter along with the database.
     */
    private void requestRefresh() {
        if (loading) {
            return;
        }
        loading = true;
        presenter.refresList(application.getDatabase(), getAppConfig().DogNo);
    }

    private void requestLoadMore() {
        if (loading) {
            return;
        }
        loading = true;
        // The footer text appears as soon as the request is sent; appendItems or hideLoadingState
        // hides it again.
        loadingView.setVisibility(View.VISIBLE);
        presenter.getMoreList(application.getDatabase(), getAppConfig().DogNo);
    }

    private void initPresenter() {
        if (presenter == null) {
            presenter = new PayFlowListPresenterImpl(this, this);
        }
    }

    private void initRecyclerView() {
        items = new ArrayList();
        adapter = new PayFlowAdapter(this, items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager == null) {
                    return;
                }
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                // Load the next page when the last two items come into view
                if (!loading && (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 2)) {
                    requestLoadMore();
                }
            }
        });
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvDetail);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        loadingView = (TextView) findViewById(R.id.tvLoading);

        initToolbar(null);
        findViewById(R.id.tvClear).setOnClickListener(this::onClearClick);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestRefresh();
            }
        });

    }

    private void reloadAfterDelete() {
        startRefresh();
    }

    private void hideLoadingState() {
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * The spinner and footer are cleared before the empty check, so a null or empty page still
     * ends the loading state and leaves the rows unchanged.
     */
    private void appendItems(List list) {
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        if (list == null || list.isEmpty()) {
            return;
        }
        adapter.addItems(list);
    }

    private void onClearClick(View view) {
        requestDeleteHistory();
    }

    private void refreshOnCreate() {
        startRefresh();
    }

    @Override
    public void deleteHistoryCallback(boolean success, String message) {
        // The message is shown whatever the outcome, but only a success reloads the list from the
        // start.
        hideLoading();
        showLongOrShortToast(message);
        if (!success) {
            return;
        }
        runOnUiThread(this::reloadAfterDelete);
    }

    @Override
    public void getMoreListCallback(boolean success, String message, List<OrderPayFlow> list) {
        hideLoading();
        // Cleared before the result is checked, so a failed request does not block later refreshes
        // or scroll loads.
        loading = false;

        if (!success) {
            showLongOrShortToast(message);
            runOnUiThread(this::hideLoadingState);
            return;
        }

        runOnUiThread(() -> appendItems(list));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay_flow);

        // The presenter is created first because the swipe and scroll listeners call into it.
        // initViews must run before initRecyclerView, because it assigns the recyclerView field.
        initPresenter();
        initViews();
        initRecyclerView();

        // Posted to the refresh layout, so the first refresh and its spinner run after the layout
        // is attached rather than inside onCreate.
        refreshLayout.post(this::refreshOnCreate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter tear down through its own onDestroy, then leaves the field null.
        releasePresenter();
    }

    private void showEmptyRefresh() {
        refreshLayout.setRefreshing(false);
        adapter.clearItems();
    }

    /**
     * Scrolls back to the top before the old rows are replaced with the fresh first page.
     */
    private void replaceItems(List list) {
        recyclerView.scrollToPosition(0);
        refreshLayout.setRefreshing(false);
        adapter.clearItems();
        adapter.addItems(list);
    }

    private void startRefresh() {
        // Turns the spinner on by hand, since setting it in code does not fire the swipe listener.
        // If a request is already running, requestRefresh returns and the spinner stays on until
        // that request's callback turns it off.
        refreshLayout.setRefreshing(true);
        requestRefresh();
    }

    @Override
    public void refresListCallback(boolean success, String message, List<OrderPayFlow> list) {
        hideLoading();
        loading = false;

        // The message is shown on both outcomes; on failure the list is emptied rather than kept.
        showLongOrShortToast(message);
        if (!success) {
            runOnUiThread(this::showEmptyRefresh);
            return;
        }

        runOnUiThread(() -> replaceItems(list));
    }
}
