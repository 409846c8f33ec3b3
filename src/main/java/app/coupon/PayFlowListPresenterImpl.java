/*
 * Lists stored order pay flows 30 at a time and deletes old history, running each query on
 * AsyncTaskRunner and sending the results to OrderPayFlowView. pageNo holds the index of the last
 * page loaded. refreshGen counts refreshes, so that a load-more answer started before a refresh
 * cannot move pageNo. refresList resets paging, and getMoreList then asks for page pageNo + 1.
 */
package app.coupon;

import android.content.Context;

import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.util.List;

import contract.OrderPayFlowPresenter;
import contract.OrderPayFlowView;

import order.AsyncTaskRunner;
import order.BizTask;
import order.PayFlowManager;

import telvebex.model.system.IAction;
import com.telvebex.core.domain.Rslt;

public class PayFlowListPresenterImpl implements OrderPayFlowPresenter {

    private OrderPayFlowView view;
    private Context context;
    /**
     * The value 0 means only the first page has been loaded. It is reset by refresList and
     * advanced only in getMoreList's result handler.
     */
    private int pageNo = 0;
    /**
     * Increments on each refresh. getMoreList copies it to detect that a refresh happened while
     * its query was running.
     */
    private int refreshGen = 0;

    public PayFlowListPresenterImpl(Context context, OrderPayFlowView view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void refresList(Database database, final String keyword) {
        // Both values change before the task is queued, so a load-more result that arrives later
        // sees the new generation.
        pageNo = 0;
        refreshGen++;

        AsyncTaskRunner.getInstance().addTask(new BizTask<List<OrderPayFlow>>() {
            @Override
            public Rslt<List<OrderPayFlow>> executeTask() {
                // Always the first page, whatever pageNo holds when the task runs.
                return PayFlowManager.getDefaultManager().getAllPagedPayFlowList(database, keyword, 30, 0);
            }
        }, new IAction.With2<Boolean, Rslt<List<OrderPayFlow>>>() {
            @Override
            public void doAction(Boolean ret, Rslt<List<OrderPayFlow>> rslt) {
                view.refresListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
            }
        });
    }

    @Override
    public void getMoreList(Database database, final String keyword) {
        // Example: a refresh sets gen 1, then getMore captures 1, then a second refresh sets gen
        // 2. The getMore result then has 1 ≠ 2, so pageNo stays at 0.
        final int gen = refreshGen;
        AsyncTaskRunner.getInstance().addTask(new BizTask<List<OrderPayFlow>>() {
            @Override
            public Rslt<List<OrderPayFlow>> executeTask() {
                // pageNo is read when the task runs, not when getMoreList is called.
                return PayFlowManager.getDefaultManager().getAllPagedPayFlowList(database, keyword, 30, pageNo + 1);
            }
        }, new IAction.With2<Boolean, Rslt<List<OrderPayFlow>>>() {
            @Override
            public void doAction(Boolean ret, Rslt<List<OrderPayFlow>> rslt) {
                // The page counter moves forward only when the generation still matches, the query
                // succeeded and the page has rows. After an empty page, the next call asks for the
                // same page again.
                if (gen == refreshGen && rslt.isDefaultBizSuccess() && !rslt.getData().isEmpty()) {
                    pageNo++;
                }
                view.getMoreListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), rslt.getData());
            }
        });
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void deleteHistory(Database database) {
        AsyncTaskRunner.getInstance().addTask(new BizTask<String>() {
            @Override
            public Rslt<String> executeTask() {
                return PayFlowManager.getDefaultManager().deleteMonthAgo(database, 3);
            }
        }, new IAction.With2<Boolean, Rslt<String>>() {
            @Override
            public void doAction(Boolean ret, Rslt<String> rslt) {
                String successTip = context.getString(R.string.clear_order_pay_flow_success);
                String errTip = String.format("%s(%s)",
                        context.getString(R.string.clear_order_pay_flow_failed),
                        rslt.getMessage());

                // Success needs both the runner flag and the result's status. Otherwise the view
                // gets the failed text with the message in parentheses.
                view.deleteHistoryCallback(ret && rslt.isDefaultBizSuccess(), ret && rslt.isDefaultBizSuccess() ? successTip : errTip);
            }
        });
    }
}
