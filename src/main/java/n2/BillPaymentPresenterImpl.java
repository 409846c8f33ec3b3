package n2;

import android.app.Activity;
import android.content.Context;

import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.model.User;

import java.util.List;

import app.coupon.BillRequester;
import bill.BillPaymentInfo;
import d2.BillPaymentPresenter;
import d2.BillPaymentView;
import l2.ActivityCallback;
import model.BillItem;

/**
 * The bill's payment info priced for a member card, asked of the shop server as the logged-in
 * user through BillRequester. The result keeps BillRequester's form: transport error, success,
 * message, info.
 */
public class BillPaymentPresenterImpl implements BillPaymentPresenter, ActivityCallback {
    private BillPaymentView view;
    private Activity activity;
    private BillRequester billRequester;

    public BillPaymentPresenterImpl(Context context, BillPaymentView view, Activity activity, AppConfig config) {
        this.view = view;
        this.activity = activity;
        this.billRequester = new BillRequester(context, this, config);
    }

    @Override
    public void getBillPaymentInfo(String tableNo, String shopNo, String uniqueFlowNo, String cardNo) {
        User user = ((FWYZLApplication) activity.getApplication()).getLoginUser();
        billRequester.getBillPaymentInfo(true, user.getAccount(), user.getPassword(), tableNo, uniqueFlowNo, cardNo);
    }

    @Override
    public void getBillListCallback(boolean isCoupon, boolean transportError, boolean hasBill, String msg, String account,
                                    String password, String tableNo, String uniqueFlowNo, List<BillItem> billList,
                                    String totalQty, String totalAmountText, String pangDingFoods, double totalAmount) {
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember,
                                           BillPaymentInfo billPaymentInfo) {
        view.getBillPaymentInfoCallback(transportError, hasPayInfo, msg, billPaymentInfo);
    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {
    }

    @Override
    public void onDestroy() {
        billRequester.onDestroy();
    }
}
