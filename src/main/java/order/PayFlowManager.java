/*
 * Keeps a local record of each payment taken at the cashier desk and builds the PayDesk report
 * that settles the bill on the shop server. One shared instance holds the OrderPayContext, the
 * loaded valid payments and their total, and orderFinished resets all three. A payment is inserted
 * as a prepared row keyed by its unique flow number and made valid through updatePayFlow.
 * Afterwards the order's rows are marked sent or void together by pay flow number. genOrderPayList
 * feeds genSendToClientPayInfoXml, and unsent reports wait in a second table.
 */
package order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.Rslt;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.FWYZLApplication;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.tencent.wcdb.core.Database;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import bill.BillPaymentInfo;
import e1.TradeNoGenerator;
import model.BillItem;
import util.AppUtil;
import util.JsonUtil;
import util.NumberFormatUtil;
import util.StringUtils;

/**
 * The payment ledger of the order being paid at the cashier desk. Every payment is an
 * OrderPayFlow row: prepared (-1) before the money is asked for, valid (0) once taken, then sent
 * to the shop server (1), cancelled (2) or deleted (3). The rows of one order share a PayFlowNo,
 * the bill's number. Pending PayDesk reports ("submit info") are kept in the same database until
 * the shop server has them. The order pay context holds what the cashier desk was opened with.
 */
public class PayFlowManager {
    /**
     * Amounts are doubles, so anything under this counts as zero in isPaidEnough and
     * allowPayAmountZero.
     */
    private static final double AMOUNT_EPSILON = 0.0001;
    // A table bill lives on the shop server and may change meanwhile, so a payment must start
    // within this time of opening the cashier desk.
    private static final int PAY_TIMEOUT_SECONDS = 600;

    private static final String FLOW_TABLE = "order_pay_flow";
    private static final String SUBMIT_TABLE = "order_pay_submit_info";

    /**
     * Created on first use by getDefaultManager, which is synchronized on the class.
     */
    private static PayFlowManager defaultManager;

    /**
     * Holds the Databases whose tables open() has already created. Weak keys let a dropped
     * Database be collected, and a new instance gets its tables checked again.
     */
    private final Set<Database> preparedDatabases = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Null until getOrCreateOrderPayContext first runs, and null again after orderFinished.
     */
    private OrderPayContext orderPayContext;
    /**
     * Only ever replaced whole, never changed in place, so a reader sees either the old list or
     * the complete new one.
     */
    private volatile List<OrderPayFlow> payFlows = new ArrayList<>();
    /**
     * Set only by loadPayFlowsAndProcessPayInfo and orderFinished. The update methods leave it
     * alone, so callers reload after recording a payment.
     */
    private volatile double totalPaidAmount;

    /**
     * What the cashier desk works on: the bill and its amounts, the chosen payway and the member
     * card in use.
     */
    public static class OrderPayContext {
        public PaywayItem PaywayItem;
        public String TableNo;
        /**
         * getPayFlowNo's second choice for the order's number, used when the bill has no POS flow
         * number.
         */
        public String UniquePayFlowNo;
        /**
         * Read by isPaidEnough and ManualSubmitToClient.
         */
        public boolean StepPay;
        public String PangDingFoods;
        public List<BillItem> BillList;
        public FwyzlPosMbCard UsedCardInfo;

        private BillPaymentInfo paymentInfo;
        private BillPaymentInfo mbPaymentInfo;
        private boolean useMbPayment;
        /**
         * Made once by getPayFlowNo when the bill, the unique flow number and the table give no
         * number. setPaymentInfo clears it.
         */
        private String payFlowNo;
        /**
         * Epoch milliseconds set by prepareToPay. Zero means the desk was never opened, and
         * isPayTimeout treats that as timed out.
         */
        private long prepareTime;

        /**
         * The bill's amounts. What was set up for an earlier bill (a member price, a made-up pay
         * flow number) no longer applies.
         */
        public synchronized void setPaymentInfo(BillPaymentInfo paymentInfo) {
            this.paymentInfo = paymentInfo;
            this.mbPaymentInfo = null;
            this.useMbPayment = false;
            this.UsedCardInfo = null;
            // Dropping the made-up number means getPayFlowNo may make a new one. Rows recorded
            // under the old number then no longer match orderFlows.
            this.payFlowNo = null;
        }

        public void setMbPaymentInfo(BillPaymentInfo mbPaymentInfo) {
            // This alone does not switch to member prices; setUseMbPayment must also be called.
            this.mbPaymentInfo = mbPaymentInfo;
        }

        public void setUseMbPayment() {
            this.useMbPayment = true;
        }

        public boolean isUseMbPayment() {
            // Needs both the flag and the member amounts. With the flag set but no member amounts,
            // getUsedPaymentInfo falls back to the bill's amounts.
            return useMbPayment && mbPaymentInfo != null;
        }

        /**
         * The member-priced amounts once a member card is used, the bill's amounts otherwise.
         */
        public BillPaymentInfo getUsedPaymentInfo() {
            return isUseMbPayment() ? mbPaymentInfo : paymentInfo;
        }
    }

    /**
     * updatePayFlow saves the row only when apply returns null. Any other value aborts without
     * writing and becomes the error message.
     */
    private interface FlowChange {
        /** Changes the row; returns an error message to refuse. */
        String apply(OrderPayFlow flow, OrderPayFlowContent content);
    }

    public static synchronized PayFlowManager getDefaultManager() {
        if (defaultManager == null) {
            defaultManager = new PayFlowManager();
        }
        return defaultManager;
    }

    /**
     * Synchronized on the manager, so two threads cannot create two contexts. The same context is
     * returned until orderFinished.
     */
    public synchronized OrderPayContext getOrCreateOrderPayContext() {
        if (orderPayContext == null) {
            orderPayContext = new OrderPayContext();
        }
        return orderPayContext;
    }

    /**
     * Called when the order is done (paid and reported, or dropped): the next order starts clean.
     */
    public synchronized void orderFinished() {
        orderPayContext = null;
        // A new list rather than clearing the old one, so a caller still holding the old list is
        // not changed under it.
        payFlows = new ArrayList<>();
        totalPaidAmount = 0;
    }

    /**
     * Called when the cashier desk opens: takes the current table and starts the pay time.
     */
    public void prepareToPay(FWYZLApplication application, AppConfig config) {
        OrderPayContext ctx = getOrCreateOrderPayContext();
        // Opening the desk again restarts the pay time window, because prepareTime is overwritten.
        ctx.TableNo = application.getTableManager().getCurrTableNo();
        ctx.prepareTime = System.currentTimeMillis();
    }

    /**
     * The order's pay flow number, which the order's payments share: the bill's POS flow number,
     * else the fast-food order's unique flow number, else the table's (payments taken on a table
     * and not yet reported still count when the desk is opened again), else one made for this
     * bill.
     */
    public String getPayFlowNo(String dogNo) {
        OrderPayContext ctx = getOrCreateOrderPayContext();
        // Takes the same lock as setPaymentInfo, so a made-up number is created at most once per
        // context and is not cleared halfway through. Example: with no POS flow number and no
        // unique number, dogNo "D1" and table "5" give "D1-5".
        synchronized (ctx) {
            if (ctx.paymentInfo != null && !StringUtils.isNullOrTrimEmpty(ctx.paymentInfo.getPosFlowNo())) {
                return ctx.paymentInfo.getPosFlowNo();
            }
            if (!StringUtils.isNullOrTrimEmpty(ctx.UniquePayFlowNo)) {
                return ctx.UniquePayFlowNo;
            }
            if (!StringUtils.isNullOrTrimEmpty(ctx.TableNo)) {
                return String.format("%s-%s", dogNo, ctx.TableNo);
            }
            if (StringUtils.isNullOrTrimEmpty(ctx.payFlowNo)) {
                // Kept on the context, so later calls, and every row inserted for this bill, get
                // the same number.
                ctx.payFlowNo = TradeNoGenerator.genTradeNo(dogNo);
            }
            return ctx.payFlowNo;
        }
    }

    //region amounts

    private double getShouldAmount() {
        BillPaymentInfo info = getOrCreateOrderPayContext().getUsedPaymentInfo();
        // Uses the member-priced amounts when member pay is on. A missing or unparseable amount
        // counts as zero.
        return info == null ? 0 : StringUtils.parseToDouble(info.getShouldAmt(), 0);
    }

    public double getNotPaidAmount() {
        // Rounded to cents and never negative. Example: should 100.00 and paid 120.00 give -20.00,
        // which is returned as 0, so overpaying shows nothing left rather than a minus.
        double left = NumberFormatUtil.minusNumbers(getShouldAmount(), totalPaidAmount)
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
        return Math.max(left, 0);
    }

    public String getNotPaidAmountString() {
        return NumberFormatUtil.formatNum(getNotPaidAmount(), 2, false);
    }

    public String getTotalPaidAmountString() {
        return NumberFormatUtil.formatNum(totalPaidAmount, 2, false);
    }

    /**
     * Nothing left to pay; in step pay (暂结) a step is ready once anything was paid in it.
     */
    public boolean isPaidEnough() {
        // Example: should 50.00 and paid 50.00 leave 0, which is under epsilon, so this returns
        // true. In step pay with 30.00 paid it also returns true; with nothing paid it returns
        // false.
        if (getNotPaidAmount() < AMOUNT_EPSILON) {
            return true;
        }
        return getOrCreateOrderPayContext().StepPay && totalPaidAmount > AMOUNT_EPSILON;
    }

    /**
     * A step of a step pay is reported only when the cashier confirms it; a full payment is
     * reported as soon as it is paid.
     */
    public boolean ManualSubmitToClient() {
        return getOrCreateOrderPayContext().StepPay;
    }

    /**
     * A bill with nothing to pay takes only group-buy coupons, which may bring their own food.
     */
    public boolean allowPayAmountZero(PaywayItem item) {
        // When the bill has any amount to pay, every payway may be used. Only a zero bill
        // restricts the choice to the two coupon payways.
        if (getShouldAmount() > AMOUNT_EPSILON) {
            return true;
        }
        return item != null && (item.getPayway() == Payway.MeituanCoupon || item.getPayway() == Payway.DouyinCoupon);
    }

    public boolean foodExistInBillList(String foodNo) {
        List<BillItem> bills = getOrCreateOrderPayContext().BillList;
        if (bills == null || foodNo == null) {
            return false;
        }
        for (BillItem item : bills) {
            // Matches against each bill item's PluNo. A null bill list or foodNo returns false.
            if (foodNo.equals(item.getPluNo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fast-food orders are paid at the counter right after ordering and have no pay time limit.
     */
    public boolean isPayTimeout(AppConfig config) {
        if (config.isKuaiCanMode()) {
            return false;
        }
        long prepareTime = getOrCreateOrderPayContext().prepareTime;
        // Example: desk opened 601 seconds ago gives 601000 ms, which is over 600000, so the
        // payment is refused. A prepareTime of zero counts as timed out at once.
        return prepareTime == 0 || System.currentTimeMillis() - prepareTime > PAY_TIMEOUT_SECONDS * 1000L;
    }

    public int getTimeoutSeconds(AppConfig config) {
        long prepareTime = getOrCreateOrderPayContext().prepareTime;
        if (prepareTime == 0) {
            return 0;
        }
        // Whole seconds left: 125.9 seconds elapsed becomes 125 by integer division, leaving 475.
        // Past the limit the value goes negative and is returned as 0.
        long left = PAY_TIMEOUT_SECONDS - (System.currentTimeMillis() - prepareTime) / 1000L;
        return (int) Math.max(left, 0);
    }

    //endregion

    //region pay flows of the order

    /**
     * Loads the order's valid payments and totals them.
     */
    public Rslt<String> loadPayFlowsAndProcessPayInfo(Database db, String dogNo) {
        try {
            List<OrderPayFlow> valid = new ArrayList<>();
            BigDecimal paid = BigDecimal.ZERO;
            // Works on locals and assigns both fields only after the loop ends. A database error
            // in the loop leaves the previous list and total as they were.
            for (OrderPayFlow flow : orderFlows(db, dogNo)) {
                if (flow.isValidForCurrentUse()) {
                    valid.add(flow);
                    // Summed as BigDecimal, so many payments do not pile up double rounding. Only
                    // the finished total becomes a double.
                    paid = paid.add(NumberFormatUtil.addNumber(flow.PayAmt));
                }
            }
            payFlows = valid;
            totalPaidAmount = paid.doubleValue();
            return new Rslt<String>().bizSuccessRslt(StringUtils.emptyString());
        } catch (RuntimeException e) {
            return new Rslt<String>().bizErrorRslt(dbError(e));
        }
    }

    /** The payments loaded by loadPayFlowsAndProcessPayInfo. */
    public List<OrderPayFlow> getPayFlows() {
        return payFlows;
    }

    /** Online payments of the order still waiting for their result. */
    public Rslt<List<OrderPayFlow>> loadUnfinishedOnlinePayFlows(Database db, String dogNo) {
        try {
            List<OrderPayFlow> list = new ArrayList<>();
            for (OrderPayFlow flow : orderFlows(db, dogNo)) {
                OrderPayFlowContent content = flow.parsePayContent();
                // Only prepared rows flagged as online count. A row already made valid or
                // cancelled has its result.
                if (flow.isPrepare() && content != null && content.IsOnlinePay) {
                    list.add(flow);
                }
            }
            return new Rslt<List<OrderPayFlow>>().bizSuccessRslt(StringUtils.emptyString(), list);
        } catch (RuntimeException e) {
            return new Rslt<List<OrderPayFlow>>().bizErrorRslt(dbError(e), new ArrayList<>());
        }
    }

    public Rslt<Boolean> payFlowsContains(Database db, String dogNo, Payway payway) {
        // True when at least one valid row of this payway exists in the order. A query error comes
        // back as an error result, not as false.
        Rslt<List<OrderPayFlow>> rslt = getPayFlowList(true, db, dogNo, payway);
        if (!rslt.isDefaultBizSuccess()) {
            return new Rslt<Boolean>().bizErrorRslt(rslt.getMessage());
        }
        return new Rslt<Boolean>().bizSuccessRslt(StringUtils.emptyString(), !rslt.getData().isEmpty());
    }

    /**
     * The order's payments by one payway; onlyValid keeps just the valid ones.
     */
    public Rslt<List<OrderPayFlow>> getPayFlowList(boolean onlyValid, Database db, String dogNo, Payway payway) {
        try {
            List<OrderPayFlow> list = new ArrayList<>();
            for (OrderPayFlow flow : orderFlows(db, dogNo)) {
                if (onlyValid && !flow.isValidForCurrentUse()) {
                    continue;
                }
                OrderPayFlowContent content = flow.parsePayContent();
                // A row whose content cannot be parsed never matches any payway.
                if (content != null && content.Payway_2 == payway) {
                    list.add(flow);
                }
            }
            return new Rslt<List<OrderPayFlow>>().bizSuccessRslt(StringUtils.emptyString(), list);
        } catch (RuntimeException e) {
            return new Rslt<List<OrderPayFlow>>().bizErrorRslt(dbError(e));
        }
    }

    /** The order's payments by one payway that were reported to the shop server. */
    public Rslt<List<OrderPayFlow>> getSubmitPayFlowList(Database db, String dogNo, Payway payway) {
        // Fetches every row of the payway, whatever its status, and then keeps only those
        // isSendToClient accepts.
        Rslt<List<OrderPayFlow>> rslt = getPayFlowList(false, db, dogNo, payway);
        if (!rslt.isDefaultBizSuccess()) {
            return rslt;
        }
        List<OrderPayFlow> list = new ArrayList<>();
        for (OrderPayFlow flow : rslt.getData()) {
            if (flow.isSendToClient()) {
                list.add(flow);
            }
        }
        return new Rslt<List<OrderPayFlow>>().bizSuccessRslt(StringUtils.emptyString(), list);
    }

    /** All payments of the shop, newest first, a page at a time (page 0 first). */
    public Rslt<List<OrderPayFlow>> getAllPagedPayFlowList(Database db, String dogNo, int pageSize, int pageNo) {
        try {
            // Example: pageSize 20 and pageNo 2 give OFFSET 40, the rows 41 to 60, newest first. A
            // negative pageNo is treated as 0. Rows of every order of the shop are included.
            List<OrderPayFlow> list = queryFlows(db, "DogNo = ? ORDER BY TId DESC LIMIT ? OFFSET ?",
                    StringUtils.notNullString(dogNo), "" + pageSize, "" + (pageSize * Math.max(pageNo, 0)));
            return new Rslt<List<OrderPayFlow>>().bizSuccessRslt(StringUtils.emptyString(), list);
        } catch (RuntimeException e) {
            return new Rslt<List<OrderPayFlow>>().bizErrorRslt(dbError(e), new ArrayList<>());
        }
    }

    /** Removes payment history older than the given number of months. */
    public Rslt<String> deleteMonthAgo(Database db, int months) {
        try {
            Calendar cal = Calendar.getInstance();
            // CreateTime holds epoch milliseconds from insertPrepare, so it is compared with the
            // calendar's milliseconds. Rows of any status older than that are removed, and the
            // count goes back as the message.
            cal.add(Calendar.MONTH, -months);
            int count = open(db).delete(FLOW_TABLE, "CreateTime < ?", new String[]{"" + cal.getTimeInMillis()});
            return new Rslt<String>().bizSuccessRslt("" + count);
        } catch (RuntimeException e) {
            return new Rslt<String>().bizErrorRslt(dbError(e));
        }
    }

    //endregion

    //region recording payments

    /**
     * Records a payment about to be asked for, under the payway chosen at the desk. The row counts
     * only once a success update marks it valid.
     */
    public Rslt<String> addPayFlowPrepare(Database db, String dogNo, String payAmt, String uniqueFlowNo) {
        // A payment at the desk: no outside trade number, and not flagged online.
        return insertPrepare(db, dogNo, payAmt, uniqueFlowNo, null, false, false);
    }

    public Rslt<String> addPayFlowPrepareForOnlinePay(Database db, String dogNo, String payAmt, String uniqueFlowNo,
                                                      String outTradeNo, boolean isWx) {
        return insertPrepare(db, dogNo, payAmt, uniqueFlowNo, outTradeNo, true, isWx);
    }

    private Rslt<String> insertPrepare(Database db, String dogNo, String payAmt, String uniqueFlowNo,
                                       String outTradeNo, boolean online, boolean isWx) {
        // UniqueFlowNo is NOT NULL UNIQUE in the table. A blank one is refused here. A repeated
        // one makes the insert return -1 and gives the save error below.
        if (StringUtils.isNullOrTrimEmpty(uniqueFlowNo)) {
            return new Rslt<String>().bizErrorRslt("支付流水号为空");
        }
        // The payway comes from the context chosen at the desk, not from an argument. With none
        // chosen, the content has no payway and PayName is empty.
        PaywayItem item = getOrCreateOrderPayContext().PaywayItem;
        OrderPayFlowContent content = new OrderPayFlowContent();
        if (item != null) {
            content.Payway_2 = item.getPayway();
            content.PayNo = item.getPayNo();
            content.ThirdPayWay = item.getThirdPayWay();
        }
        content.IsOnlinePay = online;
        content.IsWxPay = isWx;
        content.OutTradeNo = outTradeNo;

        OrderPayFlow flow = new OrderPayFlow();
        flow.UniqueFlowNo = uniqueFlowNo;
        flow.DogNo = dogNo;
        // Ties the row to the order's current number. orderFlows finds the row only while
        // getPayFlowNo still returns this value.
        flow.PayFlowNo = getPayFlowNo(dogNo);
        flow.PayName = item == null ? StringUtils.emptyString() : item.getNameWithPayWay();
        flow.PayTime = StringUtils.emptyString();
        flow.PayContent = JsonUtil.toJson(content);
        // Prepared rows are left out of totals and reports until markPaid makes them valid.
        flow.setPrepare();
        // Stored as text with two decimals, the form genOrderPayList later reports.
        flow.PayAmt = NumberFormatUtil.formatNum(payAmt, 2, false);
        flow.DiscountAmt = StringUtils.emptyString();
        flow.ChangeAmt = StringUtils.emptyString();
        // Milliseconds, which deleteMonthAgo compares against.
        flow.CreateTime = System.currentTimeMillis();
        try {
            ContentValues values = flowValues(flow);
            if (open(db).insert(FLOW_TABLE, null, values) < 0) {
                return new Rslt<String>().bizErrorRslt("保存支付流水失败");
            }
            return new Rslt<String>().bizSuccessRslt(StringUtils.emptyString(), uniqueFlowNo);
        } catch (RuntimeException e) {
            return new Rslt<String>().bizErrorRslt(dbError(e));
        }
    }

    /** changeAmt: the change given back, empty when none. */
    public Rslt<String> updateCashPaySuccess(Database db, String changeAmt, String uniqueFlowNo) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            // A blank changeAmt leaves the ChangeAmt already stored, which insertPrepare sets to
            // empty.
            if (!StringUtils.isNullOrTrimEmpty(changeAmt)) {
                flow.ChangeAmt = NumberFormatUtil.formatNum(changeAmt, 2, false);
            }
            return markPaid(flow);
        });
    }

    public Rslt<String> updateFwyzlCashPaySuccess(Database db, String uniqueFlowNo) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> markPaid(flow));
    }

    public Rslt<String> updateCardPaySuccess(Database db, String cardNo, String cardPayFlowNo, String uniqueFlowNo,
                                             String discountAmt, String mbMobile, String mbName, String leftAmt,
                                             String leftScore, boolean isSaaSCard) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            flow.DiscountAmt = StringUtils.notNullString(discountAmt);
            content.MbCardNo = cardNo;
            content.MbMobile = mbMobile;
            content.MbName = mbName;
            content.MbLeftAmt = leftAmt;
            content.MbLeftScore = leftScore;
            content.IsSaaSCard = isSaaSCard;
            // The card's flow number goes into OutTradeNo as well. toOrderPay reports OutTradeNo
            // as the payment's OutFlowNo.
            content.OutTradeNo = cardPayFlowNo;
            content.PayCardUniqueFlow = cardPayFlowNo;
            // the number a later refund of this payment goes under
            content.RefundCardUniqueFlow = TradeNoGenerator.genTradeNo();
            return markPaid(flow);
        });
    }

    /** Keeps what the pay service answered when the online payment was started. */
    public Rslt<String> updateOnlinePayFlow(Database db, String uniqueFlowNo, String payHost) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            content.PayHost = payHost;
            // Returns null without markPaid, so the row is saved with its status unchanged.
            return null;
        });
    }

    public Rslt<String> updateOnlinePaySuccess(Database db, String uniqueFlowNo) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> markPaid(flow));
    }

    public Rslt<String> updateLakalaDevicePaySuccess(Database db, String uniqueFlowNo, String outTradeNo, String traceNo) {
        return updateDevicePaySuccess(db, uniqueFlowNo, outTradeNo, traceNo);
    }

    public Rslt<String> updateNewlandDevicePaySuccess(Database db, String uniqueFlowNo, String outTradeNo, String traceNo) {
        return updateDevicePaySuccess(db, uniqueFlowNo, outTradeNo, traceNo);
    }

    /**
     * The Lakala and Newland updates both store the outside trade number and the device trace
     * number. toOrderPay reports the trace number as PayCardNo.
     */
    private Rslt<String> updateDevicePaySuccess(Database db, String uniqueFlowNo, String outTradeNo, String traceNo) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            content.OutTradeNo = outTradeNo;
            content.TraceNo = traceNo;
            return markPaid(flow);
        });
    }

    /**
     * One verified Douyin coupon: it pays its market price; buyPrice is what the customer paid.
     * addFood: consumed while ordering, the coupon food goes with the order pack.
     */
    public Rslt<String> updateDyCouponPaySuccess(Database db, String couponNo, String verifyId, String certificateId,
                                                 String marketPrice, String uniqueFlowNo, boolean addFood,
                                                 String buyPrice, String foodNo, int foodQty, Payway payway) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            // The prepared amount is replaced by the market price. Example: market price 99 and
            // buy price 79 make the row pay 99.00, and the 79.00 goes into BuyAmt.
            flow.PayAmt = NumberFormatUtil.formatNum(marketPrice, 2, false);
            content.DyCouponVerifyId = verifyId;
            content.DyCouponCertificateId = certificateId;
            setCouponPay(flow, content, payway, "DY", couponNo, buyPrice, addFood, foodNo, foodQty);
            return markPaid(flow);
        });
    }

    /** One consumed Meituan coupon; it pays the deal value it was prepared with. */
    public Rslt<String> updateMtCouponPaySuccess(Database db, String couponNo, String uniqueFlowNo, boolean addFood,
                                                 String buyPrice, String foodNo, int foodQty, Payway payway) {
        // Unlike the Douyin update, PayAmt stays as prepared.
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            setCouponPay(flow, content, payway, "MT", couponNo, buyPrice, addFood, foodNo, foodQty);
            return markPaid(flow);
        });
    }

    private void setCouponPay(OrderPayFlow flow, OrderPayFlowContent content, Payway payway, String payNo,
                              String couponNo, String buyPrice, boolean addFood, String foodNo, int foodQty) {
        // Coupons are also consumed while ordering, when the desk's payway is not this one.
        if (content.Payway_2 != payway) {
            // The name is set only when the payway changes. A coupon prepared under its own payway
            // keeps the name the desk gave it.
            flow.PayName = payway == Payway.DouyinCoupon ? "抖音券" : "美团券";
            content.Payway_2 = payway;
            content.ThirdPayWay = null;
        }
        // The pay number is always the fixed code passed in, whatever the desk's payway item had.
        content.PayNo = payNo;
        content.CouponNo = couponNo;
        content.BuyAmt = NumberFormatUtil.formatNum(buyPrice, 2, false);
        // Rows with this flag are left out by orderFlows, so they do not count toward this order's
        // totals or report.
        content.IsAddFoodCoupon = addFood;
        content.CouponFood = foodNo;
        content.CouponFoodQty = foodQty;
    }

    /**
     * A checked SaaS coupon. saasFlowNo: the bill number it was checked against; localFlowNo: the
     * trade number of the check.
     */
    public Rslt<String> updateSaaSCouponPaySuccess(Database db, String couponNo, String saasFlowNo, String localFlowNo,
                                                   String couponFoodNo, String couponType, String uniqueFlowNo) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            // Forces the SaaS coupon payway but keeps the PayName and PayNo the row was prepared
            // with.
            content.Payway_2 = Payway.SaasCoupon;
            content.CouponNo = couponNo;
            content.SaaSCouponFlowNo = saasFlowNo;
            content.SaaSCouponLocalFlowNo = localFlowNo;
            content.SaaSCouponFoodNo = couponFoodNo;
            content.SaaSCouponType = couponType;
            return markPaid(flow);
        });
    }

    /** Cancels a taken payment after its refund. */
    public Rslt<String> cancelPayFlow(Database db, String uniqueFlowNo) {
        return cancelPayFlow(db, uniqueFlowNo, false);
    }

    /**
     * includePrepare also cancels a payment still waiting for its result (a closed online order).
     */
    public Rslt<String> cancelPayFlow(Database db, String uniqueFlowNo, boolean includePrepare) {
        return updatePayFlow(db, uniqueFlowNo, (flow, content) -> {
            // Valid rows can always be cancelled, and prepared ones only with includePrepare.
            // Every other row gets the error and stays unchanged.
            if (!flow.isValidForCurrentUse() && !(includePrepare && flow.isPrepare())) {
                return "该支付流水不能撤销";
            }
            flow.setCancelled();
            return null;
        });
    }

    public Rslt<String> deletePayFlowByTId(Database db, int tId) {
        try {
            ContentValues values = new ContentValues();
            values.put("Status", 3);
            // One statement both checks and updates. A row already sent (status 1) is not matched,
            // and neither is an unknown TId, so both give count 0 and the error.
            int count = open(db).update(FLOW_TABLE, values, "TId = ? AND Status <> 1", new String[]{"" + tId});
            if (count == 0) {
                return new Rslt<String>().bizErrorRslt("该支付流水不能删除");
            }
            return new Rslt<String>().bizSuccessRslt(StringUtils.emptyString());
        } catch (RuntimeException e) {
            return new Rslt<String>().bizErrorRslt(dbError(e));
        }
    }

    /** The order's valid payments have reached the shop server. */
    public boolean updatePayFlowSendToClient(Database db, String payFlowNo) {
        return setOrderFlowsStatus(db, payFlowNo, 1);
    }

    /** The order's report was withdrawn from the shop server: its valid payments are void. */
    public boolean updatePayFlowDeleted(Database db, String payFlowNo) {
        return setOrderFlowsStatus(db, payFlowNo, 3);
    }

    private boolean setOrderFlowsStatus(Database db, String payFlowNo, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("Status", status);
            // Only valid rows (status 0) of the order change, so prepared and cancelled rows keep
            // their status. Returns true even when no row matched.
            open(db).update(FLOW_TABLE, values, "PayFlowNo = ? AND Status = 0", new String[]{StringUtils.notNullString(payFlowNo)});
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    //endregion

    //region the PayDesk report

    /**
     * The order's valid payments as the PayDesk report carries them; a zero payment when there is
     * none (nothing was left to pay).
     */
    public Rslt<List<OrderPay>> genOrderPayList(Database db, String dogNo) {
        try {
            List<OrderPay> list = new ArrayList<>();
            for (OrderPayFlow flow : orderFlows(db, dogNo)) {
                if (flow.isValidForCurrentUse()) {
                    list.add(toOrderPay(flow, flow.parsePayContent()));
                }
            }
            // The report always carries at least one payment. With no valid row, it gets a zero
            // payment under the desk's pay number, or "SCA" when there is none.
            if (list.isEmpty()) {
                PaywayItem item = getOrCreateOrderPayContext().PaywayItem;
                OrderPay zero = emptyOrderPay();
                zero.PayNo = item == null ? "SCA" : StringUtils.notNullString(item.getPayNo(), "SCA");
                zero.PayAmt = "0";
                list.add(zero);
            }
            return new Rslt<List<OrderPay>>().bizSuccessRslt(StringUtils.emptyString(), list);
        } catch (RuntimeException e) {
            return new Rslt<List<OrderPay>>().bizErrorRslt(dbError(e));
        }
    }

    private OrderPay toOrderPay(OrderPayFlow flow, OrderPayFlowContent content) {
        // Unreadable content is treated as empty, so the payment goes out with empty pay number
        // and card fields.
        if (content == null) {
            content = new OrderPayFlowContent();
        }
        OrderPay pay = emptyOrderPay();
        pay.PayNo = StringUtils.notNullString(content.PayNo);
        pay.PayAmt = StringUtils.notNullString(flow.PayAmt, "0");
        pay.BuyPrice = StringUtils.notNullString(content.BuyAmt);
        // Falls back to the row's own unique flow number when no outside trade number was stored.
        pay.OutFlowNo = StringUtils.notNullString(content.OutTradeNo, flow.UniqueFlowNo);
        pay.ChangeAmt = StringUtils.notNullString(flow.ChangeAmt);
        pay.DiscAmt = StringUtils.notNullString(flow.DiscountAmt);
        pay.FoodNo = StringUtils.notNullString(content.CouponFood);
        // PayCardNo depends on the payway. Douyin gives "verifyId|certificateId", for example
        // "v1|c2". Meituan and SaaS coupons give the coupon number, a card payment gives the
        // member card with its holder fields, and anything else gives the device trace number.
        if (content.Payway_2 == Payway.DouyinCoupon) {
            pay.PayCardNo = String.format("%s|%s", StringUtils.notNullString(content.DyCouponVerifyId),
                    StringUtils.notNullString(content.DyCouponCertificateId));
        } else if (content.Payway_2 == Payway.MeituanCoupon || content.Payway_2 == Payway.SaasCoupon) {
            pay.PayCardNo = StringUtils.notNullString(content.CouponNo);
        } else if (!StringUtils.isNullOrTrimEmpty(content.MbCardNo)) {
            pay.PayCardNo = content.MbCardNo;
            pay.PayMbName = StringUtils.notNullString(content.MbName);
            pay.PayMbMobile = StringUtils.notNullString(content.MbMobile);
            pay.PayMbLeftAmt = StringUtils.notNullString(content.MbLeftAmt);
            pay.PayMbLeftScore = StringUtils.notNullString(content.MbLeftScore);
        } else {
            pay.PayCardNo = StringUtils.notNullString(content.TraceNo);
        }
        return pay;
    }

    private OrderPay emptyOrderPay() {
        // Every field starts as an empty string, so fields a payway does not use are never null.
        OrderPay pay = new OrderPay();
        pay.PayNo = StringUtils.emptyString();
        pay.PayAmt = StringUtils.emptyString();
        pay.BuyPrice = StringUtils.emptyString();
        pay.FoodNo = StringUtils.emptyString();
        pay.ItemSeq = StringUtils.emptyString();
        pay.OutFlowNo = StringUtils.emptyString();
        pay.ChangeAmt = StringUtils.emptyString();
        pay.PayCardNo = StringUtils.emptyString();
        pay.DiscAmt = StringUtils.emptyString();
        pay.PayMbName = StringUtils.emptyString();
        pay.PayMbMobile = StringUtils.emptyString();
        pay.PayMbLeftAmt = StringUtils.emptyString();
        pay.PayMbLeftScore = StringUtils.emptyString();
        return pay;
    }

    /**
     * The PayDesk command that settles the bill on the shop server, in the ClientCommand form of
     * the order pack. userId/userPass: the login account and password.
     */
    public String genSendToClientPayInfoXml(Context context, String dogNo, String dogPwd, String userId, String userPass,
                                            boolean kuaiCanMode, String tableNo, String printerName,
                                            String uniquePayFlowNo, boolean useLocalPrinter, boolean useMbPayment,
                                            List<OrderPay> orderPays, boolean stepPay) {
        // The same charset is named in the XML declaration and in the CharSet element.
        String charset = "gb2312";
        String command = "PayDesk";
        String devSerial = AppUtil.getUniqueNo(context);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>");
        xml.append("<ClientCommand>");
        appendXmlElement(xml, "Ver", "20150908");
        appendXmlElement(xml, "CharSet", charset);
        appendXmlElement(xml, "DevType", "FwzlApp");
        appendXmlElement(xml, "DevSerial", devSerial);
        appendXmlElement(xml, "wxOpenId", StringUtils.emptyString());
        // one number per report: a stored report sent again is recognised by the shop server
        appendXmlElement(xml, "FlowNo", TradeNoGenerator.genTradeNo(dogNo));
        appendXmlElement(xml, "DogNo", dogNo);
        appendXmlElement(xml, "DcAuthPass", dogPwd);
        appendXmlElement(xml, "fwAuthPass", dogPwd);
        appendXmlElement(xml, "UserID", userId);
        appendXmlElement(xml, "UserPass", userPass);
        appendXmlElement(xml, "PosNo", dogNo);
        appendXmlElement(xml, "CashierID", StringUtils.emptyString());
        appendXmlElement(xml, "Command", command);
        appendXmlElement(xml, "DeskNo", tableNo);
        appendXmlElement(xml, "UniqueFlowNo", uniquePayFlowNo);
        appendXmlElement(xml, "QuickMode", kuaiCanMode ? "Y" : "N");
        appendXmlElement(xml, "StepPay", stepPay ? "Y" : "N");
        appendXmlElement(xml, "UseMbPrice", useMbPayment ? "Y" : "N");
        // With a local printer, the fixed value NeedResultDataList goes out in place of the
        // printer name.
        appendXmlElement(xml, "PrintDriverName", useLocalPrinter ? "NeedResultDataList" : printerName);

        // TreeMap keeps the keys sorted, so the signed fields always go in the same order,
        // whatever order they are put in. Only these four fields are signed.
        Map<String, String> signMap = new TreeMap<>();
        signMap.put("DevSerial", devSerial);
        signMap.put("Command", command);
        signMap.put("UserID", StringUtils.notNullString(userId));
        signMap.put("UserPass", StringUtils.notNullString(userPass));
        appendXmlElement(xml, "ClientSign", AppUtil.genSign(signMap, "&skey=" + "YOUR_SIGN_KEY"));

        xml.append("<OrderPay>");
        // A null list still gives an empty OrderPay element.
        if (orderPays != null) {
            for (OrderPay pay : orderPays) {
                xml.append(pay.formatToXmlOrderPayData());
            }
        }
        xml.append("</OrderPay>");
        xml.append("</ClientCommand>");
        return xml.toString();
    }

    private static void appendXmlElement(StringBuilder xml, String tag, String value) {
        // Every value is XML-escaped here. The pay entries are added as formatToXmlOrderPayData
        // returns them and do not pass through this method.
        xml.append('<').append(tag).append('>').append(StringUtils.escapeXml(value)).append("</").append(tag).append('>');
    }

    /** Keeps a report until it is sent; a report of the same flow number replaces the older one. */
    public boolean saveSubmitInfo(Database db, SendOrderPackFlow flow) {
        try {
            // A missing time is filled with now. The yyyy-MM-dd HH:mm:ss form sorts as text in
            // time order, which querySubmitInfo relies on.
            if (StringUtils.isNullOrTrimEmpty(flow.create_time)) {
                flow.create_time = now();
            }
            ContentValues values = new ContentValues();
            values.put("flowNo", StringUtils.notNullString(flow.flowNo));
            values.put("dogNo", StringUtils.notNullString(flow.dogNo));
            values.put("biz_type", flow.biz_type);
            values.put("cmdName", flow.cmdName);
            values.put("content", flow.content);
            values.put("clientContent", flow.clientContent);
            values.put("create_time", flow.create_time);
            // The key is (dogNo, flowNo), so CONFLICT_REPLACE overwrites an earlier report of the
            // same shop and flow number instead of failing.
            return open(db).insertWithOnConflict(SUBMIT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Records the shop server's reason for refusing the report. */
    public boolean updateSubmitInfoClientContent(Database db, String flowNo, String clientContent) {
        try {
            ContentValues values = new ContentValues();
            values.put("clientContent", clientContent);
            // False when no stored report has this flow number, as well as on a database error.
            return open(db).update(SUBMIT_TABLE, values, "flowNo = ?", new String[]{StringUtils.notNullString(flowNo)}) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean removeSubmitInfo(Database db, String flowNo) {
        try {
            // True even when no row had this flow number.
            open(db).delete(SUBMIT_TABLE, "flowNo = ?", new String[]{StringUtils.notNullString(flowNo)});
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The unsent report of an order, or null. */
    public SendOrderPackFlow getSubmitInfo(Database db, String flowNo) {
        // Matches the flow number in every shop. If several shops have one, the earliest by
        // create_time is returned.
        List<SendOrderPackFlow> list = querySubmitInfo(db, "flowNo = ?", StringUtils.notNullString(flowNo));
        return list.isEmpty() ? null : list.get(0);
    }

    public SendOrderPackFlow getOneSubmitInfo(Database db, String dogNo, String flowNo) {
        List<SendOrderPackFlow> list = querySubmitInfo(db, "dogNo = ? AND flowNo = ?",
                StringUtils.notNullString(dogNo), StringUtils.notNullString(flowNo));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The shop's unsent reports, oldest first. */
    public List<SendOrderPackFlow> getAllSubmitInfoList(Database db, String dogNo) {
        return querySubmitInfo(db, "dogNo = ?", StringUtils.notNullString(dogNo));
    }

    private List<SendOrderPackFlow> querySubmitInfo(Database db, String where, String... args) {
        List<SendOrderPackFlow> list = new ArrayList<>();
        // A query error gives an empty list, which looks the same as having no reports.
        try (Cursor c = open(db).rawQuery("SELECT * FROM " + SUBMIT_TABLE + " WHERE " + where + " ORDER BY create_time", args)) {
            while (c.moveToNext()) {
                SendOrderPackFlow flow = new SendOrderPackFlow();
                flow.flowNo = c.getString(c.getColumnIndexOrThrow("flowNo"));
                flow.dogNo = c.getString(c.getColumnIndexOrThrow("dogNo"));
                flow.biz_type = c.getInt(c.getColumnIndexOrThrow("biz_type"));
                flow.cmdName = c.getString(c.getColumnIndexOrThrow("cmdName"));
                flow.content = c.getString(c.getColumnIndexOrThrow("content"));
                flow.clientContent = c.getString(c.getColumnIndexOrThrow("clientContent"));
                flow.create_time = c.getString(c.getColumnIndexOrThrow("create_time"));
                list.add(flow);
            }
        } catch (RuntimeException e) {
            list.clear();
        }
        return list;
    }

    //endregion

    //region storage

    private SQLiteDatabase open(Database db) {
        SQLiteDatabase sdb = db.getWritableDatabase();
        // WeakHashMap is not thread-safe, so the check and the add are done under the set's lock.
        // That way each Database runs the DDL at most once.
        synchronized (preparedDatabases) {
            if (!preparedDatabases.contains(db)) {
                sdb.execSQL("CREATE TABLE IF NOT EXISTS " + FLOW_TABLE + " ("
                        + "TId INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "UniqueFlowNo TEXT NOT NULL UNIQUE, DogNo TEXT, PayFlowNo TEXT, PayName TEXT, "
                        + "PayTime TEXT, PayContent TEXT, Status INTEGER, PayAmt TEXT, DiscountAmt TEXT, "
                        + "ChangeAmt TEXT, CreateTime INTEGER)");
                // Matches the DogNo and PayFlowNo lookup that orderFlows runs on every order
                // query.
                sdb.execSQL("CREATE INDEX IF NOT EXISTS idx_order_pay_flow_order ON " + FLOW_TABLE + " (DogNo, PayFlowNo)");
                sdb.execSQL("CREATE TABLE IF NOT EXISTS " + SUBMIT_TABLE + " ("
                        + "flowNo TEXT NOT NULL, dogNo TEXT NOT NULL, biz_type INTEGER, cmdName TEXT, "
                        + "content TEXT, clientContent TEXT, create_time TEXT, PRIMARY KEY (dogNo, flowNo))");
                preparedDatabases.add(db);
            }
        }
        return sdb;
    }

    /** Rows of the order being paid, except coupons consumed while ordering. */
    private List<OrderPayFlow> orderFlows(Database db, String dogNo) {
        List<OrderPayFlow> list = new ArrayList<>();
        // The order is whatever getPayFlowNo returns now. Rows come back in insert order by TId.
        for (OrderPayFlow flow : queryFlows(db, "DogNo = ? AND PayFlowNo = ? ORDER BY TId",
                StringUtils.notNullString(dogNo), getPayFlowNo(dogNo))) {
            OrderPayFlowContent content = flow.parsePayContent();
            // Coupons consumed while ordering are skipped. Rows with unreadable content are kept.
            if (content == null || !content.IsAddFoodCoupon) {
                list.add(flow);
            }
        }
        return list;
    }

    private List<OrderPayFlow> queryFlows(Database db, String whereAndOrder, String... args) {
        List<OrderPayFlow> list = new ArrayList<>();
        // Callers put their ORDER BY and LIMIT after the WHERE condition. Errors are not caught
        // here and reach the caller's own try.
        try (Cursor c = open(db).rawQuery("SELECT * FROM " + FLOW_TABLE + " WHERE " + whereAndOrder, args)) {
            while (c.moveToNext()) {
                OrderPayFlow flow = new OrderPayFlow();
                flow.TId = c.getInt(c.getColumnIndexOrThrow("TId"));
                flow.UniqueFlowNo = c.getString(c.getColumnIndexOrThrow("UniqueFlowNo"));
                flow.DogNo = c.getString(c.getColumnIndexOrThrow("DogNo"));
                flow.PayFlowNo = c.getString(c.getColumnIndexOrThrow("PayFlowNo"));
                flow.PayName = c.getString(c.getColumnIndexOrThrow("PayName"));
                flow.PayTime = c.getString(c.getColumnIndexOrThrow("PayTime"));
                flow.PayContent = c.getString(c.getColumnIndexOrThrow("PayContent"));
                flow.Status = c.getInt(c.getColumnIndexOrThrow("Status"));
                flow.PayAmt = c.getString(c.getColumnIndexOrThrow("PayAmt"));
                flow.DiscountAmt = c.getString(c.getColumnIndexOrThrow("DiscountAmt"));
                flow.ChangeAmt = c.getString(c.getColumnIndexOrThrow("ChangeAmt"));
                flow.CreateTime = c.getLong(c.getColumnIndexOrThrow("CreateTime"));
                list.add(flow);
            }
        }
        return list;
    }

    /**
     * TId is left out: the insert gets it from AUTOINCREMENT, and updatePayFlow uses it to find
     * the row.
     */
    private ContentValues flowValues(OrderPayFlow flow) {
        ContentValues values = new ContentValues();
        values.put("UniqueFlowNo", flow.UniqueFlowNo);
        values.put("DogNo", flow.DogNo);
        values.put("PayFlowNo", flow.PayFlowNo);
        values.put("PayName", flow.PayName);
        values.put("PayTime", flow.PayTime);
        values.put("PayContent", flow.PayContent);
        values.put("Status", flow.Status);
        values.put("PayAmt", flow.PayAmt);
        values.put("DiscountAmt", flow.DiscountAmt);
        values.put("ChangeAmt", flow.ChangeAmt);
        values.put("CreateTime", flow.CreateTime);
        return values;
    }

    private Rslt<String> updatePayFlow(Database db, String uniqueFlowNo, FlowChange change) {
        try {
            // UniqueFlowNo is unique, so at most one row comes back.
            List<OrderPayFlow> flows = queryFlows(db, "UniqueFlowNo = ?", StringUtils.notNullString(uniqueFlowNo));
            if (flows.isEmpty()) {
                return new Rslt<String>().bizErrorRslt("支付流水不存在");
            }
            OrderPayFlow flow = flows.get(0);
            OrderPayFlowContent content = flow.parsePayContent();
            if (content == null) {
                content = new OrderPayFlowContent();
            }
            // The change works on in-memory copies only. On refusal nothing is written, and the
            // stored row stays as it was.
            String error = change.apply(flow, content);
            if (error != null) {
                return new Rslt<String>().bizErrorRslt(error);
            }
            flow.PayContent = JsonUtil.toJson(content);
            // Rewrites the whole row, including the re-serialized content. The number of updated
            // rows is not checked.
            open(db).update(FLOW_TABLE, flowValues(flow), "TId = ?", new String[]{"" + flow.TId});
            return new Rslt<String>().bizSuccessRslt(StringUtils.emptyString(), uniqueFlowNo);
        } catch (RuntimeException e) {
            return new Rslt<String>().bizErrorRslt(dbError(e));
        }
    }

    /** A prepared (or already valid) payment becomes valid; a reported or void one stays as it is. */
    private static String markPaid(OrderPayFlow flow) {
        // A row that is already valid passes too; it stays valid, and PayTime is set again.
        if (!flow.isPrepare() && !flow.isValidForCurrentUse()) {
            return "该支付流水已上报或已撤销";
        }
        flow.setAddNew();
        flow.PayTime = now();
        return null;
    }

    private static String now() {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String dbError(RuntimeException e) {
        // Wraps the exception's message, which may be null, in the fixed error text.
        return String.format("数据库操作失败(%s)", e.getMessage());
    }

    //endregion
}
