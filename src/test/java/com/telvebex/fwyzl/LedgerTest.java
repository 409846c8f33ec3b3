/*
 * Exercises PayFlowManager on the app's local WCDB database. Payments are added as prepared flows,
 * count toward the total only once marked paid, and drop out when cancelled.
 * loadPayFlowsAndProcessPayInfo must run after each change before the totals reflect it. The tests
 * also cover the pay timeout, pruning of old history through a direct update of order_pay_flow,
 * and the PayDesk submit through PayDeskPresenterImpl to the test server. The manager is the
 * shared default instance, so orderFinished runs before every test.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.model.SendOrderPackFlow;
import com.tencent.wcdb.core.Database;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.coupon.PayDeskPresenterImpl;
import bill.BillPaymentInfo;
import order.PayFlowManager;
import t1.BillManager;

/** The payment ledger of the cashier desk: amounts, cancel, pay time, history, the PayDesk report. */
public class LedgerTest extends AppTestBase {

    private PayFlowManager ledger;
    private Database db;
    private String dogNo;

    @Before
    public void newOrder() {
        // The manager is a shared default instance, so orderFinished is called before each test to
        // end whatever order an earlier test left in it.
        ledger = PayFlowManager.getDefaultManager();
        ledger.orderFinished();
        db = FWYZLApplication.getInstance().getDatabase();
        dogNo = FWYZLApplication.getAppConfig().DogNo;
    }

    /** The desk opened on a table's bill with cash chosen, as TableBillActivity and the payway grid leave it. */
    private void openDesk(String tableNo, String shouldAmt) {
        PayFlowManager.OrderPayContext ctx = ledger.getOrCreateOrderPayContext();
        BillPaymentInfo info = new BillPaymentInfo();
        info.ShouldAmt = shouldAmt;
        ctx.setPaymentInfo(info);
        ctx.TableNo = tableNo;
        PaywayItem cash = new PaywayItem();
        cash.setName("现金");
        cash.setPayway(Payway.Cash);
        // The pay number "SCA" is what later appears as PayNo in the PayDesk report.
        cash.setPayNo("SCA");
        ctx.PaywayItem = cash;
    }

    /** A cash payment as the desk takes it: prepared, then marked paid; the flows are reloaded. */
    private String payCash(String amount) {
        // Both steps must report success; the reload afterwards makes the totals include the new
        // payment.
        String no = e1.TradeNoGenerator.genTradeNo();
        assertTrue(ledger.addPayFlowPrepare(db, dogNo, amount, no).isDefaultBizSuccess());
        assertTrue(ledger.updateCashPaySuccess(db, "", no).isDefaultBizSuccess());
        ledger.loadPayFlowsAndProcessPayInfo(db, dogNo);
        return no;
    }

    @Test
    public void paymentsCountOnceTakenAndCancelledOnesDropOut() {
        openDesk("A01", "50");
        String prepared = e1.TradeNoGenerator.genTradeNo();
        ledger.addPayFlowPrepare(db, dogNo, "30", prepared);
        ledger.loadPayFlowsAndProcessPayInfo(db, dogNo);
        assertEquals("0.00", ledger.getTotalPaidAmountString());   // asked for, not yet taken

        ledger.updateCashPaySuccess(db, "", prepared);
        ledger.loadPayFlowsAndProcessPayInfo(db, dogNo);
        assertEquals("30.00", ledger.getTotalPaidAmountString());
        assertEquals("20.00", ledger.getNotPaidAmountString());
        assertFalse(ledger.isPaidEnough());

        payCash("20");
        assertTrue(ledger.isPaidEnough());

        assertTrue(ledger.cancelPayFlow(db, prepared).isDefaultBizSuccess());
        ledger.loadPayFlowsAndProcessPayInfo(db, dogNo);
        assertEquals("20.00", ledger.getTotalPaidAmountString());
        assertFalse(ledger.isPaidEnough());
        assertFalse(ledger.cancelPayFlow(db, prepared).isDefaultBizSuccess());   // once only
    }

    @Test
    public void aPaymentStartedTooLongAgoIsTimedOut() {
        AppConfig config = FWYZLApplication.getAppConfig();
        assertTrue(ledger.isPayTimeout(config));                        // desk never opened
        ledger.prepareToPay(FWYZLApplication.getInstance(), config);
        assertFalse(ledger.isPayTimeout(config));
        // Just after prepareToPay more than 590 seconds remain; a begin time 11 minutes in the
        // past counts as too long, while the current time does not.
        assertTrue(ledger.getTimeoutSeconds(config) > 590);

        BillManager bill = BillManager.getDefaultManager();
        bill.setPrepareToPayBeginTime(System.currentTimeMillis() - 11 * 60_000L);
        assertTrue(bill.longTimeSincePrepareToPayBeginTime());
        bill.setPrepareToPayBeginTime(System.currentTimeMillis());
        assertFalse(bill.longTimeSincePrepareToPayBeginTime());
    }

    @Test
    public void clearingHistoryRemovesMonthOldPaymentsOnly() {
        openDesk("A01", "50");
        String old = payCash("10");
        String recent = payCash("15");
        // 120L makes the product long: 120 × 24 × 3600 × 1000 = 10,368,000,000 ms, which would
        // overflow int.
        long fourMonthsAgo = System.currentTimeMillis() - 120L * 24 * 3600 * 1000;
        db.getWritableDatabase().execSQL("UPDATE order_pay_flow SET CreateTime = ? WHERE UniqueFlowNo = ?",
                new Object[]{fourMonthsAgo, old});

        // With a limit of 3 months, the flow dated 120 days back is removed and the fresh one
        // remains.
        assertTrue(ledger.deleteMonthAgo(db, 3).isDefaultBizSuccess());

        // Reads a page of up to 30 flows from offset 0, enough to see every flow left.
        List<OrderPayFlow> left = ledger.getAllPagedPayFlowList(db, dogNo, 30, 0).getData();
        assertEquals(1, left.size());
        assertEquals(recent, left.get(0).UniqueFlowNo);
    }

    @Test
    public void payDeskReportIsKeptUntilTheShopServerTakesIt() {
        // The due amount comes from the server's bill for A02, formatted with Locale.ROOT to two
        // decimals so the separator is a dot.
        String due = String.format(java.util.Locale.ROOT, "%.2f", server.getData().desks.get("A02").bill.due());
        openDesk("A02", due);
        // Paying 1 against the full due makes the first submit fail on the amount check.
        String wrong = payCash("1");
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The callback stores ok, the message and the pack flow so the test thread can poll for
        // them.
        PayDeskPresenterImpl desk = new PayDeskPresenterImpl(FWYZLApplication.getInstance(),
                (ok, msg, print, flow) -> answer.set(new Object[]{ok, msg, flow}), db, FWYZLApplication.getAppConfig());

        desk.submitToClient(false, "1001", "1001");
        waitFor(() -> answer.get() != null);
        assertEquals(false, answer.get()[0]);
        assertTrue((String) answer.get()[1], ((String) answer.get()[1]).contains("付款金额与应收金额不符"));
        // The failed report is kept locally, holding both the PayDesk request and the server's
        // reply.
        SendOrderPackFlow kept = ledger.getSubmitInfo(db, ((SendOrderPackFlow) answer.get()[2]).flowNo);
        assertNotNull(kept);
        assertTrue(kept.clientContent.contains("付款金额与应收金额不符"));
        assertTrue(kept.content.contains("<Command>PayDesk</Command>"));
        assertTrue(kept.content.contains("<DeskNo>A02</DeskNo>"));
        assertTrue(kept.content.contains("PayNo=\"SCA\" PayAmt=\"1.00\""));

        // Cancels the wrong payment, pays the exact due and submits again; success removes the
        // kept report, frees desk A02 and leaves one cash flow reported.
        ledger.cancelPayFlow(db, wrong);
        payCash(due);
        answer.set(null);
        desk.submitToClient(false, "1001", "1001");
        waitFor(() -> answer.get() != null);
        assertEquals((String) answer.get()[1], true, answer.get()[0]);
        assertNull(ledger.getSubmitInfo(db, kept.flowNo));
        assertEquals(0, server.getData().desks.get("A02").status);                     // bill settled
        assertEquals(1, ledger.getSubmitPayFlowList(db, dogNo, Payway.Cash).getData().size());   // reported
    }
}
