package t1;

import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.tencent.wcdb.core.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import order.PayFlowManager;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * The bill paid through the pay-way list: its total, the group-buy coupons used on it, the small
 * change waived (抹零) and the payments kept for the report. What is left to pay is the total less
 * the coupons and the waived change. Unsent reports are kept with PayFlowManager's.
 */
public class BillManager {
    private static final double AMOUNT_EPSILON = 0.0001;
    private static final long PAY_TIMEOUT_MILLIS = 600 * 1000L;

    private static BillManager defaultManager;

    private String billTotalAmount;
    private String posFlowNo;
    private long prepareToPayBeginTime;
    private BigDecimal molingAmt = BigDecimal.ZERO;
    private List<DouyinCouponItem> usedDyCouponList = new ArrayList<>();
    private List<MeituanCouponItem> usedMtCouponList = new ArrayList<>();
    private final List<OrderPay> orderPayList = new ArrayList<>();

    public static synchronized BillManager getDefaultManager() {
        if (defaultManager == null) {
            defaultManager = new BillManager();
        }
        return defaultManager;
    }

    //region bill

    public void setBillTotalAmount(String billTotalAmount) {
        this.billTotalAmount = billTotalAmount;
    }

    /** The total as it was given. */
    public String getBillTotalAmount() {
        return billTotalAmount;
    }

    public String getBillTotalAmountString() {
        return NumberFormatUtil.formatNum(StringUtils.notNullString(billTotalAmount), 2, false);
    }

    /** A bill with nothing to pay takes only group-buy coupons, which may bring their own food. */
    public boolean checkBillTotalAmountValid(PaywayItem item) {
        if (StringUtils.parseToDouble(billTotalAmount, 0) > AMOUNT_EPSILON) {
            return true;
        }
        return item != null && (item.getPayway() == Payway.MeituanCoupon || item.getPayway() == Payway.DouyinCoupon);
    }

    public void setPosFlowNo(String posFlowNo) {
        this.posFlowNo = posFlowNo;
    }

    public String getPosFlowNo() {
        return posFlowNo;
    }

    public void setPrepareToPayBeginTime(long prepareToPayBeginTime) {
        this.prepareToPayBeginTime = prepareToPayBeginTime;
    }

    /** Too long since the payment began: the bill may have changed on the shop server. */
    public boolean longTimeSincePrepareToPayBeginTime() {
        return prepareToPayBeginTime == 0 || System.currentTimeMillis() - prepareToPayBeginTime > PAY_TIMEOUT_MILLIS;
    }

    /** The bill's lines are kept in the order pay context. */
    public boolean foodExistInBillList(String foodNo) {
        return PayFlowManager.getDefaultManager().foodExistInBillList(foodNo);
    }

    //endregion

    //region amounts

    private BigDecimal getDyCouponTotalAmt() {
        BigDecimal sum = BigDecimal.ZERO;
        for (DouyinCouponItem item : usedDyCouponList) {
            sum = sum.add(NumberFormatUtil.addNumber(item.marketPrice));
        }
        return sum;
    }

    private BigDecimal getMtCouponTotalAmt() {
        BigDecimal sum = BigDecimal.ZERO;
        for (MeituanCouponItem item : usedMtCouponList) {
            sum = sum.add(NumberFormatUtil.addNumber(item.dealValue));
        }
        return sum;
    }

    /** Left to pay before any change is waived. */
    private BigDecimal getLeftBeforeMoling() {
        return NumberFormatUtil.minusNumbers(StringUtils.notNullString(billTotalAmount), getDyCouponTotalAmt(), getMtCouponTotalAmt());
    }

    public double getLeftShouldPayAmt() {
        BigDecimal left = getLeftBeforeMoling().subtract(molingAmt).setScale(2, RoundingMode.HALF_UP);
        return Math.max(left.doubleValue(), 0);
    }

    public String getLeftShouldPayAmtString() {
        return NumberFormatUtil.formatNum(getLeftShouldPayAmt(), 2, false);
    }

    /** Covered so far by coupons and waived change. */
    public String getPaidTotalAmtString() {
        return NumberFormatUtil.formatNum(getDyCouponTotalAmt().add(getMtCouponTotalAmt()).add(molingAmt).doubleValue(), 2, false);
    }

    public boolean isPaidEnough() {
        return getLeftShouldPayAmt() < AMOUNT_EPSILON;
    }

    /** Empty when no coupon is used. */
    public String getDyCouponTotalAmtShortString() {
        return usedDyCouponList.isEmpty() ? StringUtils.emptyString() : NumberFormatUtil.getShortString(getDyCouponTotalAmt().doubleValue());
    }

    public String getMtCouponTotalAmtShortString() {
        return usedMtCouponList.isEmpty() ? StringUtils.emptyString() : NumberFormatUtil.getShortString(getMtCouponTotalAmt().doubleValue());
    }

    //endregion

    //region 抹零

    /** 抹分: the fen are waived, e.g. 12.34 to pay becomes 12.30. */
    public void computeMolingByFen() {
        computeMoling(1);
    }

    /** 抹角: the jiao and fen are waived, e.g. 12.34 to pay becomes 12.00. */
    public void computeMolingByJiao() {
        computeMoling(0);
    }

    private void computeMoling(int keptDecimals) {
        BigDecimal left = getLeftBeforeMoling();
        if (left.signum() <= 0) {
            molingAmt = BigDecimal.ZERO;
            return;
        }
        molingAmt = left.subtract(left.setScale(keptDecimals, RoundingMode.DOWN));
    }

    public void clearMoling() {
        molingAmt = BigDecimal.ZERO;
    }

    public double getMolingAmt() {
        return molingAmt.doubleValue();
    }

    public String getMolingAmtString() {
        return NumberFormatUtil.formatNum(molingAmt.doubleValue(), 2, false);
    }

    /** Empty when nothing is waived. */
    public String getMolingAmtShortString() {
        return molingAmt.signum() == 0 ? StringUtils.emptyString() : NumberFormatUtil.getShortString(molingAmt.doubleValue());
    }

    //endregion

    //region coupons and payments

    public void setUsedDyCouponList(List<DouyinCouponItem> list) {
        usedDyCouponList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<DouyinCouponItem> getUsedDyCouponList() {
        return usedDyCouponList;
    }

    public void setUsedMtCouponList(List<MeituanCouponItem> list) {
        usedMtCouponList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<MeituanCouponItem> getUsedMtCouponList() {
        return usedMtCouponList;
    }

    public void addOrderPay(OrderPay orderPay) {
        orderPayList.add(orderPay);
    }

    /** Drops the payments of one pay number, e.g. an earlier cash entry. */
    public void removeAllOrderPays(String payNo) {
        Iterator<OrderPay> it = orderPayList.iterator();
        while (it.hasNext()) {
            if (StringUtils.notNullString(payNo).equals(it.next().PayNo)) {
                it.remove();
            }
        }
    }

    public void clearOrderPayList() {
        orderPayList.clear();
    }

    //endregion

    //region unsent reports

    public boolean saveOrderPaySubmitInfoItem(Database db, SendOrderPackFlow flow) {
        return PayFlowManager.getDefaultManager().saveSubmitInfo(db, flow);
    }

    public boolean removeOrderPaySubmitInfoItem(Database db, String flowNo) {
        return PayFlowManager.getDefaultManager().removeSubmitInfo(db, flowNo);
    }

    public boolean updateOrderPaySubmitInfoItemClientContent(Database db, String flowNo, String clientContent) {
        return PayFlowManager.getDefaultManager().updateSubmitInfoClientContent(db, flowNo, clientContent);
    }

    public SendOrderPackFlow getOneOrderPaySubmitInfoItem(Database db, String dogNo, String flowNo) {
        return PayFlowManager.getDefaultManager().getOneSubmitInfo(db, dogNo, flowNo);
    }

    public List<SendOrderPackFlow> getAllOrderPaySubmitInfoItem(Database db, String dogNo) {
        return PayFlowManager.getDefaultManager().getAllSubmitInfoList(db, dogNo);
    }

    //endregion
}
