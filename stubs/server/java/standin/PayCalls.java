// Stand-in for the online-pay service, not part of the app. Used by tests and the start command.
// This file: the cloud's pay calls (api/pay/...), with the trades kept in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * The online-pay calls, answered {"BizCode","Message","Data":{trade}}:
 * <ul>
 * <li>api/pay/qrcode {DogNo, Channel, PayNo, PayType WX|ALI, OutTradeNo, TotalFee, ...}: a new
 * unpaid trade whose code is pay://&lt;TradeNo&gt; and whose PicUrl is &lt;base&gt;/qr/&lt;TradeNo&gt;.png;
 * it is paid when a run marks it paid.</li>
 * <li>api/pay/barcode {DogNo, Channel, PayNo, AuthCode, OutTradeNo, TotalFee, ...}: a code of the
 * data file's PaidCodes pays at once; one starting with a WaitCodes prefix waits (USERPAYING) until
 * its Queries-th query; any other code is refused.</li>
 * <li>api/pay/query, api/pay/close {DogNo, TradeNo, OutTradeNo}: the trade's state; close ends an
 * unpaid trade.</li>
 * <li>api/pay/mark_paid {OutTradeNo or TradeNo}: the customer paid (for tests and demos).</li>
 * <li>GET qr/&lt;TradeNo&gt;.png: the QR code of a QR code trade as a PNG picture; 404 for any other.</li>
 * </ul>
 * Refused: an unknown shop or trade, no channel, amount &lt;= 0, a reused trade number, paying a closed trade or
 * closing a paid one.
 */
public class PayCalls {
    private static final String NotPay = "NOTPAY";
    private static final String UserPaying = "USERPAYING";
    private static final String Success = "SUCCESS";
    private static final String Closed = "CLOSED";
    private static final String QrPath = "qr/";
    private static final int QrSize = 300;

    private static final Map<CloudService, PayCalls> registered = Collections.synchronizedMap(new WeakHashMap<>());

    private final Set<String> paidCodes = new HashSet<>();
    /** Prefix -> the query at which the customer has confirmed. */
    private final Map<String, Integer> waitCodes = new LinkedHashMap<>();
    /** By OutTradeNo. */
    private final Map<String, Trade> trades = new LinkedHashMap<>();
    private int tradeCounter;
    /** The server's address, which the QR pictures' links start with. */
    private final String baseUrl;

    private static class Trade {
        String outTradeNo;
        String tradeNo;
        String dogNo;
        BigDecimal totalFee;
        String state;
        /** What the QR code holds, for QR code trades. */
        String codeUrl;
        String picUrl;
        /** Queries still to come before a waiting barcode payment is confirmed. */
        int queriesLeft;
    }

    /**
     * Registers the pay calls on cloud; payFile is stubs/server/data/pay.json (beside shop.json),
     * baseUrl the server's address.
     */
    public static PayCalls register(CloudService cloud, Path payFile, String baseUrl) {
        PayCalls calls = new PayCalls(payFile, baseUrl);
        cloud.on("api/pay/qrcode", (d, req) -> calls.qrcode(d, req));
        cloud.on("api/pay/barcode", (d, req) -> calls.barcode(d, req));
        cloud.on("api/pay/query", (d, req) -> calls.query(d, req));
        cloud.on("api/pay/close", (d, req) -> calls.close(d, req));
        cloud.on("api/pay/mark_paid", (d, req) -> calls.markPaidCall(req));
        cloud.page(QrPath, (d, request) -> calls.qrPicture(request.getRequestURI().getPath()));
        registered.put(cloud, calls);
        return calls;
    }

    /** The pay calls registered on cloud, or null. */
    public static PayCalls of(CloudService cloud) {
        return registered.get(cloud);
    }

    // Without the file no payment code is known (QR code payments still work).
    private PayCalls(Path payFile, String baseUrl) {
        this.baseUrl = baseUrl;
        if (payFile == null || !Files.isRegularFile(payFile)) {
            return;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(payFile), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : array(root, "PaidCodes")) {
            paidCodes.add(e.getAsString());
        }
        for (JsonElement e : array(root, "WaitCodes")) {
            JsonObject o = e.getAsJsonObject();
            waitCodes.put(CloudService.str(o, "Prefix"), Math.max(1, o.get("Queries").getAsInt()));
        }
    }

    /** The customer paid the trade (by OutTradeNo or TradeNo); null when done, else why not. */
    public synchronized String markPaid(String tradeNo) {
        Trade t = find(tradeNo, tradeNo);
        if (t == null) {
            return "交易不存在";
        }
        if (Closed.equals(t.state)) {
            return "订单已关闭";
        }
        if (Success.equals(t.state)) {
            return "订单已支付";
        }
        t.state = Success;
        return null;
    }

    /** The trade's state (NOTPAY, USERPAYING, SUCCESS, CLOSED), or null for no such trade. */
    public synchronized String state(String tradeNo) {
        Trade t = find(tradeNo, tradeNo);
        return t == null ? null : t.state;
    }

    private synchronized JsonObject qrcode(ShopData d, JsonObject req) {
        String payType = CloudService.str(req, "PayType");
        if (!"WX".equals(payType) && !"ALI".equals(payType)) {
            return CloudService.fail("支付类型错误");
        }
        Object checked = checkNewTrade(d, req);
        if (checked instanceof JsonObject) {
            return (JsonObject) checked;
        }
        Trade t = newTrade(d, req, (BigDecimal) checked, NotPay);
        t.codeUrl = "pay://" + t.tradeNo;
        t.picUrl = baseUrl + "/" + QrPath + t.tradeNo + ".png";
        return CloudService.ok("WX".equals(payType) ? "请顾客用微信扫码支付" : "请顾客用支付宝扫码支付", json(t));
    }

    // The PNG of the QR code of the trade the path names (/qr/<TradeNo>.png).
    private synchronized CloudService.Served qrPicture(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Trade t = name.endsWith(".png") ? find(null, name.substring(0, name.length() - 4)) : null;
        if (t == null || t.codeUrl == null) {
            return CloudService.Served.html(404, "交易不存在");
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(t.codeUrl, BarcodeFormat.QR_CODE, QrSize, QrSize);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new CloudService.Served(200, "image/png", png.toByteArray());
        } catch (WriterException | IOException e) {
            return CloudService.Served.html(500, "二维码生成失败");
        }
    }

    private synchronized JsonObject barcode(ShopData d, JsonObject req) {
        String authCode = CloudService.str(req, "AuthCode").trim();
        if (authCode.isEmpty()) {
            return CloudService.fail("付款码为空");
        }
        Object checked = checkNewTrade(d, req);
        if (checked instanceof JsonObject) {
            return (JsonObject) checked;
        }
        if (paidCodes.contains(authCode)) {
            Trade t = newTrade(d, req, (BigDecimal) checked, Success);
            return CloudService.ok(message(t), json(t));
        }
        for (Map.Entry<String, Integer> wait : waitCodes.entrySet()) {
            if (authCode.startsWith(wait.getKey())) {
                Trade t = newTrade(d, req, (BigDecimal) checked, UserPaying);
                t.queriesLeft = wait.getValue();
                return CloudService.ok(message(t), json(t));
            }
        }
        return CloudService.fail("付款码无效，请顾客刷新付款码后重试");
    }

    private synchronized JsonObject query(ShopData d, JsonObject req) {
        Trade t = findFor(d, req);
        if (t == null) {
            return CloudService.fail(d.dogNo.equals(CloudService.str(req, "DogNo")) ? "交易不存在" : "门店号不存在");
        }
        if (UserPaying.equals(t.state) && --t.queriesLeft <= 0) {
            t.state = Success;
        }
        return CloudService.ok(message(t), json(t));
    }

    private synchronized JsonObject close(ShopData d, JsonObject req) {
        Trade t = findFor(d, req);
        if (t == null) {
            return CloudService.fail(d.dogNo.equals(CloudService.str(req, "DogNo")) ? "交易不存在" : "门店号不存在");
        }
        if (Success.equals(t.state)) {
            return CloudService.fail("订单已支付，不能关闭");
        }
        t.state = Closed;
        return CloudService.ok(message(t), json(t));
    }

    private synchronized JsonObject markPaidCall(JsonObject req) {
        String no = CloudService.str(req, "OutTradeNo");
        String err = markPaid(no.isEmpty() ? CloudService.str(req, "TradeNo") : no);
        if (err != null) {
            return CloudService.fail(err);
        }
        Trade t = find(CloudService.str(req, "OutTradeNo"), CloudService.str(req, "TradeNo"));
        return CloudService.ok(message(t), json(t));
    }

    // The amount when a new trade may be made, else the refusal.
    private Object checkNewTrade(ShopData d, JsonObject req) {
        if (!d.dogNo.equals(CloudService.str(req, "DogNo"))) {
            return CloudService.fail("门店号不存在");
        }
        int channel;
        try {
            channel = Integer.parseInt(CloudService.str(req, "Channel"));
        } catch (NumberFormatException e) {
            channel = 0;
        }
        if (channel <= 0) {
            return CloudService.fail("未开通线上支付通道");
        }
        String outTradeNo = CloudService.str(req, "OutTradeNo");
        if (outTradeNo.isEmpty()) {
            return CloudService.fail("商户订单号为空");
        }
        Trade old = trades.get(outTradeNo);
        if (old != null) {
            return CloudService.fail(Closed.equals(old.state) ? "订单已关闭" : "商户订单号重复");
        }
        BigDecimal fee;
        try {
            fee = new BigDecimal(CloudService.str(req, "TotalFee").trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return CloudService.fail("支付金额错误");
        }
        if (fee.signum() <= 0) {
            return CloudService.fail("支付金额必须大于0");
        }
        return fee;
    }

    private Trade newTrade(ShopData d, JsonObject req, BigDecimal fee, String state) {
        Trade t = new Trade();
        t.outTradeNo = CloudService.str(req, "OutTradeNo");
        t.tradeNo = String.format("P%s%06d", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), ++tradeCounter);
        t.dogNo = d.dogNo;
        t.totalFee = fee;
        t.state = state;
        trades.put(t.outTradeNo, t);
        return t;
    }

    // The shop's trade named by the request's OutTradeNo, else by its TradeNo.
    private Trade findFor(ShopData d, JsonObject req) {
        if (!d.dogNo.equals(CloudService.str(req, "DogNo"))) {
            return null;
        }
        Trade t = find(CloudService.str(req, "OutTradeNo"), CloudService.str(req, "TradeNo"));
        return t != null && t.dogNo.equals(d.dogNo) ? t : null;
    }

    private Trade find(String outTradeNo, String tradeNo) {
        Trade t = outTradeNo == null ? null : trades.get(outTradeNo);
        if (t == null && tradeNo != null && !tradeNo.isEmpty()) {
            for (Trade each : trades.values()) {
                if (tradeNo.equals(each.tradeNo)) {
                    return each;
                }
            }
        }
        return t;
    }

    private static String message(Trade t) {
        switch (t.state) {
            case NotPay:
                return "等待顾客扫码支付";
            case UserPaying:
                return "等待顾客输入支付密码";
            case Success:
                return "支付成功";
            default:
                return "交易已关闭";
        }
    }

    private static JsonObject json(Trade t) {
        JsonObject o = new JsonObject();
        o.addProperty("OutTradeNo", t.outTradeNo);
        o.addProperty("TradeNo", t.tradeNo);
        o.addProperty("TotalFee", t.totalFee.toPlainString());
        o.addProperty("State", t.state);
        if (t.picUrl != null) {
            o.addProperty("PicUrl", t.picUrl);
        }
        return o;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }
}
