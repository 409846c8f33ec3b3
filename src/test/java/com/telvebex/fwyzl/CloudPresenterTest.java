/*
 * Drives the cashier, client-setting, taste, payment-list, login, member-card, coupon and storage
 * presenters the way screens call them, and checks what each one reports back through its callback
 * interface. Every presenter gets a callback proxy from the shared Recorder, which logs each
 * interface call under its method name. await notes the current count, runs the presenter action,
 * then waits until one more call of the named callback is logged, and returns that call's
 * arguments for the test to read by position. Several tests chain steps: a consume or coupon check
 * writes a payment flow to the device database, the test reads that flow back, feeds its fields
 * into the refund or uncheck, and a fresh query then confirms the balance or used amount is
 * restored.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telvebex.core.domain.FwyzlPaymentInfo;
import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.PosCashier;
import com.telvebex.core.domain.TasteCateAndInfo;
import com.telvebex.core.domain.cj.CjWareInfo;
import com.telvebex.core.domain.cj.PosPluJcFlow;
import com.telvebex.core.domain.cj.PosPluJcMaster;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.core.enums.Payway;
import com.telvebex.core.domain.waiter.WaitingConfirmDesk;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.model.WaiterLoginResp;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.card.pay.CardPaymentPresenter;
import app.cashier.CashierPresenter;
import app.cashier.CjPresenter;
import app.cashier.PaymentListPresenter;
import app.cashier.TasteListPresenter;
import app.coupon.DouyinCouponHandler;
import app.coupon.MeituanCouponHandler;
import app.coupon.SaaSCouponPresenter;
import app.login.LoginPresenter;
import bill.BillPaymentInfo;
import card.CardPayCallback;
import cashier.ClientSettingPresenterImpl;
import clientsetting.ClientSettingCallback;
import contract.CashierCallback;
import contract.CjCallback;
import contract.ITasteListView;
import contract.PaymentListCallback;
import contract.SaaSCouponView;
import e1.TradeNoGenerator;
import l2.DouyinCouponCallback;
import l2.MeituanCouponCallback;
import logincontract.DeskListCallback;
import model.BillItem;
import order.PayFlowManager;

/** The cloud presenters as the screens drive them, against the stand-in's cloud service. */
@SuppressWarnings("unchecked")
public class CloudPresenterTest extends AppTestBase {

    private Context context;
    private Database db;
    private String dogNo;

    /**
     * Runs before each test, so every presenter call below gets the application's Context, its
     * database and its DogNo, which is passed as the first store argument to almost every call.
     */
    @Before
    public void setUpApp() {
        context = FWYZLApplication.getInstance();
        db = FWYZLApplication.getInstance().getDatabase();
        dogNo = FWYZLApplication.getAppConfig().DogNo;
    }

    /** Records every call made on a view or callback interface, by method name. */
    private static class Recorder {
        /**
         * LinkedHashMap keeps method names in first-call order, and each list keeps argument
         * arrays in call order, so the index of an entry equals the number of earlier calls of
         * that method. A method with no parameters is logged with a null array, since Proxy passes
         * null args for those.
         */
        final Map<String, List<Object[]>> calls = new LinkedHashMap<>();

        /**
         * Builds a java.lang.reflect.Proxy that implements the given interface and logs every call
         * into calls, so one Recorder can serve any callback or view type.
         */
        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
                // equals, hashCode and toString are answered here and not logged, so putting the
                // proxy in a collection or printing it does not show up as a callback: equals is
                // identity, hashCode is 0, toString is "recorder".
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : "recorder";
                }
                calls.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(args);
                // boolean methods get false because a null cannot be unboxed into a primitive
                // boolean result; all other methods get null.
                return m.getReturnType() == boolean.class ? false : null;
            });
        }

        int count(String method) {
            // A method that was never called counts as 0 through the empty default list, so
            // callers need no null check.
            return calls.getOrDefault(method, new ArrayList<>()).size();
        }

        /** Waits for the next (count+1-th) call of method and returns its arguments. */
        Object[] next(String method, int seen) {
            // seen is a zero-based index: with seen 2 this waits until a third call exists and
            // returns the arguments of calls.get(method).get(2).
            waitFor(() -> count(method) > seen);
            return calls.get(method).get(seen);
        }

        /** Waits for one more call of method than there was at the time of asking. */
        Object[] await(String method, Runnable action) {
            // The count is taken before the action runs, so a callback fired synchronously inside
            // run() still counts as the new call; counting afterwards would miss it and leave the
            // wait hanging.
            int seen = count(method);
            action.run();
            return next(method, seen);
        }
    }

    /**
     * JUnit builds a new test instance per test method, so each test starts with an empty Recorder
     * and its counts start at zero.
     */
    private final Recorder rec = new Recorder();

    @Test
    public void cashierInfoCarriesRightsAndLimits_andTheListHoldsEveryCashier() {
        CashierPresenter presenter = new CashierPresenter(context, rec.as(CashierCallback.class));

        // The getCashierInfoCallback arguments are read as r[0] success flag, r[1] message and
        // r[2] the cashier; here the first argument is true and both id and password are 1002.
        Object[] r = rec.await("getCashierInfoCallback", () -> presenter.getCashierInfo(true, dogNo, "1002", "1002"));
        assertEquals(true, r[0]);
        PosCashier waiter = (PosCashier) r[2];
        assertEquals("王强", waiter.CashierName);
        assertEquals("1002", waiter.CashierPass);
        // Cashier 1002 has neither pay-bill nor bill-discount rights, while cashier 0000 below has
        // both plus the set-BuChu right and an SpDiscAmt of 500.
        assertFalse(waiter.hasPayBillAuth());
        assertFalse(waiter.hasBillDiscountAuth());

        // the cashier service (RsltCs) path
        r = rec.await("getCashierInfoCallback", () -> presenter.getCashierInfo(false, dogNo, "0000", "0000"));
        assertEquals(true, r[0]);
        PosCashier manager = (PosCashier) r[2];
        assertTrue(manager.hasPayBillAuth());
        assertTrue(manager.hasSetBuChuAuth());
        assertEquals(500, manager.SpDiscAmt, 0.001);

        // A wrong password, 9999 for id 1001, fails with r[0] false, an error text in r[1] and no
        // cashier in r[2].
        r = rec.await("getCashierInfoCallback", () -> presenter.getCashierInfo(true, dogNo, "1001", "9999"));
        assertEquals(false, r[0]);
        assertEquals("工号或密码错误", r[1]);
        assertEquals(null, r[2]);

        r = rec.await("getCashierListCallback", presenter::getCashierList);
        assertEquals(true, r[0]);
        List<String> ids = new ArrayList<>();
        for (PosCashier c : (List<PosCashier>) r[2]) {
            ids.add(c.CashierId);
        }
        // The list is compared in order, so the cashiers must come back sorted as 0000, 1001,
        // 1002.
        assertEquals(Arrays.asList("0000", "1001", "1002"), ids);
        // Across all four requests, each showLoading must be matched by a hideLoading.
        assertEquals(rec.count("showLoading"), rec.count("hideLoading"));
    }

    @Test
    public void clientSettingTastesAndPayWaysComeFromTheCloud() {
        ClientSettingPresenterImpl setting = new ClientSettingPresenterImpl(context, rec.as(ClientSettingCallback.class));
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("k", "v");
        // The extra arguments 7 and the custom map are handed back unchanged as r[3] and r[5],
        // with the setting itself in r[4].
        Object[] r = rec.await("getClientSettingCallback", () -> setting.getClientSetting(true, dogNo, 7, custom));
        assertEquals(true, r[0]);
        assertEquals(7, r[3]);
        assertEquals("DYPOI900001", ((MenuClientSetting) r[4]).getDyStorePoiId());
        assertEquals(custom, r[5]);
        // The shorter overload with false still succeeds and returns a setting whose
        // KcAutoGenPaiHao is "Y".
        r = rec.await("getClientSettingCallback", () -> setting.getClientSetting(false, dogNo));
        assertEquals(true, r[0]);
        assertEquals("Y", ((MenuClientSetting) r[4]).KcAutoGenPaiHao);

        TasteListPresenter tastes = new TasteListPresenter(context, rec.as(ITasteListView.class));
        // Both values of the first flag must give the same data: two categories, the first with
        // three tastes whose second is required, and only the second category flagged
        // IsOrderPackStyle.
        for (boolean manager : new boolean[]{true, false}) {
            r = rec.await("getAllTasteListCallback", () -> tastes.getAllTasteList(manager, dogNo));
            assertEquals(true, r[0]);
            List<TasteCateAndInfo> cats = (List<TasteCateAndInfo>) r[2];
            assertEquals(2, cats.size());
            assertEquals("辣度", cats.get(0).TasteCatName);
            assertEquals(3, cats.get(0).TasteList.size());
            assertTrue(cats.get(0).TasteList.get(1).IsRequired);
            assertEquals("微辣", cats.get(0).TasteList.get(1).TasteName);
            assertFalse(cats.get(0).IsOrderPackStyle);
            assertTrue(cats.get(1).IsOrderPackStyle);
        }

        PaymentListPresenter payments = new PaymentListPresenter(context, rec.as(PaymentListCallback.class));
        r = rec.await("getPaymentListCallback", () -> payments.getPaymentList(true, dogNo));
        assertEquals(true, r[0]);
        List<FwyzlPaymentInfo> list = (List<FwyzlPaymentInfo>) r[2];
        assertEquals("挂账", list.get(0).PayName);
        assertEquals(2, list.size());
        // outside SaaS mode nothing is asked
        r = rec.await("getPaymentListCallback", () -> payments.getPaymentList(false, dogNo));
        assertEquals(false, r[0]);
        // The refusal text is the not_support_fun string resource, read through the same Context.
        assertEquals(context.getString(R.string.not_support_fun), r[1]);
    }

    @Test
    public void waiterTokenListsWaitingDesks_andAnUnknownTokenAnswers408() {
        LoginPresenter presenter = new LoginPresenter(context, rec.as(DeskListCallback.class));
        // saasLoginCallback carries the success flag in r[0] and the WaiterLoginResp in r[3],
        // whose Token is reused for the desk list.
        Object[] r = rec.await("saasLoginCallback", () -> presenter.saasLogin(dogNo, "1001", "1001", 0));
        assertEquals(true, r[0]);
        String token = ((WaiterLoginResp) r[3]).Token;
        assertNotNull(token);

        // With a valid token r[2] is false and r[3] lists the waiting desks, compared in order.
        r = rec.await("getUnConfirmDeskListCallback", () -> presenter.getUnConfirmDeskList(dogNo, "1001", token));
        assertEquals(true, r[0]);
        assertEquals(false, r[2]);
        List<String> desks = new ArrayList<>();
        for (WaitingConfirmDesk d : (List<WaitingConfirmDesk>) r[3]) {
            desks.add(d.DeskNo);
        }
        assertEquals(Arrays.asList("A04", "C01"), desks);

        // An unknown token still reports r[0] true; the failure is signalled only by r[2] turning
        // true.
        r = rec.await("getUnConfirmDeskListCallback", () -> presenter.getUnConfirmDeskList(dogNo, "1001", "expired"));
        assertEquals(true, r[0]);
        assertEquals(true, r[2]);

        r = rec.await("saasLoginCallback", () -> presenter.saasLogin(dogNo, "1001", "bad", 0));
        assertEquals(false, r[0]);
        assertEquals("工号或密码错误", r[1]);
    }

    /**
     * Looks a card up with the flags true and 1 and returns r[0] of getCardInfoSuccess. As the
     * balances in the test show, both 13800000001 and 8800001 reach the same card.
     */
    private FwyzlPosMbCard cardInfo(CardPaymentPresenter presenter, String cardNo) {
        Object[] r = rec.await("getCardInfoSuccess", () -> presenter.getCardInfo(dogNo, true, cardNo, 1));
        return (FwyzlPosMbCard) r[0];
    }

    /**
     * Returns the first entry of getAllPagedPayFlowList with arguments 1 and 0; the tests treat it
     * as the flow their last payment or refund wrote.
     */
    private OrderPayFlow newestFlow() {
        return PayFlowManager.getDefaultManager().getAllPagedPayFlowList(db, dogNo, 1, 0).getData().get(0);
    }

    @Test
    public void memberCardSearchInfoConsumeAndRefund() {
        CardPaymentPresenter presenter = new CardPaymentPresenter(context, rec.as(CardPayCallback.class));
        // Searching by holder name yields exactly one card, 8800001.
        Object[] r = rec.await("searchCardInfoCallback", () -> presenter.searchCardInfo(dogNo, true, "张伟"));
        assertEquals(true, r[0]);
        List<FwyzlSearchCardInfo> found = (List<FwyzlSearchCardInfo>) r[2];
        assertEquals(1, found.size());
        assertEquals("8800001", found.get(0).CardID);

        FwyzlPosMbCard before = cardInfo(presenter, "13800000001");
        assertEquals(500.0, before.CardCurrAmt, 0.001);
        assertEquals(1200.0, before.CardCurrScore, 0.001);

        // as PopPaySaaSMbCardActivity pays: card, amount, discount, trade number, source, operator, bill
        String tradeNo = TradeNoGenerator.genTradeNo();
        // The 58.5 payment takes the balance from 500 to 441.5 in the callback's card (r[2]) and
        // in a fresh lookup, and the score goes from 1200 to 1258.
        r = rec.await("payByCardCallback", () -> presenter.payByCard(db, dogNo, true, "8800001", "58.5", "0", tradeNo,
                "fwyzl", "1001", "BILL01", "", 0));
        assertEquals(true, r[0]);
        assertEquals(441.5, ((FwyzlPosMbCard) r[2]).CardCurrAmt, 0.001);
        FwyzlPosMbCard after = cardInfo(presenter, "8800001");
        assertEquals(441.5, after.CardCurrAmt, 0.001);
        assertEquals(1258.0, after.CardCurrScore, 0.001);

        // the payment is kept on the device; PayWayPresenter cancels it from that record
        OrderPayFlow flow = newestFlow();
        OrderPayFlowContent paid = flow.parsePayContent();
        // The generated trade number is stored as PayCardUniqueFlow, which links the device record
        // to the cloud consumption it cancels.
        assertEquals(tradeNo, paid.PayCardUniqueFlow);
        // Every refund argument except the remark and desk comes from the stored flow and its
        // parsed content, as a screen cancelling from the record would pass them.
        r = rec.await("refundByCardCallback", () -> presenter.refundByCard(db, flow.DogNo, paid.IsSaaSCard, paid.MbCardNo,
                paid.RefundCardUniqueFlow, paid.PayCardUniqueFlow, "fwyzl撤销", "A02", flow.UniqueFlowNo, 0));
        assertEquals(true, r[0]);
        // After the refund the stored flow is no longer valid for current use, and the card is
        // back to 500 and 1200.
        assertFalse(newestFlow().isValidForCurrentUse());
        after = cardInfo(presenter, "8800001");
        assertEquals(500.0, after.CardCurrAmt, 0.001);
        assertEquals(1200.0, after.CardCurrScore, 0.001);
    }

    @Test
    public void memberCardConsumeRefusedWhenTheBalanceIsTooLow() {
        CardPaymentPresenter presenter = new CardPaymentPresenter(context, rec.as(CardPayCallback.class));
        // Card 8800002 holds 30, so a 100 payment is refused with a message quoting that balance,
        // and a lookup afterwards still shows 30.
        Object[] r = rec.await("payByCardCallback", () -> presenter.payByCard(db, dogNo, true, "8800002", "100", "0",
                TradeNoGenerator.genTradeNo(), "fwyzl", "1001", "BILL02", "", 0));
        assertEquals(false, r[0]);
        assertEquals("余额不足，卡内余额30.00元", r[1]);
        assertEquals(30.0, cardInfo(presenter, "8800002").CardCurrAmt, 0.001);
    }

    /**
     * Makes one bill line of quantity 1 whose price and subtotal are both the given amount, going
     * through parseBillList so the line is built the same way as parsed bill rows.
     */
    private static BillItem billLine(String pluNo, String subTotal) {
        Map<String, String> row = new HashMap<>();
        row.put("PluNo", pluNo);
        row.put("SaleQty", "1");
        row.put("SalePrice", subTotal);
        row.put("SubTotal", subTotal);
        return BillItem.parseBillList(Arrays.asList(row)).get(0);
    }

    @Test
    public void saasCouponsListCheckAndUncheck() {
        SaaSCouponPresenter presenter = new SaaSCouponPresenter(context, rec.as(SaaSCouponView.class));
        // The third argument 3 comes back as r[2]; r[0] is the success flag and r[3] the coupon
        // list.
        Object[] r = rec.await("getSaaSCouponListCallback", () -> presenter.getSaaSCouponList(dogNo, "M0001", "", 3));
        assertEquals(true, r[0]);
        assertEquals(3, r[2]);
        List<SaaSCouponItem> coupons = (List<SaaSCouponItem>) r[3];
        assertEquals(2, coupons.size());
        SaaSCouponItem coupon = coupons.get(0);
        assertEquals("CP10001", coupon.CpBarcode);

        // An 80 bill with no discounts, checked against an amount of 80, leaves coupon CP10001
        // with a used amount of 80 when listed again by its barcode.
        BillPaymentInfo bill = new BillPaymentInfo();
        bill.SubAmt = "80";
        bill.DiscAmt = "0";
        bill.MbDiscAmt = "0";
        bill.ShouldAmt = "80";
        r = rec.await("checkSaaSCouponCallback", () -> presenter.checkSaaSCoupon(db, dogNo, coupon, "T1", "BILL03", bill, 80,
                Arrays.asList(billLine("1001", "80"))));
        assertEquals(true, r[0]);
        r = rec.await("getSaaSCouponListCallback", () -> presenter.getSaaSCouponList(dogNo, "CP10001", "", 0));
        assertEquals(80.0, ((List<SaaSCouponItem>) r[3]).get(0).CpUsedAmt, 0.001);

        // PayWayPresenter takes it back from the payment kept on the device
        OrderPayFlow flow = PayFlowManager.getDefaultManager().getPayFlowList(true, db, dogNo, Payway.SaasCoupon).getData().get(0);
        OrderPayFlowContent used = flow.parsePayContent();
        assertEquals("80.00", flow.PayAmt);
        r = rec.await("uncheckSaaSCouponCallback", () -> presenter.uncheckSaaSCoupon(db, flow.DogNo, flow.UniqueFlowNo,
                used.CouponNo, used.SaaSCouponLocalFlowNo, used.SaaSCouponFlowNo, flow.PayAmt));
        assertEquals(true, r[0]);
        // After the uncheck no SaasCoupon flow remains and CP10001's used amount is 0 again.
        assertTrue(PayFlowManager.getDefaultManager().getPayFlowList(true, db, dogNo, Payway.SaasCoupon).getData().isEmpty());
        r = rec.await("getSaaSCouponListCallback", () -> presenter.getSaaSCouponList(dogNo, "CP10001", "", 0));
        assertEquals(0.0, ((List<SaaSCouponItem>) r[3]).get(0).CpUsedAmt, 0.001);

        // a spent coupon is refused by number
        r = rec.await("getSaaSCouponListCallback", () -> presenter.getSaaSCouponList(dogNo, "CP10004", "", 0));
        assertEquals(false, r[0]);
        assertEquals("券已使用", r[1]);
    }

    @Test
    public void douyinCouponPrepareConsumeCancel_andAUsedCouponIsRefused() {
        DouyinCouponHandler handler = new DouyinCouponHandler(context, rec.as(DouyinCouponCallback.class));
        // For getDyCouponInfoCallback, r[0] holds the prepare response and r[4] the success flag;
        // this code prepares two certificates.
        Object[] r = rec.await("getDyCouponInfoCallback", () -> handler.getDyCouponInfo(dogNo, "102938475601", ""));
        assertEquals(true, r[4]);
        DouyinPrepareResponse prepare = (DouyinPrepareResponse) r[0];
        assertEquals(2, prepare.data.certificates.size());

        // as PayWayPresenter consumes one: encrypted codes, count, verify token, store POI
        List<String> codes = Arrays.asList(prepare.data.certificates.get(0).encrypted_code);
        // Only the first certificate's encrypted code is consumed, with count "1", the prepare's
        // verify token and the store POI from the client setting.
        r = rec.await("consumeDyCouponCallback", () -> handler.consumeDyCoupon(db, dogNo, prepare, codes, null, "1",
                prepare.data.verify_token, "DYPOI900001", false, 0));
        // consumeDyCouponCallback reports success in r[6] and the consumed items in r[4]; the item
        // shows a market price of 88 against 68 paid.
        assertEquals(true, r[6]);
        DouyinCouponItem item = ((List<DouyinCouponItem>) r[4]).get(0);
        assertEquals("102938475601", item.couponCode);
        assertEquals(88.0, item.marketPrice, 0.001);
        assertEquals(68.0, item.payAmount, 0.001);

        // Once consumed, the same code is refused already at lookup, with the message in r[5].
        r = rec.await("getDyCouponInfoCallback", () -> handler.getDyCouponInfo(dogNo, "102938475601", ""));
        assertEquals(false, r[4]);
        assertEquals("券已使用", r[5]);

        // The cancel uses the flow number, verify id and certificate id kept on the consumed item;
        // afterwards the lookup succeeds again.
        r = rec.await("cancelDyCouponCallback", () -> handler.cancelDyCoupon(db, dogNo, item.orderPayUniqueFlowNo,
                item.verifyId, item.certificateId, false, 0));
        assertEquals(true, r[1]);
        r = rec.await("getDyCouponInfoCallback", () -> handler.getDyCouponInfo(dogNo, "102938475601", ""));
        assertEquals(true, r[4]);
    }

    @Test
    public void meituanCouponPrepareConsumeCancel_andAUsedCouponIsRefused() {
        MeituanCouponHandler handler = new MeituanCouponHandler(context, rec.as(MeituanCouponCallback.class));
        // getMtCouponInfoCallback gives the prepare in r[0] and success in r[3]; this code allows
        // a count of 2 at a deal value of 68.
        Object[] r = rec.await("getMtCouponInfoCallback", () -> handler.getMtCouponInfo(dogNo, "MT0000000001"));
        assertEquals(true, r[3]);
        MeituanCouponPrepare prepare = (MeituanCouponPrepare) r[0];
        assertEquals(2, prepare.count);
        assertEquals(68.0, prepare.dealValue, 0.001);

        // consumeMtCouponCallback reports success in r[5] and the consumed items in r[4].
        r = rec.await("consumeMtCouponCallback", () -> handler.consumeMtCoupon(db, dogNo, prepare, "MT0000000001", "1", false, 0));
        assertEquals(true, r[5]);
        MeituanCouponItem item = ((List<MeituanCouponItem>) r[4]).get(0);
        assertEquals("MT0000000001", item.couponCode);

        // The lookup is not repeated here: consuming the same code a second time is itself
        // refused, with the message in r[6].
        r = rec.await("consumeMtCouponCallback", () -> handler.consumeMtCoupon(db, dogNo, prepare, "MT0000000001", "1", false, 0));
        assertEquals(false, r[5]);
        assertEquals("券已使用", r[6]);

        // The cancel takes the flow number and code from the consumed item and reports success in
        // r[2], after which the code looks up successfully again.
        r = rec.await("cancelMtCouponCallback", () -> handler.cancelMtCoupon(db, dogNo, item.orderPayUniqueFlowNo,
                item.couponCode, false, 0, null));
        assertEquals(true, r[2]);
        r = rec.await("getMtCouponInfoCallback", () -> handler.getMtCouponInfo(dogNo, "MT0000000001"));
        assertEquals(true, r[3]);
    }

    /**
     * Lists the rows of one storage record and returns r[4] of getCjFlowListCallback.
     */
    private List<PosPluJcFlow> flows(CjPresenter presenter, String flowNo) {
        return (List<PosPluJcFlow>) rec.await("getCjFlowListCallback", () -> presenter.getCjFlowList(dogNo, flowNo, 0))[4];
    }

    @Test
    public void storageCreateDepositWithdrawAndDelete() {
        CjPresenter presenter = new CjPresenter(context, rec.as(CjCallback.class));
        // The ware list arrives in r[2] and the record list in r[3]; the store starts with two
        // records.
        Object[] r = rec.await("getCjWareListCallback", () -> presenter.getCjWareList(dogNo));
        assertEquals("吧台酒柜", ((List<CjWareInfo>) r[2]).get(0).Name);
        r = rec.await("getCjListCallback", () -> presenter.getCjList(dogNo, "", "", ""));
        assertEquals(2, ((List<PosPluJcMaster>) r[3]).size());

        // as JiCunAddActivity: place, name, phone, id card, address, member, operator, remark
        r = rec.await("createNewMasterCjCallback", () -> presenter.createNewMasterCj(dogNo, "01", "赵六", "13700000000",
                "", "", "", "1001", "存酒"));
        assertEquals(true, r[0]);
        // The new record's flow number comes back in r[2], and a name search then finds exactly
        // that record.
        String flowNo = (String) r[2];
        r = rec.await("getCjListCallback", () -> presenter.getCjList(dogNo, "赵六", "", ""));
        assertEquals(flowNo, ((List<PosPluJcMaster>) r[3]).get(0).JcFlowNo);

        // as JiCunFlowActivity deposits 3 bottles, then takes them out
        r = rec.await("createNewCjFlowCallback", () -> presenter.createNewCjFlow(dogNo, "01", flowNo, "4003", "青岛啤酒",
                "瓶", "10", "", "3", "0", "吧台酒柜", "30", "1001", "y"));
        assertEquals(true, r[0]);
        // The deposit row records a JcQty of 3.
        PosPluJcFlow deposit = flows(presenter, flowNo).get(0);
        assertEquals(3.0, deposit.JcQty, 0.001);
        // The withdrawal names the deposit row by its ItemSeq, passed as a string.
        r = rec.await("cjQuchuCallback", () -> presenter.cjQuchu(dogNo, "01", flowNo, "4003", "" + deposit.ItemSeq,
                "3", "", "1001", "y", "吧台酒柜", "青岛啤酒"));
        assertEquals(true, r[0]);
        // After taking out all 3, the first row reports a taken quantity of 3 and the record holds
        // two rows.
        List<PosPluJcFlow> rows = flows(presenter, flowNo);
        assertEquals(3.0, rows.get(0).JcTkQty, 0.001);
        assertEquals(2, rows.size());

        // Deleting by flow number removes the whole record, so the name search comes back empty.
        r = rec.await("deleteCjInfoCallback", () -> presenter.deleteCjInfo(dogNo, flowNo));
        assertEquals(true, r[0]);
        r = rec.await("getCjListCallback", () -> presenter.getCjList(dogNo, "赵六", "", ""));
        assertTrue(((List<PosPluJcMaster>) r[3]).isEmpty());
    }

    @Test
    public void storageWithdrawalBeyondTheStoredQuantityIsRefused() {
        CjPresenter presenter = new CjPresenter(context, rec.as(CjCallback.class));
        // JC0001 holds 6 bottles of which 2 were taken
        Object[] r = rec.await("cjQuchuCallback", () -> presenter.cjQuchu(dogNo, "01", "JC0001", "4003", "1",
                "5", "", "1001", "y", "吧台酒柜", "青岛啤酒"));
        // Of 6 stored, 2 were already taken, leaving 4; asking for 5 is refused with a message
        // quoting 4.00.
        assertEquals(false, r[0]);
        assertEquals("取出数量超过剩余数量(剩余4.00)", r[1]);

        // the client's own check: nothing below 0.0001 is sent
        int seen = rec.count("cjQuchuCallback");
        presenter.cjQuchu(dogNo, "01", "JC0001", "4003", "1", "0", "", "1001", "y", "吧台酒柜", "青岛啤酒");
        // The count is checked right after the call without waiting, so the refusal of a 0
        // quantity has to arrive synchronously, before any request is sent.
        assertEquals(seen + 1, rec.count("cjQuchuCallback"));
        // The refusal text is the jc_qu_err_no_more_hint string resource.
        assertEquals(context.getString(R.string.jc_qu_err_no_more_hint), rec.calls.get("cjQuchuCallback").get(seen)[1]);
        // Neither refusal changed the record: the taken quantity is still 2.
        assertEquals(2.0, flows(presenter, "JC0001").get(0).JcTkQty, 0.001);
    }
}
