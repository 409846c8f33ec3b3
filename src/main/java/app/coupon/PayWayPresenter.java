/*
 * Builds the list of payment methods shown at the pay desk and routes the desk's payment, coupon,
 * card and pay-flow actions to helper presenters, relaying their results to the view. Building the
 * list takes three steps: getPaywayList adds device- and mode-dependent entries and requests the
 * payment list, getPaymentListCallback appends FwyzlCash entries and requests the client setting,
 * and getClientSettingCallback adds card and online-channel entries and hands the finished list to
 * the view. Shared state lives in paywayList, the coupon prepare responses, cardInfo and
 * clientSetting, and in the order pay context held by PayFlowManager's default manager. Local
 * pay-flow records are written through AsyncTaskRunner tasks whose results return to the view.
 */
package app.coupon;

import android.content.Context;

import com.telvebex.core.domain.FwyzlPaymentInfo;
import com.telvebex.core.domain.FwyzlPosMbCard;
import com.telvebex.core.domain.FwyzlSearchCardInfo;
import com.telvebex.core.domain.MenuClientSetting;
import com.telvebex.core.domain.YccyPayResponse;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;
import com.telvebex.core.domain.coupon.SaaSCouponItem;
import com.telvebex.core.domain.handler.PayBaseHandler;
import com.telvebex.core.enums.PayChannelType;
import com.telvebex.core.enums.Payway;
import com.telvebex.fwyzl.config.AppConfig;
import com.telvebex.fwyzl.model.DouyinPrepareResponse;
import com.telvebex.fwyzl.model.DouyinVerifyResponse;
import com.telvebex.fwyzl.model.MeituanCouponConsume;
import com.telvebex.fwyzl.model.MeituanCouponPrepare;
import com.telvebex.fwyzl.model.OrderPayFlow;
import com.telvebex.fwyzl.model.OrderPayFlowContent;
import com.telvebex.fwyzl.model.PaywayItem;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import card.CardPayCallback;
import card.CardPayService;
import app.card.pay.CardPaymentPresenter;
import app.cashier.PaymentListPresenter;
import app.cashier.TablePresenter;
import clientsetting.ClientSettingCallback;
import clientsetting.ClientSettingPresenter;
import contract.PayDeskCallback;
import contract.PaymentListCallback;
import contract.PaymentListView;
import contract.TableManager;
import paymodel.PayQueryResponse;
import onlinepay.PayServiceFactory;
import e1.TradeNoGenerator;
import order.AsyncTaskRunner;
import order.BizTask;
import order.PayFlowManager;
import l2.ActivityCallback;
import l2.BillPresenter;
import l2.DouyinCouponCallback;
import l2.DouyinCouponService;
import l2.MeituanCouponCallback;
import l2.MeituanCouponService;
import presenter.PayCallback2;
import presenter.PayPresenter;
import contract.SaaSCouponActions;
import contract.SaaSCouponView;
import payservice.PayService;
import model.ApiResult;
import model.BillItem;
import bill.BillPaymentInfo;
import payment.PayInfo;
import entity.RoomInfo;
import model.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import telvebex.model.system.IAction;
import com.telvebex.core.domain.Rslt;

import util.StringUtils;

/**
 * Implements many callback interfaces so that every helper presenter created in the constructor
 * can report back here with `this` as its callback; most results are passed straight on to view.
 */
public class PayWayPresenter implements PayPresenter, ClientSettingCallback, PayDeskCallback, CardPayCallback
        , ActivityCallback, MeituanCouponCallback, DouyinCouponCallback, SaaSCouponView, PaymentListCallback {
    /**
     * Protected so subclasses can reach it; createInfoPresenter fills it with a TablePresenter,
     * and checkPayInfo uses it, with the answer arriving in checkClientPayInfoCallback.
     */
    protected TableManager payInfoPresenter;
    private ClientSettingPresenter clientSettingPresenter;
    private CardPayService cardPresenter;
    private MeituanCouponService meituanPresenter;
    private DouyinCouponService douyinPresenter;
    private BillPresenter billPresenter;
    private SaaSCouponActions saasCouponPresenter;
    private PaymentListView payFlowPresenter;

    /**
     * Receives every result this presenter produces, whether from a helper callback or from an
     * AsyncTaskRunner task.
     */
    private final PayCallback2 view;
    private final Context context;
    private final Database database;

    private final String tableNo;
    private final String orderNo;
    private final boolean saasMode;
    private final AppConfig appConfig;

    /**
     * Raw list holding only PaywayItem objects, so readers cast each element; entries are appended
     * by getPaywayList, getPaymentListCallback, addIcCardPayway and addThirdPaywayItems, and the
     * list is never cleared here.
     */
    private List paywayList;
    /**
     * Only together with clientSetting.IcCardAsMagCard does it make getClientSettingCallback
     * insert the NFC card entry.
     */
    private boolean icCardAsMag;
    /**
     * Set to null when a new card lookup starts and filled by getCardInfoSuccess;
     * getBillPaymentInfoCallback sends it to the view, so after a failed lookup the view gets
     * null.
     */
    private FwyzlPosMbCard cardInfo;

    /**
     * Last prepare response from getMtCouponInfoCallback, cleared before each new lookup;
     * consumeMtCoupon does nothing while it is null.
     */
    private MeituanCouponPrepare meituanPrepare;
    /**
     * Last prepare response from getDyCouponInfoCallback, cleared before each lookup;
     * consumeDyCoupon reads its verify token and certificates.
     */
    private DouyinPrepareResponse douyinPrepare;
    /**
     * Client setting from the last successful setting callback; consumeDyCoupon needs it for
     * DyStorePoiId and the view receives it with the payway list.
     */
    private MenuClientSetting clientSetting;

    public PayWayPresenter(Context c, PayCallback2 v, Database d, boolean mode, AppConfig appConfig
            , boolean icCardAsMag, String tableNo, String orderNo) {
        this.view = v;
        this.context = c;
        this.paywayList = new ArrayList<>();
        this.saasMode = mode;

        this.appConfig = appConfig;
        this.icCardAsMag = icCardAsMag;
        this.database = d;

        this.tableNo = tableNo;
        this.orderNo = orderNo;

        // Every helper presenter is created here before any method can use it; each create method
        // only fills a null field, so a field already set keeps its instance.
        createFlowPresenter();
        createClientSettingPresenter();
        createInfoPresenter();
        createCardPresenter();
        createRefundPresenter();
        createDouyinPresenter();
        createSaasCouponPresenter();
        createBillPresenter();
    }

    /**
     * Adds the first entries and starts the chain that finishes the list: getPaymentList answers
     * in getPaymentListCallback, which requests the client setting, and getClientSettingCallback
     * delivers the list to the view.
     */
    @Override
    public void getPaywayList() {
        // The two device branches exclude each other, so at most one bank card entry is added,
        // YinLianCard or XindaluYinLianCard, both with pay number "LKL_0".
        if (appConfig.isLakalaDevice()) {
            PaywayItem item6 = new PaywayItem();
            item6.setName(context.getString(R.string.payway_yl_card));
            item6.setRemark(context.getString(R.string.payway_yl_card_remark));
            item6.setPayway(Payway.YinLianCard);
            item6.setIconResourceId(R.drawable.pay_iccard);
            item6.setPayNo("LKL_0");
            item6.setPayChannelType(PayChannelType.Unknown);
            this.paywayList.add(item6);
        } else if (appConfig.isXindaluDevice()) {
            PaywayItem item12 = new PaywayItem();
            item12.setName(context.getString(R.string.payway_yl_card));
            item12.setRemark(context.getString(R.string.payway_yl_card_remark));
            item12.setPayway(Payway.XindaluYinLianCard);
            item12.setIconResourceId(R.drawable.pay_iccard);
            item12.setPayNo("LKL_0");
            item12.setPayChannelType(PayChannelType.Unknown);
            this.paywayList.add(item12);
        }

        // 支持拉卡拉扫码
        if (appConfig.useLakalaPayType()) {
            // Checked apart from the device branches, so a device can get both a bank card entry
            // and this scan entry, each with pay number "LKL_0".
            PaywayItem item6 = new PaywayItem();
            item6.setName(context.getString(R.string.payway_lakala_scan));
            item6.setRemark(context.getString(R.string.payway_lakala_scan_remark));
            item6.setPayway(Payway.LakalaScan);
            item6.setIconResourceId(R.drawable.pay_device);
            item6.setPayNo("LKL_0");
            item6.setPayChannelType(PayChannelType.Unknown);
            this.paywayList.add(item6);
        }

        // In SaaS mode the order is SaaS card, then the two coupon entries when allowed, then
        // SaasCoupon; outside SaaS mode only the YccyCSWxCard entry is added.
        if (saasMode) {
            PaywayItem item6 = new PaywayItem();
            item6.setName(context.getString(R.string.payway_saas_card));
            item6.setRemark(context.getString(R.string.payway_saas_card_remark));
            item6.setPayway(Payway.YccySaaSCard);
            item6.setIconResourceId(R.drawable.pay_iccard);
            item6.setPayNo("SCD");
            item6.setPayChannelType(PayChannelType.Unknown);
            this.paywayList.add(item6);

            // A single check gates both the MeituanCoupon and DouyinCoupon entries, so they appear
            // together or not at all.
            if (ApiResult.supportMtDyCoupon()) {
                PaywayItem item3 = new PaywayItem();
                item3.setName(context.getString(R.string.mt_coupon_payway));
                item3.setRemark(context.getString(R.string.mt_coupon_payway));
                item3.setPayway(Payway.MeituanCoupon);
                item3.setIconResourceId(R.drawable.logo_meituan);
                item3.setPayNo("MT");
                item3.setPayChannelType(PayChannelType.Unknown);
                this.paywayList.add(item3);

                PaywayItem item7 = new PaywayItem();
                item7.setName(context.getString(R.string.dy_coupon_payway));
                item7.setRemark(context.getString(R.string.dy_coupon_payway));
                item7.setPayway(Payway.DouyinCoupon);
                item7.setIconResourceId(R.drawable.logo_douyin);
                item7.setPayNo("DY");
                item7.setPayChannelType(PayChannelType.Unknown);
                this.paywayList.add(item7);
            }

            PaywayItem item7 = new PaywayItem();
            item7.setName(context.getString(R.string.payway_saas_coupon));
            item7.setRemark(context.getString(R.string.payway_saas_coupon_remark));
            item7.setPayway(Payway.SaasCoupon);
            item7.setIconResourceId(R.drawable.saas_coupon);
            item7.setPayNo("CP");
            item7.setPayChannelType(PayChannelType.Unknown);
            this.paywayList.add(item7);
        } else {
            // Outside SaaS mode the pay number is "MC", which matches no other entry added in this
            // method.
            PaywayItem item7 = new PaywayItem();
            item7.setName(context.getString(R.string.payway_cs_wx_card));
            item7.setRemark(context.getString(R.string.payway_cs_wx_card_remark));
            item7.setPayway(Payway.YccyCSWxCard);
            item7.setIconResourceId(R.drawable.pay_mbcard);
            item7.setPayNo("MC");
            item7.setPayChannelType(PayChannelType.Unknown);
            this.paywayList.add(item7);
        }
        // The list is still incomplete here; the remaining entries come in the callbacks, and the
        // view sees the list only in getClientSettingCallback.
        getPaymentList(saasMode, appConfig.DogNo);
    }


    /**
     * The NFC card entry goes into slot 2 when the list is long enough; otherwise it is appended.
     */
    private void addIcCardPayway() {
        // Worked example: with five entries already present the index is min(2, 5) = 2, so the
        // entry becomes the third; with one entry the index is min(2, 1) = 1, the end of the list.
        PaywayItem item5 = new PaywayItem();
        item5.setName(context.getString(R.string.payway_nfc_card));
        item5.setRemark(context.getString(R.string.payway_nfc_card_remark));
        item5.setPayway(Payway.YcIcCard);
        item5.setIconResourceId(R.drawable.pay_nfc);
        item5.setPayNo("SCD");
        item5.setPayChannelType(PayChannelType.Unknown);
        // With fewer than two items the entry is appended at the end of the list.
        paywayList.add(Math.min(2, paywayList.size()), item5);
    }

    /**
     * Adds the cash entry and the online pay entries for the channel the setting names; the
     * channel checks run in a fixed order and the first match decides, so a setting that reports
     * several channels gets entries for one only.
     */
    private void addThirdPaywayItems(MenuClientSetting setting) {
        // 添加第三方现金支付
        if (setting.IsSupportFwzlCashPay) {
            PaywayItem payway0 = new PaywayItem();
            payway0.setName(context.getString(R.string.payway_cash));
            payway0.setRemark(context.getString(R.string.payway_cash_remark));
            payway0.setPayway(Payway.Cash);
            payway0.setIconResourceId(R.drawable.pay_cash);
            payway0.setPayNo("SCA");
            payway0.setPayChannelType(PayChannelType.Unknown);
            paywayList.add(payway0);
        }

        // When the Lakala pay type is in use, no online channel entries are added, though the cash
        // entry above may already be in the list.
        if (appConfig.useLakalaPayType()) return;

        // 支持微信支付
        if (setting.isWxAliChannel()) {
            // 添加二维码支付
            PaywayItem payway = new PaywayItem();
            // This channel adds four entries, Ali QR code, Ali barcode, Wx QR code and Wx barcode,
            // all with third pay way "G" and the official channel types.
            payway.setName(context.getString(R.string.payway_ali_qrcode));
            payway.setThirdPayWay("G");
            payway.setRemark(context.getString(R.string.payway_qrcode_remark));
            payway.setPayway(Payway.AliQrcode);
            payway.setIconResourceId(R.drawable.pay_qrcode_ali);
            payway.setPayNo("ALI");
            payway.setPayChannelType(PayChannelType.OfficialAli);
            paywayList.add(payway);

            // 添加条码支付
            PaywayItem payway2 = new PaywayItem();
            payway2.setName(context.getString(R.string.payway_ali_barcode));
            payway2.setRemark(context.getString(R.string.payway_barcode_remark));
            payway2.setThirdPayWay("G");
            payway2.setPayway(Payway.AliBarcode);
            payway2.setIconResourceId(R.drawable.pay_scan_ali);
            payway2.setPayNo("ALI");
            payway2.setPayChannelType(PayChannelType.OfficialAli);
            paywayList.add(payway2);
            // 添加微信支付
            PaywayItem payway3 = new PaywayItem();
            payway3.setName(context.getString(R.string.payway_wx_qrcode));
            payway3.setRemark(context.getString(R.string.payway_qrcode_remark));
            payway3.setThirdPayWay("G");
            payway3.setPayway(Payway.WxQrcode);
            payway3.setIconResourceId(R.drawable.pay_qrcode_wx);
            payway3.setPayNo("WX");
            payway3.setPayChannelType(PayChannelType.OfficialWx);
            paywayList.add(payway3);
            // 添加条码支付
            PaywayItem payway4 = new PaywayItem();
            payway4.setName(context.getString(R.string.payway_wx_barcode));
            payway4.setRemark(context.getString(R.string.payway_barcode_remark));
            payway4.setThirdPayWay("G");
            payway4.setPayway(Payway.WxBarcode);
            payway4.setIconResourceId(R.drawable.pay_scan_wx);
            payway4.setPayNo("WX");
            payway4.setPayChannelType(PayChannelType.OfficialWx);
            paywayList.add(payway4);
        } else if (setting.isDlbChannel()) {
            // 添加第三方二维码支付
            PaywayItem payway = new PaywayItem();
            // This channel adds one mixed QR code entry and one mixed barcode entry, both with
            // third pay way "T", pay number "DLB" and channel type ThirdMix.
            payway.setName(context.getString(R.string.payway_third_qrcode));
            payway.setThirdPayWay("T");
            payway.setRemark(context.getString(R.string.payway_qrcode_remark));
            payway.setPayway(Payway.DlbQrcode);
            payway.setIconResourceId(R.drawable.pay_qrcode_ali_wx);
            payway.setPayNo("DLB");
            payway.setPayChannelType(PayChannelType.ThirdMix);
            paywayList.add(payway);

            // 添加第三方条码支付
            PaywayItem payway2 = new PaywayItem();
            payway2.setName(context.getString(R.string.payway_third_barcode));
            payway2.setThirdPayWay("T");
            payway2.setRemark(context.getString(R.string.payway_barcode_remark));
            payway2.setPayway(Payway.DlbBarcode);
            payway2.setIconResourceId(R.drawable.pay_scan_wx_ali);
            payway2.setPayNo("DLB");
            payway2.setPayChannelType(PayChannelType.ThirdMix);
            paywayList.add(payway2);
        } else if (setting.isSaobeiChannel()
                || setting.isLeshuaChannel()
                || setting.isSxfChannel()
                || setting.isLakalaChannel()
                || setting.isYseChannel()
                || setting.isYufengChannel()) {
            // All six channels share this block; each starts as Unknown or empty, and the matching
            // branch below fills in its payways, third pay way letter and pay number.
            Payway qrcodeWx = Payway.Unknown;
            Payway qrcodeAli = Payway.Unknown;
            Payway barcode = Payway.Unknown;
            String thirdWay = StringUtils.emptyString();
            String payNo = StringUtils.emptyString();
            if (setting.isSaobeiChannel()) {
                qrcodeWx = Payway.LCSBWxQrcode;
                qrcodeAli = Payway.LCSBAliQrcode;
                barcode = Payway.LCSBBarcode;
                thirdWay = "L";
                payNo = "LcSb";
            } else if (setting.isLeshuaChannel()) {
                qrcodeWx = Payway.LeshuaWxQrcode;
                qrcodeAli = Payway.LeshuaAliQrcode;
                barcode = Payway.LeshuaBarcode;
                thirdWay = "S";
                payNo = "LS";
            } else if (setting.isSxfChannel()) {
                qrcodeWx = Payway.SxfWxQrcode;
                qrcodeAli = Payway.SxfAliQrcode;
                barcode = Payway.SxfBarcode;
                thirdWay = "X";
                payNo = "SXF";
            } else if (setting.isLakalaChannel()) {
                qrcodeWx = Payway.LakalaWxQrcode;
                qrcodeAli = Payway.LakalaAliQrcode;
                barcode = Payway.LakalaBarcode;
                thirdWay = "K";
                payNo = "LAKALA";
            } else if (setting.isYseChannel()) {
                qrcodeWx = Payway.YseWxQrcode;
                qrcodeAli = Payway.YseAliQrcode;
                barcode = Payway.YseBarcode;
                thirdWay = "Y";
                payNo = "YSE";
            } else if (setting.isYufengChannel()) {
                // Only this channel leaves qrcodeAli as Unknown, so the Ali QR code entry below is
                // skipped for it.
                qrcodeWx = Payway.YufengWxQrcode;
                barcode = Payway.YufengBarcode;
                thirdWay = "F";
                payNo = "YUFENG";
            }

            // Worked example: for isYufengChannel, qrcodeWx is YufengWxQrcode and qrcodeAli stays
            // Unknown, so two entries are added, the Wx QR code and the barcode; the other five
            // channels get three.
            if (qrcodeWx != Payway.Unknown) {
                PaywayItem payway3 = new PaywayItem();
                payway3.setName(context.getString(R.string.payway_third_wx_qrcode));
                payway3.setThirdPayWay(thirdWay);
                payway3.setRemark(context.getString(R.string.payway_qrcode_remark));
                payway3.setPayway(qrcodeWx);
                payway3.setIconResourceId(R.drawable.pay_qrcode_wx);
                payway3.setPayNo(payNo);
                payway3.setPayChannelType(PayChannelType.ThirdWx);
                paywayList.add(payway3);
            }

            if (qrcodeAli != Payway.Unknown) {
                PaywayItem payway = new PaywayItem();
                payway.setName(context.getString(R.string.payway_third_ali_qrcode));
                payway.setThirdPayWay(thirdWay);
                payway.setRemark(context.getString(R.string.payway_qrcode_remark));
                payway.setPayway(qrcodeAli);
                payway.setIconResourceId(R.drawable.pay_qrcode_ali);
                payway.setPayNo(payNo);
                payway.setPayChannelType(PayChannelType.ThirdAli);
                paywayList.add(payway);
            }

            // The barcode entry is added for every channel in this block with no Unknown check;
            // each matching branch sets a barcode payway.
            PaywayItem payway2 = new PaywayItem();
            payway2.setName(context.getString(R.string.payway_third_barcode));
            payway2.setThirdPayWay(thirdWay);
            payway2.setRemark(context.getString(R.string.payway_barcode_remark));
            payway2.setPayway(barcode);
            payway2.setIconResourceId(R.drawable.pay_scan_wx_ali);
            payway2.setPayNo(payNo);
            payway2.setPayChannelType(PayChannelType.ThirdMix);
            paywayList.add(payway2);
        } else {
            // Pangding adds only a QR code entry, CSRCBank adds a QR code and a barcode entry, and
            // a setting that matches no channel adds nothing here.
            if (setting.isPangdingChannel()) {
                // 添加第三方二维码支付
                PaywayItem payway = new PaywayItem();
                payway.setName(context.getString(R.string.payway_third_qrcode));
                payway.setThirdPayWay("P");
                payway.setRemark(context.getString(R.string.payway_qrcode_remark));
                payway.setPayway(Payway.PdQrcode);
                payway.setIconResourceId(R.drawable.pay_qrcode_ali_wx);
                payway.setPayNo("PD");
                payway.setPayChannelType(PayChannelType.ThirdMix);
                paywayList.add(payway);
            } else if (setting.isCSRCBankChannel()) {
                // 添加第三方二维码支付
                PaywayItem payway = new PaywayItem();
                payway.setName(context.getString(R.string.payway_third_qrcode));
                payway.setThirdPayWay("C");
                payway.setRemark(context.getString(R.string.payway_qrcode_remark));
                payway.setPayway(Payway.CSRCBankQrcode);
                payway.setIconResourceId(R.drawable.pay_qrcode_ali_wx);
                payway.setPayNo("CSRC");
                payway.setPayChannelType(PayChannelType.ThirdMix);
                paywayList.add(payway);

                // 添加第三方条码支付
                PaywayItem payway2 = new PaywayItem();
                payway2.setName(context.getString(R.string.payway_third_barcode));
                payway2.setThirdPayWay("C");
                payway2.setRemark(context.getString(R.string.payway_barcode_remark));
                payway2.setPayway(Payway.CSRCBankBarcode);
                payway2.setIconResourceId(R.drawable.pay_scan_wx_ali);
                payway2.setPayNo("CSRC");
                payway2.setPayChannelType(PayChannelType.ThirdMix);
                paywayList.add(payway2);
            }
        }
    }

    /**
     * Records a FwyzlCash payment as a local pay flow: inside the task a fresh trade number is
     * generated, a prepared pay flow is added under it, and that same trade number then marks the
     * flow as paid.
     */
    @Override
    public void payByFwyzlCash(String payway, String bankNo, String uniquePayFlowNo) {
        AsyncTaskRunner.getInstance().addTask(new BizTask<Rslt<String>>() {
            @Override
            public Rslt<String> executeTask() {
                String tradeNo = TradeNoGenerator.genTradeNo();
                // When uniquePayFlowNo is null or blank the pay number is bankNo; otherwise it is
                // the payway argument.
                String payNo = StringUtils.isNullOrTrimEmpty(uniquePayFlowNo) ? bankNo : payway;
                Rslt<String> rslt = PayFlowManager.getDefaultManager().addPayFlowPrepare(database, appConfig.DogNo, payNo, tradeNo);

                // If adding the prepared flow fails, the success update never runs, and the
                // prepare error message goes to the view.
                if (!rslt.isDefaultBizSuccess()) {
                    return new Rslt<String>().bizErrorRslt(rslt.getMessage());
                }

                return PayFlowManager.getDefaultManager().updateFwyzlCashPaySuccess(database, tradeNo);
            }
        }, new IAction.With2<Boolean, Rslt<String>>() {
            @Override
            public void doAction(Boolean b, Rslt<String> stringRslt) {
                // Success needs both the runner's Boolean and the result's business success; the
                // message goes to the view either way.
                view.payByFwyzlCashCallback(b && stringRslt.isDefaultBizSuccess(), stringRslt.getMessage());
            }
        });
    }

    /**
     * Same two steps as payByFwyzlCash, except that the success update also receives
     * uniquePayFlowNo and the result goes to payByCashCallback.
     */
    @Override
    public void payByCash(String payway, String bankNo, String uniquePayFlowNo) {
        AsyncTaskRunner.getInstance().addTask(new BizTask<Rslt<String>>() {
            @Override
            public Rslt<String> executeTask() {
                String tradeNo = TradeNoGenerator.genTradeNo();
                String payNo = StringUtils.isNullOrTrimEmpty(uniquePayFlowNo) ? bankNo : payway;
                Rslt<String> rslt = PayFlowManager.getDefaultManager().addPayFlowPrepare(database, appConfig.DogNo, payNo, tradeNo);

                if (!rslt.isDefaultBizSuccess()) {
                    return new Rslt<String>().bizErrorRslt(rslt.getMessage());
                }

                return PayFlowManager.getDefaultManager().updateCashPaySuccess(database, uniquePayFlowNo, tradeNo);
            }
        }, new IAction.With2<Boolean, Rslt<String>>() {
            @Override
            public void doAction(Boolean b, Rslt<String> stringRslt) {
                view.payByCashCallback(b && stringRslt.isDefaultBizSuccess(), stringRslt.getMessage());
            }
        });
    }

    /**
     * Callbacks with empty bodies ignore the event; in the table and bill group below only
     * checkClientPayInfoCallback passes anything on to the view.
     */
    @Override
    public void payByCardEndCallback(boolean success, String message, FwyzlPosMbCard cardInfo) {
    }

    @Override
    public void payByCardCallback(boolean success, String message, FwyzlPosMbCard cardInfo
            , String payType, YccyPayResponse response, int requestState, String uniquePayFlowNo) {
    }

    @Override
    public void getTableInfoCallback(boolean success, String message, ApiResult response, List<TableInfo> tables) {

    }

    @Override
    public void getTableSaleListCallback(boolean success, String message, ApiResult response
            , List<BillItem> sales) {

    }

    @Override
    public void mergeTableCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void editTableCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void changeTableCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void openTableCallback(boolean success, String message, String tableNo, ApiResult response) {

    }

    @Override
    public void returnTableFoodCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void cancelTableCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void hurryTableCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void hurryTableFoodCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void hurryTableFoodCatCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void wakeTableFoodCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void wakeTableFoodCatCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void confirmTableFoodQtyCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void wakeTableCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void getAllRoomsAndTablesCallback(boolean success, String message, ApiResult response
            , List<RoomInfo> rooms, List<TableInfo> tables) {

    }

    /**
     * Carries the answer to checkPayInfo; the object and response arguments are dropped and only
     * the flag and message reach the view.
     */
    @Override
    public void checkClientPayInfoCallback(boolean success, String message, Object obj, ApiResult response) {
        view.checkPayInfoCallback(success, message);
    }

    @Override
    public void sendPayInfoXmlToClientCallback(boolean success, String message, Object obj, ApiResult response, PayInfo payInfo) {
    }

    @Override
    public void getTableBillListPrintContentCallback(boolean success, String message
            , ApiResult response, String billContent) {

    }

    @Override
    public void giveDiscountOnTableBillCallback(boolean success, String message, ApiResult response) {

    }

    @Override
    public void finishBillStepPayCallback(boolean transportError, boolean stepPayFinished, String msg) {

    }

    /**
     * 查询账单支付信息，cardNo 为 null 时不带卡号查询
     */
    private void requestBillPaymentInfo(String cardNo) {
        // Both calls send saasMode, tableNo, orderNo and the context TableNo; in KuaiCan mode the
        // context UniquePayFlowNo follows, otherwise an empty string, and the second call adds the
        // card number.
        if (cardNo == null) {
            billPresenter.getBillPaymentInfo(saasMode, tableNo, orderNo
                    , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo
                    , appConfig.isKuaiCanMode() ? PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UniquePayFlowNo : StringUtils.emptyString());
        } else {
            billPresenter.getBillPaymentInfo(saasMode, tableNo, orderNo
                    , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo
                    , appConfig.isKuaiCanMode() ? PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UniquePayFlowNo : StringUtils.emptyString()
                    , cardNo);
        }
    }

    /**
     * Last step of the list building: on success it stores the setting, adds the card and channel
     * entries, moves the FwyzlCash entries to the end and then sends the list to the view.
     */
    @Override
    public void getClientSettingCallback(boolean success, String message, boolean isCallbackFromClient
            , int keyCode, MenuClientSetting clientSetting, HashMap<String, Object> exterParam) {
        boolean addIc = false;
        if (success) {
            this.clientSetting = clientSetting;
            if (clientSetting != null) {
                // The NFC card entry needs the constructor flag and the setting's IcCardAsMagCard;
                // addIc tells the view whether that entry was inserted this time.
                if (icCardAsMag && clientSetting.IcCardAsMagCard) {
                    addIc = true;
                    addIcCardPayway();
                }

                addThirdPaywayItems(clientSetting);
            }

            // 将第三方现金排到列表最后
            List list = new ArrayList();
            // remove(i--) steps the index back so the element that slides into the gap is checked
            // too; example: [A, F1, B, F2] leaves [A, B] with [F1, F2] collected, and the final
            // list is [A, B, F1, F2].
            for (int i = 0; i < paywayList.size(); i++) {
                if (((PaywayItem) paywayList.get(i)).getPayway() == Payway.FwyzlCash) {
                    list.add((PaywayItem) paywayList.get(i));
                    paywayList.remove(i--);
                }
            }
            paywayList.addAll(list);
        }
        // Called on failure as well; then addIc is false, the list is passed unchanged and the
        // view gets the clientSetting stored by an earlier success, which may be null.
        view.getPaywayListCallback(paywayList, addIc, this.clientSetting);
    }

    @Override
    public void searchCard(String keyword) {
        // The result arrives in searchCardInfoCallback and goes to view.searchCardCallback.
        cardPresenter.searchCardInfo(appConfig.DogNo, saasMode, keyword);
    }

    @Override
    public void searchCardInfoCallback(boolean success, String message, List<FwyzlSearchCardInfo> cards) {
        view.searchCardCallback(success, message, cards);
    }

    /**
     * Returns the NFC card entry added by addIcCardPayway, or null when the list has none.
     */
    @Override
    public PaywayItem getNfcPaywayItem() {
        // Linear scan returning the first YcIcCard entry; only addIcCardPayway adds that payway in
        // this class.
        for (Object item : paywayList) {
            if (((PaywayItem) item).getPayway() == Payway.YcIcCard) {
                return (PaywayItem) item;
            }
        }
        return null;
    }

    @Override
    public void getDyCouponInfoCallback(DouyinPrepareResponse prepare, String message, String verifyToken
            , String ttAccessToken, boolean needSign, String signWebUrl) {
        // Stored so that consumeDyCoupon can check the verify token and read the certificates; a
        // null prepare is stored too, which blocks consuming.
        douyinPrepare = prepare;
        view.getDyCouponInfoCallback(prepare, message, verifyToken, ttAccessToken, needSign, signWebUrl);
    }

    @Override
    public void consumeDyCouponCallback(DouyinVerifyResponse verify, String message, List<String> codes
            , String amount, List<DouyinCouponItem> coupons, String buyerOpenId, boolean needSign
            , String verifyToken, boolean show, int keyCode) {
        view.consumeDyCouponCallback(verify, message, codes, amount, coupons, buyerOpenId, needSign,
                verifyToken, show, keyCode);
    }

    @Override
    public void getMtCouponInfoCallback(MeituanCouponPrepare prepare, String message, String voucherRuleId
            , boolean needSign, String signWebUrl) {
        // Stored for consumeMtCoupon; a null prepare makes the next consume call return at once.
        meituanPrepare = prepare;
        view.getMtCouponInfoCallback(prepare, message, voucherRuleId, needSign, signWebUrl);
    }

    @Override
    public void consumeMtCouponCallback(MeituanCouponConsume consume, String message, String voucherRuleId
            , String amount, List<MeituanCouponItem> coupons, boolean needSign, String signWebUrl
            , boolean show, int keyCode) {
        // The show flag is not passed to the view here; keyCode is.
        view.consumeMtCouponCallback(consume, message, voucherRuleId, amount, coupons, needSign, signWebUrl, keyCode);
    }

    @Override
    public void batchCancelDyCouponCallback(String verifyId, boolean success, String message
            , boolean manual, int position, Object arg) {
        // 不支持
    }

    @Override
    public void cancelDyCouponCallback(String verifyId, boolean success, String message
            , boolean manual, int position) {
        // The manual flag is dropped; the position is passed on, and it is -1 when the cancel came
        // from cancelOrderPayflow.
        view.cancelDyCouponCallback(verifyId, success, message, position);
    }

    @Override
    public void cancelMtCouponCallback(String batchNo, String couponCode, boolean success
            , String message, boolean manual, int position, Object tag) {
        view.cancelMtCouponCallback(batchNo, couponCode, success, message, manual, position, tag);
    }

    @Override
    public void getBillListCallback(boolean isCoupon, boolean transportError, boolean hasBill, String msg
            , String account, String password, String tableNo, String uniqueFlowNo
            , List<BillItem> billList, String totalQty, String totalAmountText, String pangDingFoods
            , double totalAmount) {

    }

    @Override
    public void doCardSAndSubmitOrderPackSuccess(FwyzlPosMbCard cardInfo, int position) {
        // 不支持
    }

    @Override
    public void doCardSAndSubmitOrderPackFailed(String message, String cardNo, int position) {
        // 不支持
    }

    @Override
    public void getSaaSCouponList(String ckPlan, String cardNo, int position) {
        // Note the argument order: the helper takes the card number before ckPlan, the reverse of
        // this method's parameters.
        saasCouponPresenter.getSaaSCouponList(appConfig.DogNo, cardNo, ckPlan, position);
    }

    @Override
    public void getSaaSCouponListCallback(boolean success, String message, int position
            , List<SaaSCouponItem> list) {
        view.getSaaSCouponListCallback(success, message, position, list);
    }

    @Override
    public void checkSaaSCoupon(SaaSCouponItem coupon) {
        // tmp comes from StringUtils.substringFromEnd applied to the used payment info's POS flow
        // number, with DogNo followed by the context TableNo as the second argument and the POS
        // flow number again as the third.
        String tmp = StringUtils.substringFromEnd(PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getPosFlowNo()
                , String.format("%s%s", appConfig.DogNo, PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo)
                , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getPosFlowNo());
        // Each check gets a fresh trade number plus the used payment info, the not-yet-paid amount
        // and the bill list from the default PayFlowManager; the result returns through
        // checkSaaSCouponCallback.
        saasCouponPresenter.checkSaaSCoupon(database, appConfig.DogNo, coupon
                , TradeNoGenerator.genTradeNo(), tmp
                , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo()
                , PayFlowManager.getDefaultManager().getNotPaidAmount(), PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().BillList);
    }

    @Override
    public void checkSaaSCouponCallback(boolean success, String message, String tradeNo) {
        view.checkSaaSCouponCallback(success, message, tradeNo);
    }

    @Override
    public void uncheckSaaSCouponCallback(boolean success, String message, String uniqueFlowNo) {
        view.uncheckSaaSCouponCallback(success, message, uniqueFlowNo);
    }

    /**
     * Each destroy helper null-checks its field before calling onDestroy, so it is harmless when
     * the create step never ran.
     */
    private void destroyClientSettingPresenter() {
        if (clientSettingPresenter != null) {
            clientSettingPresenter.onDestroy();
        }
    }

    protected void destroyInfoPresenter() {
        if (payInfoPresenter != null) {
            payInfoPresenter.onDestroy();
        }
    }

    private void destroySaasCouponPresenter() {
        if (saasCouponPresenter != null) {
            saasCouponPresenter.onDestroy();
        }
    }

    private void destroyCardPresenter() {
        if (cardPresenter != null) {
            cardPresenter.onDestroy();
        }
    }

    /**
     * Despite its name it destroys meituanPresenter, the object createRefundPresenter builds.
     */
    private void destroyRefundPresenter() {
        if (meituanPresenter != null) {
            meituanPresenter.onDestroy();
        }
    }

    private void destroyDouyinPresenter() {
        if (douyinPresenter != null) {
            douyinPresenter.onDestroy();
        }
    }

    private void destroyBillPresenter() {
        if (billPresenter != null) {
            billPresenter.onDestroy();
        }
    }

    private void destroyFlowPresenter() {
        if (payFlowPresenter != null) {
            payFlowPresenter.onDestroy();
        }
    }

    /**
     * Tears down all eight helper presenters the constructor creates; the fields keep their
     * references afterwards.
     */
    @Override
    public void onDestroy() {
        destroyClientSettingPresenter();
        destroyInfoPresenter();
        destroyCardPresenter();
        destroyRefundPresenter();
        destroyDouyinPresenter();
        destroySaasCouponPresenter();
        destroyBillPresenter();
        destroyFlowPresenter();
    }

    /**
     * The result arrives in getClientSettingCallback; getPaymentListCallback passes saasMode as
     * the first argument.
     */
    private void requestClientSetting(boolean isCallbackFromClient, String dogNo) {
        clientSettingPresenter.getClientSetting(isCallbackFromClient, dogNo);
    }

    /**
     * Protected so a subclass can supply another TableManager; like the other create methods it
     * does nothing when the field is already set.
     */
    protected void createInfoPresenter() {
        if (this.payInfoPresenter == null) {
            this.payInfoPresenter = new TablePresenter(context, this);
        }
    }

    private void createCardPresenter() {
        if (this.cardPresenter == null) {
            this.cardPresenter = new CardPaymentPresenter(context, this);
        }
    }

    /**
     * Builds the MeituanCouponHandler kept in meituanPresenter, whose callbacks are the Mt coupon
     * methods of this class.
     */
    private void createRefundPresenter() {
        if (this.meituanPresenter == null) {
            this.meituanPresenter = new MeituanCouponHandler(context, this);
        }
    }

    private void createDouyinPresenter() {
        if (this.douyinPresenter == null) {
            this.douyinPresenter = new DouyinCouponHandler(context, this);
        }
    }

    private void createBillPresenter() {
        if (this.billPresenter == null) {
            this.billPresenter = new BillRequester(context, this, appConfig);
        }
    }

    private void createSaasCouponPresenter() {
        if (this.saasCouponPresenter == null) {
            this.saasCouponPresenter = new SaaSCouponPresenter(context, this);
        }
    }

    private void createFlowPresenter() {
        if (this.payFlowPresenter == null) {
            this.payFlowPresenter = new PaymentListPresenter(context, this);
        }
    }

    private void createClientSettingPresenter() {
        if (this.clientSettingPresenter == null) {
            // The implementation is named with its full package because only the
            // ClientSettingPresenter interface is imported.
            this.clientSettingPresenter = new cashier.ClientSettingPresenterImpl(context, this);
        }
    }

    /**
     * 获取会员卡信息+是否可交易的条件
     */
    @Override
    public void getCardInfoAndCardPaymentInfo(String phoneOrCardNo, String cardOption) {
        // Cleared first so that a failed or pending lookup never reports the card from an earlier
        // search.
        cardInfo = null;
        // The last argument is a tag that returns as position in getCardInfoSuccess: "N" sends -1,
        // which asks for bill info without a card number, and any other option sends 1, which asks
        // with the card's CardID.
        if ("N".equals(cardOption)) {
            cardPresenter.getCardInfo(appConfig.DogNo, saasMode, phoneOrCardNo, -1);
        } else {
            cardPresenter.getCardInfo(appConfig.DogNo, saasMode, phoneOrCardNo, 1);
        }
    }

    @Override
    public void getCardInfoSuccess(FwyzlPosMbCard cardInfo, int position) {
        // Kept so that getBillPaymentInfoCallback can send this card to the view once the bill
        // info arrives.
        this.cardInfo = cardInfo;
        if (position == -1) {
            requestBillPaymentInfo(null);
        } else {
            requestBillPaymentInfo(cardInfo.CardID);
        }
    }

    @Override
    public void getCardInfoFailed(String message, int position) {
        // A failed lookup ends the sequence here; no bill payment info is requested and the view
        // gets a null card.
        view.getCardInfoAndCardPaymentInfoCallback(false, message, null);
    }

    @Override
    public void getBillPaymentInfoCallback(boolean transportError, boolean hasPayInfo, String msg, boolean forMember, BillPaymentInfo billPaymentInfo) {
        // Bill info is stored whenever it came back. forMember also switches the context to member
        // payment.
        if (billPaymentInfo != null) {
            PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().setMbPaymentInfo(billPaymentInfo);
            if (forMember) {
                PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().setUseMbPayment();
            }
        }

        // A transport error reaches the view as a failure; otherwise hasPayInfo tells success.
        if (transportError) {
            view.getCardInfoAndCardPaymentInfoCallback(false, msg, cardInfo);
        } else {
            view.getCardInfoAndCardPaymentInfoCallback(hasPayInfo, msg, cardInfo);
        }
    }

    @Override
    public void getDyCouponInfo(String code) {
        if (!code.startsWith("http://") && !code.startsWith("https://")) {
            requestDyCouponByCode(code);
        } else {
            requestDyCouponByUrl(code);
        }
    }

    @Override
    public void getMtCouponInfo(String code) {
        // Clearing the old prepare means consumeMtCoupon does nothing until
        // getMtCouponInfoCallback stores the new response.
        meituanPrepare = null;
        meituanPresenter.getMtCouponInfo(appConfig.DogNo, code);
    }

    /**
     * Both Dy request helpers clear douyinPrepare first, so consumeDyCoupon cannot use a stale
     * response.
     */
    private void requestDyCouponByCode(String code) {
        douyinPrepare = null;
        douyinPresenter.getDyCouponInfo(appConfig.DogNo, code, StringUtils.emptyString());
    }

    private void requestDyCouponByUrl(String url) {
        douyinPrepare = null;
        douyinPresenter.getDyCouponInfo(appConfig.DogNo, StringUtils.emptyString(), url);
    }

    @Override
    public void getPaymentListCallback(boolean success, String message, List<FwyzlPaymentInfo> infos) {
        // Each payment info becomes a FwyzlCash entry; a failed or empty answer adds nothing but
        // does not stop the chain.
        if (success && infos != null && !infos.isEmpty()) {
            for (FwyzlPaymentInfo info : infos) {
                PaywayItem payway1 = new PaywayItem();
                payway1.setName(info.PayName);
                payway1.setRemark(info.Remark);
                payway1.setPayway(Payway.FwyzlCash);
                payway1.setIconResourceId(R.drawable.fwyzl_cash);
                // Example: a payment info whose PayNo is "03" gets the pay number "SC03".
                payway1.setPayNo(String.format(Locale.getDefault(), "SC%s", info.PayNo));
                payway1.setPayChannelType(PayChannelType.Unknown);
                this.paywayList.add(payway1);
            }
        }
        // Always runs, even on failure, so the view still gets a list in getClientSettingCallback.
        requestClientSetting(saasMode, appConfig.DogNo);
    }

    private void getPaymentList(boolean isSaasMode, String dogNo) {
        payFlowPresenter.getPaymentList(isSaasMode, dogNo);
    }

    @Override
    public void checkPayInfo(String cardNo) {
        // Sends the used payment info's should-amount, the literal "0", and the context TableNo,
        // UniquePayFlowNo and StepPay; the answer comes back through checkClientPayInfoCallback.
        payInfoPresenter.checkClientPayInfo(this.saasMode, appConfig.DogNo, appConfig.DogPwd, tableNo
                , orderNo, cardNo
                , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().getUsedPaymentInfo().getShouldAmt()
                , "0"
                , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().TableNo
                , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().UniquePayFlowNo
                , PayFlowManager.getDefaultManager().getOrCreateOrderPayContext().StepPay
                , appConfig.isKuaiCanMode(), null);
    }

    @Override
    public void consumeDyCoupon(String verifyToken, String comboCount, boolean batchSubmit) {
        // Returns silently when no prepare is stored or the token differs from the stored one, so
        // only the lookup the view last answered can be consumed.
        if (douyinPrepare == null) return;
        if (!douyinPrepare.data.verify_token.equals(verifyToken)) return;

        // A count that parses below 1, including the -1 passed as the fallback to parseToInt, ends
        // the call without a request.
        int countInt = StringUtils.parseToInt(comboCount, -1);
        if (countInt < 1) return;

        List<String> codes = new ArrayList<>(countInt);

        // Example with comboCount "3": batch mode adds the first certificate's encrypted code
        // three times; otherwise with two certificates only two codes are added, since the loop
        // stops at the certificate count.
        if (batchSubmit) {
            for (int i = 0; i < countInt; i++) {
                codes.add(douyinPrepare.data.certificates.get(0).encrypted_code);
            }
        } else {
            for (int i = 0; i < douyinPrepare.data.certificates.size(); i++) {
                if (i < countInt) {
                    codes.add(douyinPrepare.data.certificates.get(i).encrypted_code);
                }
            }
        }

        // Nothing is sent while no client setting is stored, because the store POI id comes from
        // it.
        if (clientSetting != null) {
            douyinPresenter.consumeDyCoupon(database, appConfig.DogNo, douyinPrepare, codes
                    , null, comboCount, verifyToken, clientSetting.DyStorePoiId, false, 0);
        }
    }

    @Override
    public void consumeMtCoupon(String counpon, String comboCount) {
        // The prepare stored by getMtCouponInfoCallback is sent with the coupon and combo count;
        // nothing is checked against the coupon argument here.
        if (meituanPrepare == null) return;
        meituanPresenter.consumeMtCoupon(database, appConfig.DogNo, meituanPrepare
                , counpon, comboCount, false, 0);
    }

    @Override
    public void refundByCardCallback(boolean success, String message, int position) {
        view.refundByCardCallback(success, message);
    }

    /**
     * Reverses one recorded payment according to the Payway_2 in its parsed content; only the cash
     * branch answers the view directly, the others answer through helper callbacks.
     */
    @Override
    public void cancelOrderPayflow(OrderPayFlow payflow, final int position) {
        // Unparsable content fails at once with the refund-failed message and sends no request.
        OrderPayFlowContent content = payflow.parsePayContent();
        if (content == null) {
            view.cancelOrderPayflowCallback(false, context.getString(R.string.payway_refund_failed)
                    , position);
            return;
        }

        // The coupon cancels pass -1 as position and the card refund passes 0;
        // refundByCardCallback drops the position before reaching the view.
        if (content.Payway_2 == Payway.MeituanCoupon) {
            meituanPresenter.cancelMtCoupon(database, payflow.DogNo, payflow.UniqueFlowNo
                    , content.CouponNo, false, -1, null);
        } else if (content.Payway_2 == Payway.DouyinCoupon) {
            douyinPresenter.cancelDyCoupon(database, payflow.DogNo, payflow.UniqueFlowNo
                    , content.DyCouponVerifyId, content.DyCouponCertificateId, false, -1);
        } else if (content.Payway_2 == Payway.SaasCoupon) {
            saasCouponPresenter.uncheckSaaSCoupon(database, payflow.DogNo, payflow.UniqueFlowNo
                    , content.CouponNo, content.SaaSCouponLocalFlowNo
                    , content.SaaSCouponFlowNo, payflow.PayAmt);
        } else if (content.Payway_2 == Payway.YcIcCard
                || content.Payway_2 == Payway.YccySaaSCard) {
            // One refund path serves both card payways, with content.IsSaaSCard telling the helper
            // which card type the flow used.
            cardPresenter.refundByCard(database, payflow.DogNo, content.IsSaaSCard, content.MbCardNo
                    , content.RefundCardUniqueFlow, content.PayCardUniqueFlow, "fwyzl撤销"
                    , tableNo, payflow.UniqueFlowNo, 0);
        } else if (content.Payway_2 == Payway.Cash
                || content.Payway_2 == Payway.FwyzlCash) {
            // Cash payments touch no external service; only the local pay flow is cancelled, in a
            // background task, and the caller's position goes back with the result.
            AsyncTaskRunner.getInstance().addTask(
                    new BizTask<Rslt<String>>() {
                        @Override
                        public Rslt<String> executeTask() {
                            return PayFlowManager.getDefaultManager().cancelPayFlow(database
                                    , payflow.UniqueFlowNo);
                        }
                    }, new IAction.With2<Boolean, Rslt<String>>() {
                        @Override
                        public void doAction(Boolean b, Rslt<String> stringRslt) {
                            view.cancelOrderPayflowCallback(b && stringRslt.isDefaultBizSuccess()
                                    , stringRslt.getMessage(), position);
                        }
                    }
            );
        } else {
            // Any other payway is reported as not refundable, with no request sent.
            view.cancelOrderPayflowCallback(false, context.getString(R.string.payway_not_supported_refund)
                    , position);
        }
    }

    /**
     * Deletes the record by its TId, unlike cancelling, which works by UniqueFlowNo, and reports
     * both runner and business success to the view.
     */
    @Override
    public void deleteOrderPayflow(OrderPayFlow payflow, final int position) {
        AsyncTaskRunner.getInstance().addTask(
                new BizTask<Rslt<String>>() {
                    @Override
                    public Rslt<String> executeTask() {
                        return PayFlowManager.getDefaultManager().deletePayFlowByTId(database
                                , payflow.TId);
                    }
                }, new IAction.With2<Boolean, Rslt<String>>() {
                    @Override
                    public void doAction(Boolean b, Rslt<String> stringRslt) {
                        view.deleteOrderPayflowCallback(b && stringRslt.isDefaultBizSuccess()
                                , stringRslt.getMessage(), position);
                    }
                }
        );
    }

    /**
     * Queries the online pay service for the record's outcome and updates the local pay flow to
     * match; the view's second flag is true only when the trade was closed.
     */
    @Override
    public void checkOrderPayflow(OrderPayFlow payflow, final int position) {
        OrderPayFlowContent content = payflow.parsePayContent();
        if (content == null) {
            view.checkOrderPayflowCallback(false, false
                    , context.getString(R.string.pay_check_result_failed), position);
            return;
        }

        // The service is chosen by the content's PayNo; without a match the check fails with no
        // query.
        PayService payService = PayServiceFactory.getPayServiceByPayNo(content.PayNo);
        if (payService == null) {
            view.checkOrderPayflowCallback(false, false
                    , context.getString(R.string.pay_check_result_failed), position);
            return;
        }

        // The query uses the stored PayHost and OutTradeNo plus a fresh trade number, and each
        // outcome calls the view once with the caller's position.
        payService.startQuery2(this, content.PayHost, false, payflow.DogNo
                , content.OutTradeNo, StringUtils.emptyString(), TradeNoGenerator.genTradeNo(),
                new PayBaseHandler<PayQueryResponse>() {
                    @Override
                    public void onFailure(String code, String message) {
                        view.checkOrderPayflowCallback(false, false
                                , String.format("%s(%s)", message, context.getString(R.string.pay_failed)), position);
                    }

                    @Override
                    public void onSuccess(String code, String message, PayQueryResponse response) {
                        if (response == null) {
                            view.checkOrderPayflowCallback(false, false
                                    , context.getString(R.string.pay_failed), position);
                            return;
                        }

                        if (!response.isSuccess()) {
                            view.checkOrderPayflowCallback(false, false
                                    , response.getResultMsg(), position);
                            return;
                        }

                        // Closed is checked before paid, so a closed trade cancels the local flow
                        // and is never marked as paid.
                        if (response.getResultVal().isClosed()) {
                            PayFlowManager.getDefaultManager().cancelPayFlow(database
                                    , payflow.UniqueFlowNo, true);
                            view.checkOrderPayflowCallback(false, true
                                    , response.getResultMsg(), position);
                            return;
                        }

                        // The flow is marked paid only on success; otherwise nothing is changed
                        // and the view gets false with the service message.
                        if (response.getResultVal().isPaySuccess())
                            PayFlowManager.getDefaultManager().updateOnlinePaySuccess(database
                                    , payflow.UniqueFlowNo);
                        view.checkOrderPayflowCallback(response.getResultVal().isPaySuccess()
                                , false, response.getResultMsg(), position);
                    }

                    @Override
                    public void onFailure(String code, String message, Exception e) {
                        view.checkOrderPayflowCallback(false, false
                                , String.format("%s(%s)", message, context.getString(R.string.pay_failed)), position);
                    }
                });
    }

    /**
     * Uses the database argument, not the field; order is passed back unchanged so the view can
     * match the answer to its request.
     */
    @Override
    public void loadAndProcessPayFlowHistory(final Database database, final int order) {
        AsyncTaskRunner.getInstance().addTask(new BizTask<Rslt<String>>() {
            @Override
            public Rslt<String> executeTask() {
                return PayFlowManager.getDefaultManager()
                        .loadPayFlowsAndProcessPayInfo(database, appConfig.DogNo);
            }
        }, new IAction.With2<Boolean, Rslt<String>>() {
            @Override
            public void doAction(Boolean b, Rslt<String> stringRslt) {
                view.loadAndProcessPayFlowHistoryCallback(b && stringRslt.isDefaultBizSuccess(), order);
            }
        });
    }

    /**
     * Loads the unfinished online pay flows for this DogNo in the background.
     */
    @Override
    public void loadUnfinishedOnlinePayFlowHistory(final Database database) {
        AsyncTaskRunner.getInstance().addTask(new BizTask<Rslt<List<OrderPayFlow>>>() {
            @Override
            public Rslt<List<OrderPayFlow>> executeTask() {
                return PayFlowManager.getDefaultManager().loadUnfinishedOnlinePayFlows(database
                        , appConfig.DogNo);
            }
        }, new IAction.With2<Boolean, Rslt<List<OrderPayFlow>>>() {
            @Override
            public void doAction(Boolean b, Rslt<List<OrderPayFlow>> listRslt) {
                // The data is passed even when the flag is false, so the view receives whatever
                // getData holds in that case.
                view.loadUnfinishedOnlinePayFlowHistoryCallback(b && listRslt.isDefaultBizSuccess()
                        , listRslt.getData());
            }
        });
    }
}
