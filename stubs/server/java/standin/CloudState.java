// Stand-in for the cloud service, used by tests and the start command. Not part of the app.
// This file: the cloud side's own state, seeded from stubs/server/data/cloud.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the cloud service keeps beyond the shop (cashiers, menu, tastes, desks come from
 * {@link ShopData}): waiter tokens, client setting, pay ways, member cards and their payments,
 * SaaS / Douyin / Meituan coupons, storage (寄存) records, card-terminal refunds. Field names of the
 * record classes are the JSON keys the app reads. Every cloud call runs under the ShopData lock;
 * a test reading this state synchronizes on the ShopData too.
 */
public class CloudState {
    static final Gson GSON = new Gson();

    public int tokenMinutes;
    /** Waiter tokens by token. */
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    /** Desks with a scan order waiting for a waiter to confirm it. */
    public final List<String> waitingDesks = new ArrayList<>();
    public JsonObject clientSetting;
    public JsonArray payments;
    /** Taste categories offered for a whole order. */
    public final Set<String> orderPackTasteCatNos = new LinkedHashSet<>();
    public double scorePerYuan;
    /** The newest app version on offer (AppUpdateVersion's fields and its AppName). */
    public JsonObject appVersion;

    /** Member cards by CardID. */
    public final Map<String, Member> members = new LinkedHashMap<>();
    /** Card payments by their trade number. */
    public final Map<String, CardPay> cardPays = new LinkedHashMap<>();
    /** Card refunds by refund number: the trade number refunded. */
    public final Map<String, String> cardRefunds = new LinkedHashMap<>();
    /** Cloud order submissions by their flow number: the score they added. */
    public final Map<String, Double> orderPacks = new LinkedHashMap<>();
    /** Orders paid by card and submitted in one call, by flow number: the card payment's trade number. */
    public final Map<String, String> cardOrderPacks = new LinkedHashMap<>();

    public final Map<String, SaasCoupon> saasCoupons = new LinkedHashMap<>();
    public final List<SaasCheck> saasChecks = new ArrayList<>();

    /** Douyin coupons by code. */
    public final Map<String, DyCoupon> dyCoupons = new LinkedHashMap<>();
    /** Encrypted codes a prepare offered, by its verify token. */
    public final Map<String, List<String>> dyVerifyTokens = new LinkedHashMap<>();
    public final Map<String, DyVerify> dyVerifies = new LinkedHashMap<>();

    /** Meituan coupons by code. */
    public final Map<String, MtCoupon> mtCoupons = new LinkedHashMap<>();
    /** Consume replies by request id, so a resent consume is answered as the first. */
    public final Map<String, JsonObject> mtConsumes = new LinkedHashMap<>();

    /** Storage places: No to Name. */
    public final Map<String, String> wares = new LinkedHashMap<>();
    /** Storage records by JcFlowNo, newest first. */
    public final Map<String, JcRecord> jcRecords = new LinkedHashMap<>();

    public final List<JsonObject> lakalaRefunds = new ArrayList<>();
    public final List<JsonObject> failedCommands = new ArrayList<>();
    public final List<JsonObject> smsSent = new ArrayList<>();

    private int counter;

    public static class Token {
        public String cashierId;
        public LocalDateTime expires;
    }

    public static class Member {
        public String CardID;
        public String MbNo;
        public String MbName;
        public String Mobile;
        public String CardType;
        public String SellWay;
        public double CardCurrAmt;
        public double CardCurrScore;
    }

    public static class CardPay {
        public String cardId;
        public double amount;
        public double addScore;
        public boolean refunded;
        public String billNo = "";
    }

    /** A SaaS coupon as the app lists it, with its owner. */
    public static class SaasCoupon {
        public String CpBarcode;
        public String MbNo;
        public String CpType;
        public double CpAmt;
        public double CpCardAmt;
        public double CpUsedAmt;
        public double CpLmtAmt;
        public int CpLmtLoop;
        public int CpLmtTsWm;
        public int CpMixFlag;
        public String CpLmtPlu;
        public String CpLmtCat;
        public String CpLmtCatDesc;
        public String CpLmtTimeDesc;
        public String CpRemark;
        public String StartEndDateDesc;

        public double left() {
            return ShopData.round2(CpCardAmt - CpUsedAmt);
        }
    }

    public static class SaasCheck {
        public String couponNo;
        public String posFlowNo;
        public double amount;
        public boolean cancelled;
    }

    public static class DyCoupon {
        public String Code;
        public String Url;
        public String OrderId;
        public String EncryptedCode;
        public String Title;
        public String ThirdSkuId;
        public int GrouponType;
        public int MarketPrice;
        public int PayAmount;
        /** A time card (次卡) when above 0: usable that many times. */
        public int TimesCount;
        public int TimesUsed;
        public boolean Used;

        public boolean usable() {
            return TimesCount > 0 ? TimesUsed < TimesCount : !Used;
        }
    }

    public static class DyVerify {
        public String verifyId;
        public String code;
        public String certificateId;
        public String orderId;
        public boolean cancelled;
    }

    public static class MtCoupon {
        public String Code;
        public String OrderId;
        public String DealTitle;
        public double DealValue;
        public double DealPrice;
        public boolean Voucher;
        public String ThirdProductId;
        public boolean Used;
    }

    /** A storage record: the PosPluJcMaster fields and its item rows. */
    public static class JcRecord {
        public String JcFlowNo;
        public int JcState;
        public String JcLocNo;
        public String JcLocName;
        public String CustName;
        public String CustTel;
        public String CustManId;
        public String CustAddr;
        public String MbNo;
        public String OperId;
        public String OperDate;
        public String Remark;
        public transient List<JcFlow> flows = new ArrayList<>();
        public transient int nextSeq = 1;

        /** 1 once every deposited item is taken out. */
        public void updateState() {
            boolean left = false;
            for (JcFlow f : flows) {
                if (f.JcFlag == -1 && f.JcQty - f.JcTkQty > 0.0001) {
                    left = true;
                }
            }
            JcState = left ? 0 : 1;
        }
    }

    /** One PosPluJcFlow row: JcFlag -1 a deposit, 1 a withdrawal. */
    public static class JcFlow {
        public int ItemSeq;
        public int JcFlag;
        public String PluNo;
        public String PluName;
        public String UnitName;
        public double SalePrice;
        public double SaleAmt;
        public double JcQty;
        public double JcTkQty;
        public double JcCost;
        public double JcCostReal;
        public int JcValidDay;
        public String JcMark;
        public String MbNo;
        public String MbName;
        public String OperId;
        public String OperDate;
    }

    public static CloudState load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new CloudState(JsonParser.parseString(text).getAsJsonObject());
    }

    public CloudState(JsonObject root) {
        JsonObject waiter = root.getAsJsonObject("waiter");
        tokenMinutes = waiter.get("TokenMinutes").getAsInt();
        for (JsonElement e : waiter.getAsJsonArray("WaitingConfirmDesks")) {
            waitingDesks.add(e.getAsString());
        }
        clientSetting = root.getAsJsonObject("clientSetting");
        payments = root.getAsJsonArray("payments");
        for (JsonElement e : root.getAsJsonArray("orderPackTasteCatNos")) {
            orderPackTasteCatNos.add(e.getAsString());
        }
        appVersion = root.getAsJsonObject("appVersion");
        JsonObject cards = root.getAsJsonObject("members");
        scorePerYuan = cards.get("ScorePerYuan").getAsDouble();
        for (JsonElement e : cards.getAsJsonArray("Cards")) {
            Member m = GSON.fromJson(e, Member.class);
            members.put(m.CardID, m);
        }
        for (JsonElement e : root.getAsJsonArray("saasCoupons")) {
            SaasCoupon c = GSON.fromJson(e, SaasCoupon.class);
            saasCoupons.put(c.CpBarcode, c);
        }
        for (JsonElement e : root.getAsJsonArray("douyinCoupons")) {
            DyCoupon c = GSON.fromJson(e, DyCoupon.class);
            dyCoupons.put(c.Code, c);
        }
        for (JsonElement e : root.getAsJsonArray("meituanCoupons")) {
            MtCoupon c = GSON.fromJson(e, MtCoupon.class);
            mtCoupons.put(c.Code, c);
        }
        JsonObject storage = root.getAsJsonObject("storage");
        for (JsonElement e : storage.getAsJsonArray("Wares")) {
            JsonObject o = e.getAsJsonObject();
            wares.put(o.get("No").getAsString(), o.get("Name").getAsString());
        }
        for (JsonElement e : storage.getAsJsonArray("Records")) {
            JsonObject o = e.getAsJsonObject();
            JcRecord r = GSON.fromJson(o, JcRecord.class);
            r.flows = new ArrayList<>();
            r.nextSeq = 1;
            r.JcLocName = wares.getOrDefault(r.JcLocNo, "");
            Member member = memberByNo(r.MbNo);
            // each seeded item is a deposit, and a withdrawal row for what was already taken
            for (JsonElement ie : o.getAsJsonArray("Items")) {
                JcFlow f = GSON.fromJson(ie, JcFlow.class);
                f.ItemSeq = r.nextSeq++;
                f.JcFlag = -1;
                f.SaleAmt = ShopData.round2(f.SalePrice * f.JcQty);
                f.MbNo = r.MbNo;
                f.MbName = member == null ? r.CustName : member.MbName;
                f.OperId = r.OperId;
                f.OperDate = r.OperDate;
                r.flows.add(f);
                if (f.JcTkQty > 0) {
                    JcFlow out = withdrawal(r, f, f.JcTkQty, 0, r.OperId);
                    out.OperDate = r.OperDate;
                }
            }
            r.updateState();
            jcRecords.put(r.JcFlowNo, r);
        }
        for (JsonElement e : root.getAsJsonArray("lakalaRefunds")) {
            lakalaRefunds.add(e.getAsJsonObject());
        }
    }

    /** A new number: prefix, the date and a running count. */
    public String nextNo(String prefix) {
        counter++;
        return String.format("%s%s%04d", prefix,
                LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")), counter);
    }

    /** The card by its card number, member number or mobile. */
    public Member findCard(String no) {
        if (no == null || no.isEmpty()) {
            return null;
        }
        for (Member m : members.values()) {
            if (no.equals(m.CardID) || no.equals(m.MbNo) || no.equals(m.Mobile)) {
                return m;
            }
        }
        return null;
    }

    public Member memberByNo(String mbNo) {
        for (Member m : members.values()) {
            if (m.MbNo.equals(mbNo)) {
                return m;
            }
        }
        return null;
    }

    /** Adds the withdrawal row for qty of deposit row f (whose JcTkQty the caller keeps). */
    public JcFlow withdrawal(JcRecord r, JcFlow f, double qty, double realCost, String operId) {
        JcFlow out = new JcFlow();
        out.ItemSeq = r.nextSeq++;
        out.JcFlag = 1;
        out.PluNo = f.PluNo;
        out.PluName = f.PluName;
        out.UnitName = f.UnitName;
        out.SalePrice = f.SalePrice;
        out.SaleAmt = ShopData.round2(f.SalePrice * qty);
        out.JcTkQty = qty;
        out.JcCostReal = realCost;
        out.JcValidDay = f.JcValidDay;
        out.JcMark = "";
        out.MbNo = f.MbNo;
        out.MbName = f.MbName;
        out.OperId = operId;
        out.OperDate = now();
        r.flows.add(out);
        return out;
    }

    public static String now() {
        return LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
