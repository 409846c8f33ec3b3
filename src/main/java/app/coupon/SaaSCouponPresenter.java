/*
 * Checks a coupon against the current bill on the device and, if every local check passes, records
 * a prepared pay flow and asks the coupon server to accept the coupon; it also fetches coupon
 * lists and reverses an applied coupon. The local checks read the bill's existing SaasCoupon pay
 * flows from the database through three private helpers that share the same query and validity
 * filter. checkSaaSCoupon must write the prepared flow before the remote call, because the success
 * callback marks that same flow as paid through the shared cpTradeNo. Every outcome goes back to
 * the view through its callbacks, and onDestroy cancels the requests tagged with this presenter.
 */
package app.coupon;

import android.content.Context;

import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import e1.TradeNoGenerator;

import contract.SaaSCouponActions;
import contract.SaaSCouponView;

import presenter.BasePresenter;

import order.CouponApi;
import order.PayFlowManager;

import com.telvebex.core.domain.Rslt;

import model.BillItem;
import bill.BillPaymentInfo;

import http.ResponseCallback;
import http.HttpResponse;

import util.JsonUtil;
import util.NumberFormatUtil;
import util.ShopInfo;
import util.StringUtils;

public class SaaSCouponPresenter extends BasePresenter implements SaaSCouponActions {
    private final Context context;

    private final SaaSCouponView view;
    public SaaSCouponPresenter(Context context, SaaSCouponView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Adds up PayAmt over the bill's SaasCoupon flows that pass isValidForUseCoupon and returns
     * the total as a double; a failed query passes its message on as an error. Example: valid
     * flows of 10 and 5.5 plus an invalid one of 3 give 15.5.
     */
    private Rslt sumCouponPayAmount(Database db, String billNo) {
        Rslt<List<OrderPayFlow>> rslt1 = PayFlowManager.getDefaultManager().getPayFlowList(false, db, billNo, Payway.SaasCoupon);
        if (!rslt1.isDefaultBizSuccess()) {
            return new Rslt().bizErrorRslt(rslt1.getMessage());
        }
        BigDecimal sumValue = NumberFormatUtil.addNumber(0D);
        for (OrderPayFlow item : rslt1.getData()) {
            if (item.isValidForUseCoupon()) {
                sumValue = NumberFormatUtil.addNumber(sumValue, item.PayAmt);
            }
        }
        return new Rslt().bizSuccessRslt(rslt1.getMessage(), sumValue.doubleValue());
    }
    /**
     * A PLU limit takes precedence over a category limit. With neither limit the input list itself
     * is returned rather than a copy. Categories are split on commas and matched exactly with no
     * trimming, so a CpLmtCat of "01,02" keeps items whose scatno is "01" or "02".
     */
    private List filterBillItems(List<BillItem> billItems, SaaSCouponItem couponItem) {
        List<BillItem> items = new ArrayList<>();
        if (!StringUtils.isNullOrTrimEmpty(couponItem.CpLmtPlu)) {
            for (BillItem item : billItems) {
                if (couponItem.CpLmtPlu.equals(item.getPluNo())) {
                    items.add(item);
                }
            }
        } else {
            if (StringUtils.isNullOrTrimEmpty(couponItem.CpLmtCat)) {
                items = billItems;
            } else {
                List<String> cats = Arrays.asList(couponItem.CpLmtCat.split(","));
                for (BillItem item : billItems) {
                    if (cats.contains(item.getScatno())) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Returns true at the first valid coupon flow whose parsed content has the given coupon type.
     * If any valid flow's content cannot be parsed, the whole check fails with an empty message,
     * even when a later flow would have matched.
     */
    private Rslt hasCouponType(Database db, String billNo, String type) {
        Rslt<List<OrderPayFlow>> rslt1 = PayFlowManager.getDefaultManager().getPayFlowList(false, db, billNo, Payway.SaasCoupon);
        if (!rslt1.isDefaultBizSuccess()) {
            return new Rslt().bizErrorRslt(rslt1.getMessage());
        }
        for (OrderPayFlow item : rslt1.getData()) {
            if (!item.isValidForUseCoupon()) {
                continue;
            }
            OrderPayFlowContent content = item.parsePayContent();
            if (content == null) {
                return new Rslt().bizErrorRslt(StringUtils.emptyString());
            }
            if (content.SaaSCouponType != null && content.SaaSCouponType.equals(type)) {
                return new Rslt().bizSuccessRslt(StringUtils.emptyString(), true);
            }
        }
        return new Rslt().bizSuccessRslt(StringUtils.emptyString(), false);
    }

    /**
     * Works like hasCouponType, but matches the flow's SaaSCouponFoodNo against this bill item's
     * PLU.
     */
    private Rslt hasCouponForItem(Database db, String billNo, BillItem billItem) {
        Rslt<List<OrderPayFlow>> rslt1 = PayFlowManager.getDefaultManager().getPayFlowList(false, db, billNo, Payway.SaasCoupon);
        if (!rslt1.isDefaultBizSuccess()) {
            return new Rslt().bizErrorRslt(rslt1.getMessage());
        }
        for (OrderPayFlow item : rslt1.getData()) {
            if (!item.isValidForUseCoupon()) {
                continue;
            }
            OrderPayFlowContent content = item.parsePayContent();
            if (content == null) {
                return new Rslt().bizErrorRslt(StringUtils.emptyString());
            }
            if (content.SaaSCouponFoodNo != null && content.SaaSCouponFoodNo.equals(billItem.getPluNo())) {
                return new Rslt().bizSuccessRslt(StringUtils.emptyString(), true);
            }
        }
        return new Rslt().bizSuccessRslt(StringUtils.emptyString(), false);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: coupon type, takeaway
     * limit, mixing limit, the amount the coupon may cover, the local prepared pay flow, and
     * finally the remote check. Each rejection reports false to the view together with the coupon
     * barcode.
     */
    @Override
    public void checkSaaSCoupon(final Database db, final String billNo, final SaaSCouponItem item, final String mobile, final String openId, BillPaymentInfo billPaymentInfo, double couponMax, List<BillItem> billItems) {
        double couponValidAmt;
        // 判断券是否支持商家
        if (!"A".equals(item.CpType)) {
            view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_type_not_support), item.CpBarcode);
            return;
        }
        // 判断券是否支持外卖
        if (item.CpLmtTsWm == 2) {
            // 不支持外卖
            view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_type_support_wm), item.CpBarcode);
            return;
        }
        // 券能否与其他券混合使用
        if (item.CpMixFlag == 0 || item.CpMixFlag == 1) {
            Rslt hasRslt  = hasCouponType(db, billNo, item.CpType);
            if (!hasRslt.isDefaultBizSuccess()) {
                view.checkSaaSCouponCallback(false, context.getString(R.string.op_failed), item.CpBarcode);
                return;
            }
            if ((Boolean) hasRslt.getData()) {
                // 存在本类型券
                view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_type_mix_limit), item.CpBarcode);
                return;
            }
        }
        // 校验券
        List<BillItem> calcBillItems = filterBillItems(billItems, item);
        couponValidAmt = 0D;
        double calcAmt = 0D;
        for (BillItem billItem : calcBillItems) {
            // 本菜品是否已使用本类型券
            if (!"A".equals(item.CpType) && ((item.CpMixFlag == 0) || (item.CpMixFlag == 1))) {
                Rslt eatRslt = hasCouponForItem(db, billNo, billItem);
                if (!eatRslt.isDefaultBizSuccess()) {
                    view.checkSaaSCouponCallback(false, context.getString(R.string.op_failed), item.CpBarcode);
                    return;
                }
                if ((Boolean) eatRslt.getData()) {
                    // 该菜品使用了本类型券
                    continue;
                }
            }
            couponValidAmt = couponValidAmt + billItem.getSubTotalPrice();
            calcAmt = calcAmt + billItem.getSubTotalPrice();
        }
        Rslt couponRslt = sumCouponPayAmount(db, billNo);
        if (!couponRslt.isDefaultBizSuccess()) {
            view.checkSaaSCouponCallback(false, context.getString(R.string.op_failed), item.CpBarcode);
            return;
        }
        // Coupon amounts already on the bill always reduce the payable amount, but they reduce the
        // limit base only when CpLmtLoop is 1. Example: items of 30 and 20 with 15 already paid by
        // coupons give couponValidAmt 35. calcAmt is 35 with CpLmtLoop 1 or 50 otherwise, so a
        // CpLmtAmt of 40 rejects the coupon only in the first case.
        couponValidAmt = couponValidAmt - (double) couponRslt.getData();
        if (item.CpLmtLoop == 1) {
            calcAmt = calcAmt - (double) couponRslt.getData();
        }
        String couponPlu = StringUtils.emptyString();
        // 计算使用金额
        if ("A".equals(item.CpType)) {
            if (calcBillItems.isEmpty()) {
                view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_check_bill_list_empty), item.CpBarcode);
                return;
            }
            // The first matching item's PLU is kept and later stored on the paid flow by
            // updateSaaSCouponPaySuccess.
            couponPlu = calcBillItems.get(0).getPluNo();
            // 商家折扣券
            if (couponValidAmt < .0001D) {
                // 可用金额为0
                view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_check_total_zero), item.CpBarcode);
                return;
            }
            // 商家折扣券校验CpLmtAmt
            if (item.CpLmtAmt > .0D && item.CpLmtAmt > calcAmt) {
                // 有金额限制, 且超出金额限制
                view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_check_amt_limit), item.CpBarcode);
                return;
            }
            // 优惠券余额
            double value = NumberFormatUtil.minusNumbers(item.CpCardAmt, item.CpUsedAmt).doubleValue();
            if (value <= couponValidAmt) {
                // 超过优惠券余额
                couponValidAmt = value;
            }
        } else {
            // 使用优惠券支付金额
            couponValidAmt = StringUtils.parseToDouble(billPaymentInfo.getShouldAmt(), couponMax);
        }
        // The amount is then capped again by couponMax. Example: with couponMax 25, 30 becomes 25.
        if (couponValidAmt > couponMax) {
            // 超过可支付金额
            couponValidAmt = couponMax;
        }
        // Only a strictly negative amount is rejected here, for example when the used amount
        // exceeds the card amount; an amount of exactly zero gets through.
        if (couponValidAmt < .0D) {
            view.checkSaaSCouponCallback(false, context.getString(R.string.coupon_check_total_zero), item.CpBarcode);
            return;
        }
        // 订单金额
        String subAmt = billPaymentInfo.getSubAmt();
        // 优惠金额
        String discountAmt = NumberFormatUtil.minusNumbers(billPaymentInfo.getSubAmt(), billPaymentInfo.getDiscAmt(), billPaymentInfo.getMbDiscAmt()).toPlainString();
        ShopInfo shopInfo = ShopInfo.parse(billNo);
        // Formatting to two decimals under Locale.CHINA gives a period as the decimal separator,
        // so 25 becomes "25.00"; the same string goes to the prepared flow and to the server.
        final String couponAmt = String.format(Locale.CHINA, "%.2f", couponValidAmt);
        final String cpTradeNo = TradeNoGenerator.genTradeNo();
        // If the prepared flow cannot be written, no server request is made.
        Rslt addRslt = PayFlowManager.getDefaultManager().addPayFlowPrepare(db, billNo, couponAmt, cpTradeNo);
        if (!addRslt.isDefaultBizSuccess()) {
            view.checkSaaSCouponCallback(false, context.getString(R.string.op_failed), item.CpBarcode);
            return;
        }
        final String calcCouponPlu = couponPlu;
        // Every request passes this presenter as its tag, which lets onDestroy cancel it. On a
        // network failure only the view is told; the prepared flow is not touched here.
        CouponApi.checkSaaSCoupon(this, getServerUrl(context),
                billNo, shopInfo.shopId, shopInfo.shopNo, shopInfo.shopNo, item.CpBarcode, openId,
                discountAmt, subAmt, couponAmt,
                new ResponseCallback() {
                    @Override
                    public void onFailure(String resultMsg, Exception error, HttpResponse response) {
                        view.checkSaaSCouponCallback(false, resultMsg, item.CpBarcode);
                    }
                    @Override
                    public boolean onSuccess(String responseBody, HttpResponse response) {
                        // The flow is marked as paid only when the server reports business
                        // success, keyed by the coupon barcode and the trade number created above;
                        // the view gets the server's flag and message either way.
                        Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(responseBody, String.class);
                        if (rslt.isDefaultBizSuccess()) {
                            // 执行成功
                            PayFlowManager.getDefaultManager().updateSaaSCouponPaySuccess(
                                    db, item.CpBarcode, openId, mobile, calcCouponPlu, item.CpType, cpTradeNo);
                        }
                        view.checkSaaSCouponCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), item.CpBarcode);
                        return false;
                    }
                });
    }

    @Override
    public void getSaaSCouponList(String billNo, String isnm, String igid, int requestCode) {
        ShopInfo shopInfo = ShopInfo.parse(billNo);
        // The requestCode is passed back unchanged so the view can tell which request answered.
        // Unlike the other callbacks in this presenter, onSuccess here returns the business
        // success flag.
        CouponApi.getSaaSCouponListByMbNoOrCouponNo(this, getServerUrl(context), billNo, shopInfo.shopId, shopInfo.shopNo, shopInfo.shopNo, isnm, igid, new ResponseCallback() {
            @Override
            public void onFailure(String resultMsg, Exception error, HttpResponse response) {
                view.getSaaSCouponListCallback(false, resultMsg, requestCode, null);
            }
            @Override
            public boolean onSuccess(String responseBody, HttpResponse response) {
                Rslt<List<SaaSCouponItem>> rslt = JsonUtil.defaultInstance().fromJsonRsltArray(responseBody, SaaSCouponItem.class);
                view.getSaaSCouponListCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), requestCode, rslt.getData());

                return rslt.isDefaultBizSuccess();
            }
        });
    }

    @Override
    public void onDestroy() {
        // This cancels everything sent with this presenter as tag, which covers all three coupon
        // calls.
        CouponApi.cancelRequest(this);
    }

    @Override
    public void uncheckSaaSCoupon(final Database db, final String billNo, final String prefixNo, final String iGid, String isnm, String openId, String opName) {
        ShopInfo shopInfo = ShopInfo.parse(billNo);
        CouponApi.uncheckSaaSCoupon(this, getServerUrl(context), billNo, shopInfo.shopId, shopInfo.shopNo, shopInfo.shopNo, iGid, StringUtils.emptyString(), opName, new ResponseCallback() {
            @Override
            public void onFailure(String resultMsg, Exception error, HttpResponse response) {
                view.uncheckSaaSCouponCallback(false, resultMsg, iGid);
            }

            @Override
            public boolean onSuccess(String responseBody, HttpResponse response) {
                Rslt<String> rslt = JsonUtil.defaultInstance().fromJsonRsltObject(responseBody, String.class);
                if (rslt.isDefaultBizSuccess()) {
                    cancelPayFlow(db, prefixNo);
                }
                view.uncheckSaaSCouponCallback(rslt.isDefaultBizSuccess(), rslt.getMessage(), iGid);
                return false;
            }
        });
    }

    private void cancelPayFlow(Database db, String prefixNo) {
        PayFlowManager.getDefaultManager().cancelPayFlow(db, prefixNo);
    }
}
