package onlinepay;

import com.telvebex.core.enums.OnlinePaywayChannel;

import e1.PayApi;
import f1.PayHelper;
import g1.AliPayHelper;
import g1.CsrcPayHelper;
import g1.DlbPayHelper;
import g1.LcSbPayHelper;
import g1.LsPayHelper;
import g1.PdPayHelper;
import g1.SxfPayHelper;
import g1.WxPayHelper;
import payservice.PayService;

/**
 * The pay service of an online pay channel, by the pay number a payway carries or by the channel
 * of the client setting. null: no online channel behind it.
 */
public class PayServiceFactory {

    /** payNo as the cashier desk's payways set it (case-sensitive): WX, ALI, DLB, LcSb, LS, SXF, LAKALA, YSE, YUFENG, PD, CSRC. */
    public static PayService getPayServiceByPayNo(String payNo) {
        if (payNo == null)
            return null;
        switch (payNo) {
            case "WX":
                return new WxPayHelper(new PayApi());
            case "ALI":
                return new AliPayHelper(new PayApi());
            case "DLB":
                return new DlbPayHelper(new PayApi());
            case "LcSb":
                return new LcSbPayHelper(new PayApi());
            case "LS":
                return new LsPayHelper(new PayApi());
            case "SXF":
                return new SxfPayHelper(new PayApi());
            case "PD":
                return new PdPayHelper(new PayApi());
            case "CSRC":
                return new CsrcPayHelper(new PayApi());
            case "LAKALA":
                return new PayHelper(new PayApi(), OnlinePaywayChannel.Lakala, payNo);
            case "YSE":
                return new PayHelper(new PayApi(), OnlinePaywayChannel.Yse, payNo);
            case "YUFENG":
                return new PayHelper(new PayApi(), OnlinePaywayChannel.Yufeng, payNo);
            default:
                return null;
        }
    }

    /** isWx picks WeChat or Alipay on the official channel; the other channels take both. */
    public static PayService GetPayServiceByOnlinePaywayChannel(OnlinePaywayChannel channel, boolean isWx) {
        if (channel == null)
            return null;
        switch (channel) {
            case WxAli:
                return getPayServiceByPayNo(isWx ? "WX" : "ALI");
            case Dlb:
                return getPayServiceByPayNo("DLB");
            case Saobei:
                return getPayServiceByPayNo("LcSb");
            case Leshua:
                return getPayServiceByPayNo("LS");
            case Sxf:
                return getPayServiceByPayNo("SXF");
            case Pangding:
                return getPayServiceByPayNo("PD");
            case CSRCBank:
                return getPayServiceByPayNo("CSRC");
            case Lakala:
                return getPayServiceByPayNo("LAKALA");
            case Yse:
                return getPayServiceByPayNo("YSE");
            case Yufeng:
                return getPayServiceByPayNo("YUFENG");
            default:
                return null;
        }
    }
}
