/*
 * Calls the online pay services the way the pay screens do and checks the test server's replies.
 * Reply stores the last callback in an AtomicReference. A test waits for it, reads the tag to
 * learn the trade number, then awaits the response, which also clears it for reuse.
 * PayCalls.of(server.getCloud()).markPaid plays the customer paying on the server side. The
 * payment-code tests advance the main looper a second at a time inside waitFor so the presenter's
 * delayed polls run. All calls take DogNo from the shared AppConfig, and one test repoints
 * CloudServerUrl and resets it in a finally block.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvebex.core.domain.handler.PayBaseHandler;
import com.telvebex.core.enums.OnlinePaywayChannel;
import com.telvebex.fwyzl.config.AppConfig;
import com.tencent.wcdb.core.Database;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.coupon.BarcodePayPresenter;
import e1.TradeNoGenerator;
import onlinepay.PayServiceFactory;
import order.PayFlowManager;
import paycontract.PayCallback;
import paymodel.PayQueryResponse;
import payservice.PayService;
import standin.PayCalls;

/** Online pay as the desk's pay screens call it: QR code, payment code, closing a trade. */
public class OnlinePayTest extends AppTestBase {

    /** The last reply a pay call handed its handler: tag (trade number), message, response. */
    private static class Reply extends PayBaseHandler<PayQueryResponse> {
        /**
         * Written by whichever callback runs last; await takes and clears it, so one Reply can
         * serve several calls in turn.
         */
        final AtomicReference<Object[]> got = new AtomicReference<>();

        @Override
        public void onSuccess(String tag, String msg, PayQueryResponse response) {
            // On success the slot holds tag, message and response.
            got.set(new Object[]{tag, msg, response});
        }

        @Override
        public void onFailure(String tag, String msg) {
            // A null response marks a failure, which await turns into an assertion error carrying
            // the message.
            got.set(new Object[]{tag, msg, null});
        }

        @Override
        public void onFailure(String tag, String msg, Exception e) {
            // The exception is dropped; only tag and message reach the test.
            onFailure(tag, msg);
        }

        /**
         * Blocks until a reply arrives, clears it, and fails with the server's message when there
         * is no response, so a failed pay call reads as its reason.
         */
        PayQueryResponse await() {
            waitFor(() -> got.get() != null);
            Object[] r = got.getAndSet(null);
            assertNotNull((String) r[1], r[2]);
            return (PayQueryResponse) r[2];
        }
    }

    private String dogNo() {
        return FWYZLApplication.getAppConfig().DogNo;
    }

    /**
     * Each query gets its own fresh number from genTradeNo and blocks until the server answers.
     */
    private PayQueryResponse query(PayService service, String tradeNo, String orderNo) {
        Reply reply = new Reply();
        service.startQuery2(this, tradeNo, false, dogNo(), orderNo, "", TradeNoGenerator.genTradeNo(), reply);
        return reply.await();
    }

    @Test
    public void qrCodeTradeIsPaidOnceTheCustomerPays() {
        PayService wx = PayServiceFactory.getPayServiceByPayNo("WX");
        String orderNo = TradeNoGenerator.genTradeNo();
        Reply reply = new Reply();
        wx.startWxQrcode(this, FWYZLApplication.getAppConfig(), dogNo(), "点菜宝支付", "12.5", "支付", "",
                TradeNoGenerator.genTradeNo(), "0", "", orderNo, reply);
        // The tag must be read before await, because await clears the stored reply; the tag is the
        // trade number used for later queries.
        waitFor(() -> reply.got.get() != null);
        String tradeNo = (String) reply.got.get()[0];
        PayQueryResponse created = reply.await();
        assertTrue(created.getResultMsg(), created.isSuccess());
        // The QR picture is served from the test server's /qr/ path.
        assertTrue(created.getResultVal().getPicUrl().startsWith(server.getUrl() + "/qr/"));

        PayQueryResponse unpaid = query(wx, tradeNo, orderNo);
        assertTrue(unpaid.isSuccess());
        // Before markPaid the query itself succeeds but reports the trade as unpaid.
        assertFalse(unpaid.getResultVal().isPaySuccess());

        PayCalls.of(server.getCloud()).markPaid(orderNo);
        PayQueryResponse paid = query(wx, tradeNo, orderNo);
        assertTrue(paid.getResultVal().isPaySuccess());
        // The amount sent as 12.5 comes back formatted as 12.50.
        assertEquals("12.50", paid.getResultVal().getTotalFee());
    }

    @Test
    public void paymentCodeIsPaidAfterTheCustomerConfirmsAndABadCodeIsRefused() {
        List<String> finished = new ArrayList<>();
        List<Integer> retries = new ArrayList<>();
        // Each finished payment is recorded as "success totalFee msg", and each poll records its
        // retry count.
        PayCallback callback = new PayCallback() {
            @Override
            public void payQuerying(int retryCount) {
                retries.add(retryCount);
            }

            @Override
            public void payTransFinished(String msg, boolean success, String orderNo, String totalFee, String payTitle) {
                finished.add(success + " " + totalFee + " " + msg);
            }
        };
        PayService service = PayServiceFactory.GetPayServiceByOnlinePaywayChannel(OnlinePaywayChannel.Saobei, true);
        // as PayManualActivity.startBarcodePay calls it: the customer must confirm on the phone
        new BarcodePayPresenter(FWYZLApplication.getInstance(), callback).startBarcode(service, this, true,
                "139912345678901234", false, dogNo(), "点菜宝支付", "30", "支付", "",
                TradeNoGenerator.genTradeNo(), TradeNoGenerator.genTradeNo(), "0", "1");
        // Each wait step advances the main looper by one second, so polls scheduled for later get
        // a chance to run before the check.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the 3-second polls
            return !finished.isEmpty();
        });
        // The code needing the customer's confirmation ends paid with 30 shown as 30.00, and at
        // least one poll happened on the way.
        assertEquals("true 30.00 支付成功", finished.get(0));
        assertFalse(retries.isEmpty());

        // This second code is refused outright: the result is false with a null total and the
        // invalid-code message.
        new BarcodePayPresenter(FWYZLApplication.getInstance(), callback).startBarcode(service, this, true,
                "555512345678901234", false, dogNo(), "点菜宝支付", "30", "支付", "",
                TradeNoGenerator.genTradeNo(), TradeNoGenerator.genTradeNo(), "0", "1");
        waitFor(() -> finished.size() == 2);
        assertTrue(finished.get(1), finished.get(1).startsWith("false null 付款码无效"));
    }

    @Test
    public void aPaymentCodeScannedAfterAnUnansweredOneIsStillPolled() throws IOException {
        List<String> finished = new ArrayList<>();
        PayCallback callback = new PayCallback() {
            @Override
            public void payQuerying(int retryCount) {
            }

            @Override
            public void payTransFinished(String msg, boolean success, String orderNo, String totalFee, String payTitle) {
                finished.add(success + " " + totalFee + " " + msg);
            }
        };
        PayService service = PayServiceFactory.GetPayServiceByOnlinePaywayChannel(OnlinePaywayChannel.Saobei, true);
        // one presenter for all the codes scanned on the pay screen, as PayManualActivity keeps it
        BarcodePayPresenter pay = new BarcodePayPresenter(FWYZLApplication.getInstance(), callback);
        AppConfig config = FWYZLApplication.getAppConfig();
        try {
            pay.startBarcode(service, this, true, "139912345678901234", false, dogNo(), "点菜宝支付", "30", "支付", "",
                    TradeNoGenerator.genTradeNo(), TradeNoGenerator.genTradeNo(), "0", "1");
            // the network drops while the customer confirms: every query goes unanswered
            try (ServerSocket closed = new ServerSocket(0)) {
                config.CloudServerUrl = "http://127.0.0.1:" + closed.getLocalPort();
            }
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return !finished.isEmpty();
            });
            // The unanswered polls end the first payment as a failure.
            assertTrue(finished.get(0), finished.get(0).startsWith("false"));

            // The server URL is reset to the value the finally block restores, before the next
            // code is scanned on the same presenter.
            config.CloudServerUrl = "";
            pay.startBarcode(service, this, true, "289912345678901234", false, dogNo(), "点菜宝支付", "30", "支付", "",
                    TradeNoGenerator.genTradeNo(), TradeNoGenerator.genTradeNo(), "0", "1");
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return finished.size() == 2;
            });
            // The new code is still polled to success even though the previous trade on this
            // presenter went unanswered.
            assertEquals("true 30.00 支付成功", finished.get(1));
        } finally {
            // Runs even when an assert fails, so later tests do not inherit the dead port.
            config.CloudServerUrl = "";
        }
    }

    @Test
    public void closedTradeCannotBePaidAndItsPaymentIsCancelled() {
        Database db = FWYZLApplication.getInstance().getDatabase();
        PayFlowManager ledger = PayFlowManager.getDefaultManager();
        // The default manager is shared, so its current order is finished before a table number is
        // set on the pay context.
        ledger.orderFinished();
        ledger.getOrCreateOrderPayContext().TableNo = "A02";
        PayService ali = PayServiceFactory.getPayServiceByPayNo("ALI");
        String orderNo = TradeNoGenerator.genTradeNo();
        // Records a prepared online-pay flow of 20 under orderNo; it is the one unfinished flow
        // counted later.
        ledger.addPayFlowPrepareForOnlinePay(db, dogNo(), "20", orderNo, orderNo, false);
        Reply reply = new Reply();
        ali.startAliQrcode(this, FWYZLApplication.getAppConfig(), dogNo(), "点菜宝支付", "20", "支付", "",
                TradeNoGenerator.genTradeNo(), "0", "", orderNo, reply);
        waitFor(() -> reply.got.get() != null);
        String tradeNo = (String) reply.got.get()[0];
        reply.await();

        // The same Reply is reused, since the earlier await cleared it.
        ali.startClose(this, tradeNo, false, dogNo(), orderNo, "", TradeNoGenerator.genTradeNo(), reply);
        assertTrue(reply.await().isSuccess());
        assertTrue(query(ali, tradeNo, orderNo).getResultVal().isClosed());
        // markPaid answers with the order-closed message once the trade is closed.
        assertEquals("订单已关闭", PayCalls.of(server.getCloud()).markPaid(orderNo));

        // the desk, finding the trade closed, drops the payment it was waiting for
        assertEquals(1, ledger.loadUnfinishedOnlinePayFlows(db, dogNo()).getData().size());
        // Cancelling the flow for orderNo leaves no unfinished online-pay flows for the shop.
        assertTrue(ledger.cancelPayFlow(db, orderNo, true).isDefaultBizSuccess());
        assertTrue(ledger.loadUnfinishedOnlinePayFlows(db, dogNo()).getData().isEmpty());
    }
}
