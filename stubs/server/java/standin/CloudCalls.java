// Stand-in for the cloud service, used by tests and the start command. Not part of the app.
// This file: the answers to the app's CouponApi / CashierRequestApi / CardPayApi calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import standin.CloudState.CardPay;
import standin.CloudState.DyCoupon;
import standin.CloudState.DyVerify;
import standin.CloudState.JcFlow;
import standin.CloudState.JcRecord;
import standin.CloudState.Member;
import standin.CloudState.MtCoupon;
import standin.CloudState.SaasCheck;
import standin.CloudState.SaasCoupon;
import standin.CloudState.Token;
import standin.ShopData.Bill;
import standin.ShopData.Cashier;
import standin.ShopData.Category;
import standin.ShopData.Desk;
import standin.ShopData.Food;

import static standin.CloudService.fail;
import static standin.CloudService.ok;
import static standin.CloudService.str;

/**
 * Registers the cloud calls on {@link CloudService}: CouponApi at /api/&lt;call&gt; (reply BizCode,
 * Message, Data), CashierRequestApi and CardPayApi at /api/cs/&lt;call&gt; (reply code, msg, val).
 * Each answer is computed from the shop's and the cloud's state and the request, with the
 * refusals a server makes. The waiter pages (GET mc/Waiter/...html, the waiter token in the
 * mcToken cookie) are plain HTML: the order dashboard lists the desks waiting for a waiter, the
 * statistics pages the day's settled bills and their totals.
 */
public class CloudCalls {
    private static final String NO_SHOP = "门店号不存在";

    private final CloudState state;

    private CloudCalls(CloudState state) {
        this.state = state;
    }

    public static void register(CloudService cloud, CloudState state) {
        CloudCalls c = new CloudCalls(state);
        // waiter login and scan orders
        c.both(cloud, "waiterLoginSaasMc", c::waiterLogin, false);
        c.both(cloud, "waitingConfirmDeskList", c::waitingConfirmDeskList, false);
        // cashiers, settings, menu
        c.both(cloud, "getCashierInfo", c::cashierInfo, true);
        c.both(cloud, "getCashiersForOpenDesk", c::cashierList, false);
        c.both(cloud, "getPaymentList", (d, req) -> ok("", state.payments), false);
        c.both(cloud, "getSetting", (d, req) -> ok("", state.clientSetting), true);
        c.both(cloud, "getAllTasteCateAndInfo", c::tastes, true);
        c.both(cloud, "getCatWithFoodList", c::menu, true);
        c.both(cloud, "getFoodInfo", c::foodInfo, true);
        c.both(cloud, "getFoodDisableList", c::soldOut, false);
        c.both(cloud, "getReasonList", c::reasons, true);
        c.both(cloud, "getPosLocateInfo", c::locateInfo, false);
        c.both(cloud, "addFailedCommand", c::addFailedCommand, false);
        c.both(cloud, "sendSmsVerifyCode", c::sendSms, false);
        c.both(cloud, "getLakalaFjzList", (d, req) -> ok("", CloudState.GSON.toJsonTree(state.lakalaRefunds)), true);
        c.both(cloud, "cancelLakalaFjz", (d, req) -> c.endLakalaRefund(req, "已取消反结账"), true);
        c.both(cloud, "setLakalaFjzSuccess", (d, req) -> c.endLakalaRefund(req, "反结账已完成"), true);
        // storage
        c.both(cloud, "getCjWareList", c::cjWares, false);
        c.both(cloud, "getCjList", c::cjList, false);
        c.both(cloud, "createNewCj", c::cjCreate, false);
        c.both(cloud, "deleteCjInfo", c::cjDelete, false);
        c.both(cloud, "createNewCjFlow", c::cjDeposit, false);
        c.both(cloud, "cjQuchu", c::cjTakeOut, false);
        c.both(cloud, "getCjFlowList", c::cjFlows, false);
        // orders and member cards
        c.both(cloud, "submitOrderPack", c::submitOrderPack, false);
        c.both(cloud, "cardInfoSAndSubmitOrderPack", c::cardPayAndSubmit, false);
        c.both(cloud, "searchCardInfo", c::searchCard, false);
        c.both(cloud, "getCardInfo", c::cardInfo, false);
        c.both(cloud, "cardConsume", c::cardConsume, false);
        c.both(cloud, "cardRefund", c::cardRefund, false);
        c.both(cloud, "cardInfoSEnd", c::cardEnd, false);
        cloud.on("api/cs/requestPayCSYccyWxCard", cs((d, req) -> guarded(c::wxCardPay, d, req)));
        // Douyin, Meituan, SaaS coupons
        c.both(cloud, "dyCouponPrepareV2", c::dyPrepare, false);
        c.both(cloud, "dyCouponConsumeV2", c::dyConsume, false);
        c.both(cloud, "dyCouponCancelV2", c::dyCancel, false);
        c.both(cloud, "dyCouponBatchCancelV2", c::dyBatchCancel, false);
        c.both(cloud, "mtCouponPrepare", c::mtPrepare, false);
        c.both(cloud, "mtCouponConsume", c::mtConsume, false);
        c.both(cloud, "mtCouponCancel", c::mtCancel, false);
        c.both(cloud, "getSaaSCouponListByMbNoOrCouponNo", c::saasList, false);
        c.both(cloud, "checkSaaSCoupon", c::saasCheck, false);
        c.both(cloud, "uncheckSaaSCoupon", c::saasUncheck, false);
        // app version check (UpdateChecker)
        cloud.on("api/app/version", (d, req) -> c.appVersion(req));
        // waiter pages
        cloud.page("mc/Waiter/WaiterOrderDashboardForApp.html", c::dashboardPage);
        cloud.page("mc/Waiter/WaiterFwyzlAppStatistical.html", c::statisticsPage);
        cloud.page("mc/Waiter/WaiterFwyzlAppStatisticalSkMode.html", c::statisticsPage);
    }

    /** The version on offer for the app named in the request. */
    private JsonObject appVersion(JsonObject req) {
        JsonObject v = state.appVersion;
        if (v == null || !str(v, "AppName").equals(str(req, "AppName"))) {
            return fail("没有这个应用的版本信息");
        }
        JsonObject o = v.deepCopy();
        o.remove("AppName");
        return ok("", o);
    }

    /** Registers the call at api/name, and with the cashier-service envelope at api/cs/name too. */
    private void both(CloudService cloud, String name, CloudService.Call call, boolean alsoCs) {
        CloudService.Call checked = (d, req) -> {
            // SaaS coupon calls name the shop DogNo, the others ShopNo
            String shop = req.has("DogNo") ? str(req, "DogNo") : str(req, "ShopNo");
            if (req.has("ShopNo") || req.has("DogNo")) {
                if (!d.dogNo.equals(shop)) {
                    return fail(NO_SHOP);
                }
            }
            return guarded(call, d, req);
        };
        cloud.on("api/" + name, checked);
        if (alsoCs) {
            cloud.on("api/cs/" + name, cs(checked));
        }
    }

    /** A request whose values have the wrong form is refused, as a server does. */
    private static JsonObject guarded(CloudService.Call call, ShopData d, JsonObject req) {
        try {
            return call.answer(d, req);
        } catch (RuntimeException e) {
            return fail("请求参数错误");
        }
    }

    /** The same answer in the cashier-service envelope: code, msg, val. */
    private static CloudService.Call cs(CloudService.Call call) {
        return (d, req) -> {
            JsonObject r = call.answer(d, req);
            JsonObject o = new JsonObject();
            o.addProperty("code", r.get("BizCode").getAsInt());
            o.add("msg", r.get("Message"));
            o.add("val", r.get("Data"));
            return o;
        };
    }

    // ---- waiter login and scan orders ----

    private JsonObject waiterLogin(ShopData d, JsonObject req) {
        Cashier c = d.cashiers.get(str(req, "CashierId"));
        if (c == null || !c.pass.equals(str(req, "CashierPass"))) {
            return fail("工号或密码错误");
        }
        Token t = new Token();
        t.cashierId = c.id;
        t.expires = LocalDateTime.now().plusMinutes(state.tokenMinutes);
        String token = UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(token, t);
        JsonObject data = new JsonObject();
        data.addProperty("Token", token);
        return ok("登录成功", data);
    }

    // The query is judged by its token alone: the waiter is the token's cashier.
    private JsonObject waitingConfirmDeskList(ShopData d, JsonObject req) {
        if (tokenCashier(d, str(req, "Token")) == null) {
            // an answered query with the message "408" and no desks: the app logs in again on it
            return ok("408", new JsonArray());
        }
        JsonArray list = new JsonArray();
        for (Desk desk : waitingDesks(d)) {
            JsonObject o = new JsonObject();
            o.addProperty("DeskNo", desk.no);
            o.addProperty("DeskName", desk.name);
            list.add(o);
        }
        return ok("", list);
    }

    /** The cashier of a live waiter token, or null for an unknown or expired one. */
    private Cashier tokenCashier(ShopData d, String token) {
        Token t = state.tokens.get(token);
        if (t == null || LocalDateTime.now().isAfter(t.expires)) {
            return null;
        }
        return d.cashiers.get(t.cashierId);
    }

    /** The shop's desks with a scan order waiting for a waiter. */
    private List<Desk> waitingDesks(ShopData d) {
        List<Desk> list = new ArrayList<>();
        for (String no : state.waitingDesks) {
            Desk desk = d.desks.get(no);
            if (desk != null) {
                list.add(desk);
            }
        }
        return list;
    }

    // ---- waiter pages ----

    /** The cashier of the request's mcToken cookie, or null. */
    private Cashier pageCashier(ShopData d, HttpExchange request) {
        List<String> cookies = request.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && "mcToken".equals(kv[0])) {
                        return tokenCashier(d, kv[1]);
                    }
                }
            }
        }
        return null;
    }

    private static CloudService.Served page(int status, String title, String body) {
        return CloudService.Served.html(status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
    }

    private static CloudService.Served notLoggedIn() {
        return page(401, "未登录", "<p>登录已过期，请重新登录</p>");
    }

    private static String esc(String v) {
        return ShopServer.Reply.esc(v);
    }

    /** The desks waiting for the token's cashier to confirm their scan orders. */
    private CloudService.Served dashboardPage(ShopData d, HttpExchange request) {
        Cashier c = pageCashier(d, request);
        if (c == null) {
            return notLoggedIn();
        }
        StringBuilder sb = new StringBuilder("<p>服务员：" + esc(c.name) + "</p>");
        List<Desk> desks = waitingDesks(d);
        if (desks.isEmpty()) {
            sb.append("<p>暂无新订单</p>");
        } else {
            sb.append("<ul>");
            for (Desk desk : desks) {
                sb.append("<li>").append(esc(desk.name)).append("（").append(esc(desk.no)).append("）待确认</li>");
            }
            sb.append("</ul>");
        }
        return page(200, "新订单", sb.toString());
    }

    /** Today's settled bills (their BillNo holds the date) with their amounts and the totals. */
    private CloudService.Served statisticsPage(ShopData d, HttpExchange request) {
        Cashier c = pageCashier(d, request);
        if (c == null) {
            return notLoggedIn();
        }
        LocalDate day = LocalDate.now();
        String today = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        StringBuilder sb = new StringBuilder("<p>" + day + " 收银员：" + esc(c.name) + "</p>"
                + "<table border=\"1\"><tr><th>单号</th><th>桌台</th><th>消费</th><th>优惠</th><th>实收</th></tr>");
        int count = 0;
        double sub = 0;
        double discount = 0;
        double paid = 0;
        for (Bill bill : d.closedBills.values()) {
            if (bill.billNo == null || !bill.billNo.startsWith(d.dogNo + today)) {
                continue;
            }
            Desk desk = bill.quick ? null : d.desks.get(bill.deskNo);
            sb.append("<tr><td>").append(esc(bill.billNo))
                    .append("</td><td>").append(desk == null ? "快餐" : esc(desk.name))
                    .append("</td><td>").append(fmt(bill.subTotal()))
                    .append("</td><td>").append(fmt(bill.discount))
                    .append("</td><td>").append(fmt(bill.paid)).append("</td></tr>");
            count++;
            sub += bill.subTotal();
            discount += bill.discount;
            paid += bill.paid;
        }
        sb.append("<tr><th>合计</th><th>").append(count).append("单</th><th>").append(fmt(sub))
                .append("</th><th>").append(fmt(discount)).append("</th><th>").append(fmt(paid))
                .append("</th></tr></table>");
        return page(200, "营业统计", sb.toString());
    }

    // ---- cashiers, settings, menu ----

    /** The cashier's data file entry, rights and discount limits included, without the password. */
    private static JsonObject cashierJson(ShopData d, String id) {
        for (JsonElement e : d.raw.getAsJsonArray("cashiers")) {
            JsonObject o = e.getAsJsonObject();
            if (id.equals(str(o, "CashierId"))) {
                JsonObject copy = o.deepCopy();
                copy.remove("CashierPass");
                return copy;
            }
        }
        return null;
    }

    private JsonObject cashierInfo(ShopData d, JsonObject req) {
        Cashier c = d.cashiers.get(str(req, "CashierId"));
        if (c == null || !c.pass.equals(str(req, "CashierPass"))) {
            return fail("工号或密码错误");
        }
        return ok("", cashierJson(d, c.id));
    }

    /** The cashiers a table may be opened under, with the password the app sends as that cashier. */
    private JsonObject cashierList(ShopData d, JsonObject req) {
        JsonArray list = new JsonArray();
        for (Cashier c : d.cashiers.values()) {
            JsonObject o = cashierJson(d, c.id);
            o.addProperty("CashierPass", c.pass);
            list.add(o);
        }
        return ok("", list);
    }

    private JsonObject tastes(ShopData d, JsonObject req) {
        JsonArray list = new JsonArray();
        for (JsonElement e : d.raw.getAsJsonArray("tasteCategories")) {
            JsonObject cat = e.getAsJsonObject();
            boolean required = cat.has("IsRequired") && cat.get("IsRequired").getAsBoolean();
            JsonObject o = new JsonObject();
            o.addProperty("TasteCatNo", str(cat, "TasteCatNo"));
            o.addProperty("TasteCatName", str(cat, "TasteCatName"));
            o.addProperty("IsOrderPackStyle", state.orderPackTasteCatNos.contains(str(cat, "TasteCatNo")));
            JsonArray tastes = new JsonArray();
            for (JsonElement te : cat.getAsJsonArray("TasteList")) {
                JsonObject t = te.getAsJsonObject().deepCopy();
                t.addProperty("IsRequired", required);
                tastes.add(t);
            }
            o.add("TasteList", tastes);
            list.add(o);
        }
        return ok("", list);
    }

    /** The data file's food entry with its live sold-out state; null when unknown. */
    private static JsonObject foodJson(ShopData d, String foodNo) {
        Food food = d.foods.get(foodNo);
        if (food == null) {
            return null;
        }
        for (JsonElement e : d.raw.getAsJsonArray("foods")) {
            JsonObject o = e.getAsJsonObject();
            if (foodNo.equals(str(o, "FoodNo"))) {
                JsonObject copy = o.deepCopy();
                copy.remove("TasteCatNos");
                // the tastes of the food's taste categories come bound to it
                JsonArray bound = new JsonArray();
                for (JsonElement catNo : o.has("TasteCatNos") ? o.getAsJsonArray("TasteCatNos") : new JsonArray()) {
                    for (JsonElement c : d.raw.getAsJsonArray("tasteCategories")) {
                        JsonObject cat = c.getAsJsonObject();
                        if (!catNo.getAsString().equals(str(cat, "TasteCatNo"))) {
                            continue;
                        }
                        for (JsonElement t : cat.getAsJsonArray("TasteList")) {
                            JsonObject b = t.getAsJsonObject().deepCopy();
                            b.addProperty("IsBind", true);
                            b.addProperty("IsRequired", cat.has("IsRequired") && cat.get("IsRequired").getAsBoolean());
                            bound.add(b);
                        }
                    }
                }
                if (bound.size() > 0) {
                    copy.add("TasteList", bound);
                }
                copy.addProperty("IsSellout", food.soldOut);
                // the food's category and its place in the menu
                Category cat = d.categories.get(food.cateNo);
                copy.addProperty("CurrCateName", cat == null ? "" : cat.name);
                copy.addProperty("CurrCateClientIndex", new ArrayList<>(d.categories.keySet()).indexOf(food.cateNo) + 1);
                return copy;
            }
        }
        return null;
    }

    private JsonObject menu(ShopData d, JsonObject req) {
        JsonArray list = new JsonArray();
        for (Category cat : d.categories.values()) {
            JsonArray foods = new JsonArray();
            for (Food f : d.foods.values()) {
                if (cat.no.equals(f.cateNo)) {
                    foods.add(foodJson(d, f.no));
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("No", cat.no);
            o.addProperty("Name", cat.name);
            o.addProperty("isBigCate", false);
            o.add("FoodList", foods);
            list.add(o);
        }
        return ok("", list);
    }

    private JsonObject foodInfo(ShopData d, JsonObject req) {
        JsonObject food = foodJson(d, str(req, "FoodNo"));
        return food == null ? fail("菜品不存在") : ok("", food);
    }

    private JsonObject soldOut(ShopData d, JsonObject req) {
        JsonArray list = new JsonArray();
        for (Food f : d.foods.values()) {
            if (f.soldOut) {
                JsonObject o = new JsonObject();
                o.addProperty("FoodNo", f.no);
                o.addProperty("FoodName", f.name);
                list.add(o);
            }
        }
        return ok("", list);
    }

    private JsonObject reasons(ShopData d, JsonObject req) {
        JsonArray list = new JsonArray();
        d.reasons.forEach((no, name) -> list.add(nameNo("ReasonNo", no, "ReasonName", name)));
        return ok("", list);
    }

    private JsonObject locateInfo(ShopData d, JsonObject req) {
        JsonArray big = new JsonArray();
        for (JsonElement e : d.raw.getAsJsonArray("bigCategories")) {
            JsonObject o = e.getAsJsonObject();
            big.add(nameNo("No", str(o, "No"), "Name", str(o, "Name")));
        }
        JsonArray small = new JsonArray();
        d.categories.values().forEach(c -> small.add(nameNo("No", c.no, "Name", c.name)));
        JsonArray desks = new JsonArray();
        d.desks.values().forEach(x -> desks.add(nameNo("No", x.no, "Name", x.name)));
        JsonArray rooms = new JsonArray();
        d.rooms.values().forEach(r -> rooms.add(nameNo("No", r.no, "Name", r.name)));
        JsonObject o = new JsonObject();
        o.add("BCatList", big);
        o.add("SCatList", small);
        o.add("DeskList", desks);
        o.add("RoomList", rooms);
        return ok("", o);
    }

    private JsonObject addFailedCommand(ShopData d, JsonObject req) {
        if (str(req, "Content").isEmpty()) {
            return fail("内容为空");
        }
        JsonObject kept = req.deepCopy();
        String id = state.nextNo("FC");
        kept.addProperty("Id", id);
        state.failedCommands.add(kept);
        return ok("已记录", new JsonPrimitive(id));
    }

    private JsonObject sendSms(ShopData d, JsonObject req) {
        if (!str(state.clientSetting, "Cert").equals(str(req, "Cert"))) {
            return fail("短信凭证无效");
        }
        if (!str(req, "Mobile").matches("1\\d{10}")) {
            return fail("手机号码错误");
        }
        if (str(req, "Code").isEmpty()) {
            return fail("验证码为空");
        }
        state.smsSent.add(req.deepCopy());
        return ok("验证码已发送", JsonNull.INSTANCE);
    }

    private JsonObject endLakalaRefund(JsonObject req, String done) {
        String no = str(req, "OutTradeNo");
        for (JsonObject o : state.lakalaRefunds) {
            if (no.equals(str(o, "OutTradeNo"))) {
                state.lakalaRefunds.remove(o);
                return ok(done, JsonNull.INSTANCE);
            }
        }
        return fail("反结账记录不存在");
    }

    // ---- storage (寄存) ----

    private JsonObject cjWares(ShopData d, JsonObject req) {
        JsonArray list = new JsonArray();
        state.wares.forEach((no, name) -> list.add(nameNo("No", no, "Name", name)));
        return ok("", list);
    }

    private JsonObject cjList(ShopData d, JsonObject req) {
        String key = str(req, "Keyword").trim();
        String st = str(req, "JcState");
        String loc = str(req, "JcLocNo");
        List<Object> found = new ArrayList<>();
        for (JcRecord r : state.jcRecords.values()) {
            boolean keyOk = key.isEmpty() || r.JcFlowNo.contains(key) || r.CustName.contains(key)
                    || r.CustTel.contains(key) || key.equals(r.MbNo);
            if (keyOk && (st.isEmpty() || st.equals(String.valueOf(r.JcState))) && (loc.isEmpty() || loc.equals(r.JcLocNo))) {
                found.add(r);
            }
        }
        return ok("", page(found, req));
    }

    private JsonObject cjCreate(ShopData d, JsonObject req) {
        String loc = str(req, "JcLocNo");
        if (str(req, "CustName").trim().isEmpty() && str(req, "CustTel").trim().isEmpty()) {
            return fail("请填写寄存人姓名或电话");
        }
        if (!loc.isEmpty() && !state.wares.containsKey(loc)) {
            return fail("寄存位置不存在");
        }
        String mbNo = str(req, "MbNo");
        if (!mbNo.isEmpty() && state.memberByNo(mbNo) == null) {
            return fail("会员不存在");
        }
        JcRecord r = new JcRecord();
        r.JcFlowNo = state.nextNo("JC");
        r.JcLocNo = loc;
        r.JcLocName = state.wares.getOrDefault(loc, "");
        r.CustName = str(req, "CustName");
        r.CustTel = str(req, "CustTel");
        r.CustManId = str(req, "CustManId");
        r.CustAddr = str(req, "CustAddr");
        r.MbNo = mbNo;
        r.OperId = str(req, "OperId");
        r.OperDate = CloudState.now();
        r.Remark = str(req, "Remark");
        r.updateState();
        // newest first
        List<JcRecord> old = new ArrayList<>(state.jcRecords.values());
        state.jcRecords.clear();
        state.jcRecords.put(r.JcFlowNo, r);
        old.forEach(x -> state.jcRecords.put(x.JcFlowNo, x));
        return ok("寄存单已创建", new JsonPrimitive(r.JcFlowNo));
    }

    private JsonObject cjDelete(ShopData d, JsonObject req) {
        JcRecord r = state.jcRecords.get(str(req, "JcFlowNo"));
        if (r == null) {
            return fail("寄存单不存在");
        }
        r.updateState();
        if (r.JcState == 0) {
            return fail("寄存单还有未取的物品，不能删除");
        }
        state.jcRecords.remove(r.JcFlowNo);
        return ok("寄存单已删除", JsonNull.INSTANCE);
    }

    private JsonObject cjDeposit(ShopData d, JsonObject req) {
        JcRecord r = state.jcRecords.get(str(req, "JcFlowNo"));
        if (r == null) {
            return fail("寄存单不存在");
        }
        if (str(req, "PluNo").isEmpty()) {
            return fail("请选择寄存的物品");
        }
        Double qty = num(req, "JcQty");
        if (qty == null || qty < 0.0001) {
            return fail("寄存数量必须大于0");
        }
        Double price = num(req, "SalePrice");
        Double cost = num(req, "JcCost");
        Double days = num(req, "JcValidDay");
        if (cost == null || cost < 0) {
            return fail("寄存费用错误");
        }
        Member member = state.memberByNo(r.MbNo);
        JcFlow f = new JcFlow();
        f.ItemSeq = r.nextSeq++;
        f.JcFlag = -1;
        f.PluNo = str(req, "PluNo");
        f.PluName = str(req, "PluName");
        f.UnitName = str(req, "UnitName");
        f.SalePrice = price == null ? 0 : price;
        f.SaleAmt = ShopData.round2(f.SalePrice * qty);
        f.JcQty = qty;
        f.JcCost = cost;
        f.JcValidDay = days == null ? 0 : days.intValue();
        f.JcMark = str(req, "JcMark");
        f.MbNo = r.MbNo;
        f.MbName = member == null ? r.CustName : member.MbName;
        f.OperId = str(req, "OperId");
        f.OperDate = CloudState.now();
        r.flows.add(f);
        r.updateState();
        return ok("寄存成功", JsonNull.INSTANCE);
    }

    private JsonObject cjTakeOut(ShopData d, JsonObject req) {
        JcRecord r = state.jcRecords.get(str(req, "JcFlowNo"));
        if (r == null) {
            return fail("寄存单不存在");
        }
        JcFlow f = null;
        for (JcFlow x : r.flows) {
            if (x.JcFlag == -1 && String.valueOf(x.ItemSeq).equals(str(req, "ItemSeq")) && x.PluNo.equals(str(req, "PluNo"))) {
                f = x;
            }
        }
        if (f == null) {
            return fail("寄存物品不存在");
        }
        Double qty = num(req, "Qty");
        if (qty == null || qty < 0.0001) {
            return fail("取出数量必须大于0");
        }
        double left = f.JcQty - f.JcTkQty;
        if (qty > left + 0.0001) {
            return fail(String.format(Locale.CHINA, "取出数量超过剩余数量(剩余%s)", fmt(left)));
        }
        Double cost = num(req, "JcCostReal");
        f.JcTkQty = ShopData.round2(f.JcTkQty + qty);
        state.withdrawal(r, f, qty, cost == null ? 0 : cost, str(req, "OperId"));
        r.updateState();
        return ok("取出成功", JsonNull.INSTANCE);
    }

    private JsonObject cjFlows(ShopData d, JsonObject req) {
        JcRecord r = state.jcRecords.get(str(req, "JcFlowNo"));
        if (r == null) {
            return fail("寄存单不存在");
        }
        boolean depositsOnly = req.has("FlowType") && req.get("FlowType").getAsInt() == -1;
        List<Object> rows = new ArrayList<>();
        for (JcFlow f : r.flows) {
            if (!depositsOnly || f.JcFlag == -1) {
                rows.add(f);
            }
        }
        return ok("", page(rows, req));
    }

    /** Page (from 0) of PageSize rows. */
    private static JsonArray page(List<Object> rows, JsonObject req) {
        int size = req.has("PageSize") ? Math.max(1, req.get("PageSize").getAsInt()) : 30;
        int from = (req.has("Page") ? Math.max(0, req.get("Page").getAsInt()) : 0) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < rows.size() && i < from + size; i++) {
            list.add(CloudState.GSON.toJsonTree(rows.get(i)));
        }
        return list;
    }

    // ---- orders and member cards ----

    private static JsonObject cardJson(Member m, double cost, double addScore) {
        JsonObject o = new JsonObject();
        o.addProperty("CardID", m.CardID);
        o.addProperty("MbNo", m.MbNo);
        o.addProperty("MbName", m.MbName);
        o.addProperty("MbMobile", m.Mobile);
        o.addProperty("CardCurrAmt", m.CardCurrAmt);
        o.addProperty("CardCurrScore", m.CardCurrScore);
        o.addProperty("CardCostAmt", cost);
        o.addProperty("AddScore2", addScore);
        return o;
    }

    private double scoreFor(double amount) {
        return Math.floor(amount * state.scorePerYuan);
    }

    /** Takes amount from the card under tradeNo; a resent trade number is answered as the first. */
    private JsonObject pay(Member m, String amountText, String tradeNo) {
        if (tradeNo.isEmpty()) {
            return fail("交易号为空");
        }
        CardPay done = state.cardPays.get(tradeNo);
        if (done != null) {
            return done.cardId.equals(m.CardID) && !done.refunded
                    ? ok("支付成功", cardJson(m, done.amount, done.addScore)) : fail("交易号重复");
        }
        Double amount = parseNum(amountText);
        if (amount == null || amount < 0.005) {
            return fail("支付金额错误");
        }
        amount = ShopData.round2(amount);
        if (m.CardCurrAmt + 0.0001 < amount) {
            return fail(String.format(Locale.CHINA, "余额不足，卡内余额%s元", fmt(m.CardCurrAmt)));
        }
        CardPay p = new CardPay();
        p.cardId = m.CardID;
        p.amount = amount;
        p.addScore = scoreFor(amount);
        m.CardCurrAmt = ShopData.round2(m.CardCurrAmt - amount);
        m.CardCurrScore += p.addScore;
        state.cardPays.put(tradeNo, p);
        return ok("支付成功", cardJson(m, p.amount, p.addScore));
    }

    private JsonObject submitOrderPack(ShopData d, JsonObject req) {
        String flowNo = str(req, "FlowNo");
        if (flowNo.isEmpty()) {
            return fail("流水号为空");
        }
        Double done = state.orderPacks.get(flowNo);
        if (done == null) {
            if (!hasRows(str(req, "OrderList"))) {
                return fail("订单没有菜品");
            }
            Double amount = parseNum(str(req, "PayAmt"));
            if (amount == null || amount < 0) {
                return fail("支付金额错误");
            }
            String cardNo = str(req, "CardID").isEmpty() ? str(req, "MbNo") : str(req, "CardID");
            Member m = state.findCard(cardNo);
            if (!cardNo.isEmpty() && m == null) {
                return fail("会员卡不存在");
            }
            done = m == null ? 0 : scoreFor(amount);
            if (m != null) {
                m.CardCurrScore += done;
            }
            state.orderPacks.put(flowNo, done);
        }
        JsonObject o = new JsonObject();
        o.addProperty("AddScore", done);
        return ok("提交成功", o);
    }

    private JsonObject cardPayAndSubmit(ShopData d, JsonObject req) {
        Member m = state.findCard(str(req, "CardID"));
        if (m == null) {
            return fail("会员卡不存在");
        }
        if (!hasRows(str(req, "OrderList"))) {
            return fail("订单没有菜品");
        }
        String flowNo = str(req, "FlowNo");
        if (flowNo.isEmpty()) {
            return fail("流水号为空");
        }
        // a resent order is not paid twice
        String paidUnder = state.cardOrderPacks.get(flowNo);
        CardPay paid = paidUnder == null ? null : state.cardPays.get(paidUnder);
        if (paid != null && !paid.refunded) {
            return paid.cardId.equals(m.CardID) ? ok("支付成功", cardJson(m, paid.amount, paid.addScore)) : fail("该订单已支付");
        }
        JsonObject reply = pay(m, str(req, "PayAmt"), str(req, "TradeNo"));
        if (reply.get("BizCode").getAsInt() == 1) {
            state.cardOrderPacks.put(flowNo, str(req, "TradeNo"));
        }
        return reply;
    }

    private JsonObject searchCard(ShopData d, JsonObject req) {
        String key = str(req, "Keyword").trim();
        if (key.isEmpty()) {
            return fail("请输入卡号、手机号或姓名");
        }
        JsonArray list = new JsonArray();
        for (Member m : state.members.values()) {
            if (key.equals(m.CardID) || key.equals(m.MbNo) || key.equals(m.Mobile) || m.MbName.contains(key)) {
                JsonObject o = new JsonObject();
                o.addProperty("MbNo", m.MbNo);
                o.addProperty("MbName", m.MbName);
                o.addProperty("Mobile", m.Mobile);
                o.addProperty("CardID", m.CardID);
                o.addProperty("CardType", m.CardType);
                o.addProperty("SellWay", m.SellWay);
                list.add(o);
            }
        }
        return ok("", list);
    }

    private JsonObject cardInfo(ShopData d, JsonObject req) {
        Member m = state.findCard(str(req, "CardNo"));
        return m == null ? fail("会员卡不存在") : ok("", cardJson(m, 0, 0));
    }

    private JsonObject cardConsume(ShopData d, JsonObject req) {
        Member m = state.findCard(str(req, "CardID"));
        return m == null ? fail("会员卡不存在") : pay(m, str(req, "PayAmt"), str(req, "TradeNo"));
    }

    private JsonObject cardRefund(ShopData d, JsonObject req) {
        Member m = state.findCard(str(req, "CardID"));
        if (m == null) {
            return fail("会员卡不存在");
        }
        String refundNo = str(req, "RefundNo");
        String tradeNo = str(req, "TradeNo");
        CardPay p = state.cardPays.get(tradeNo);
        if (p == null || !p.cardId.equals(m.CardID)) {
            return fail("原支付记录不存在");
        }
        if (tradeNo.equals(state.cardRefunds.get(refundNo))) {
            return ok("撤销成功", cardJson(m, p.amount, p.addScore));
        }
        if (p.refunded) {
            return fail("该笔支付已撤销");
        }
        p.refunded = true;
        m.CardCurrAmt = ShopData.round2(m.CardCurrAmt + p.amount);
        m.CardCurrScore = Math.max(0, m.CardCurrScore - p.addScore);
        state.cardRefunds.put(refundNo, tradeNo);
        return ok("撤销成功", cardJson(m, p.amount, p.addScore));
    }

    private JsonObject cardEnd(ShopData d, JsonObject req) {
        Member m = state.findCard(str(req, "CardID"));
        if (m == null) {
            return fail("会员卡不存在");
        }
        CardPay p = state.cardPays.get(str(req, "TradeNo"));
        if (p == null || !p.cardId.equals(m.CardID)) {
            return fail("原支付记录不存在");
        }
        if (p.refunded) {
            return fail("该笔支付已撤销");
        }
        p.billNo = str(req, "BillNo");
        return ok("", cardJson(m, p.amount, p.addScore));
    }

    /** val "flowNo|balance". */
    private JsonObject wxCardPay(ShopData d, JsonObject req) {
        if (!d.dogNo.equals(str(req, "ShopNo"))) {
            return fail(NO_SHOP);
        }
        Member m = state.findCard(str(req, "CardNo"));
        if (m == null) {
            return fail("会员卡不存在");
        }
        Double score = parseNum(str(req, "UsedScore"));
        if (score == null || score < 0 || score > m.CardCurrScore) {
            return fail("积分不足");
        }
        String flowNo = state.nextNo("CS");
        JsonObject reply = pay(m, str(req, "PayAmt"), flowNo);
        if (reply.get("BizCode").getAsInt() != 1) {
            return reply;
        }
        m.CardCurrScore -= score;
        return ok("支付成功", new JsonPrimitive(flowNo + "|" + fmt(m.CardCurrAmt)));
    }

    // ---- Douyin coupons ----

    private DyCoupon dyByCodeOrUrl(JsonObject req) {
        String code = str(req, "Code").trim();
        String url = str(req, "Url").trim();
        for (DyCoupon c : state.dyCoupons.values()) {
            if ((!code.isEmpty() && code.equals(c.Code)) || (!url.isEmpty() && url.equals(c.Url))) {
                return c;
            }
        }
        return null;
    }

    private JsonObject dyPrepare(ShopData d, JsonObject req) {
        DyCoupon scanned = dyByCodeOrUrl(req);
        if (scanned == null) {
            return fail("券码不存在");
        }
        if (!scanned.usable()) {
            return fail("券已使用");
        }
        // the scanned coupon first, then the order's other usable ones
        List<DyCoupon> offered = new ArrayList<>();
        offered.add(scanned);
        for (DyCoupon c : state.dyCoupons.values()) {
            if (c != scanned && c.OrderId.equals(scanned.OrderId) && c.usable()) {
                offered.add(c);
            }
        }
        String token = "DYVT" + UUID.randomUUID().toString().replace("-", "");
        List<String> codes = new ArrayList<>();
        JsonArray certs = new JsonArray();
        for (DyCoupon c : offered) {
            codes.add(c.EncryptedCode);
            JsonObject sku = new JsonObject();
            sku.addProperty("title", c.Title);
            sku.addProperty("third_sku_id", c.ThirdSkuId);
            sku.addProperty("groupon_type", c.GrouponType);
            sku.addProperty("market_price", c.MarketPrice);
            JsonObject amount = new JsonObject();
            amount.addProperty("coupon_pay_amount", c.PayAmount);
            JsonObject cert = new JsonObject();
            cert.addProperty("encrypted_code", c.EncryptedCode);
            cert.add("sku", sku);
            cert.add("amount", amount);
            if (c.TimesCount > 0) {
                JsonObject card = new JsonObject();
                card.addProperty("times_count", c.TimesCount);
                card.addProperty("times_used", c.TimesUsed);
                cert.add("time_card", card);
            } else {
                cert.add("time_card", JsonNull.INSTANCE);
            }
            certs.add(cert);
        }
        state.dyVerifyTokens.put(token, codes);
        JsonObject inner = new JsonObject();
        inner.addProperty("verify_token", token);
        inner.add("certificates", certs);
        JsonObject data = new JsonObject();
        data.add("data", inner);
        return ok("验券准备成功", data);
    }

    private DyCoupon dyByEncrypted(String encrypted) {
        for (DyCoupon c : state.dyCoupons.values()) {
            if (c.EncryptedCode.equals(encrypted)) {
                return c;
            }
        }
        return null;
    }

    private JsonObject dyConsume(ShopData d, JsonObject req) {
        List<String> offered = state.dyVerifyTokens.get(str(req, "VerifyToken"));
        if (offered == null) {
            return fail("验券准备已失效，请重新查询");
        }
        List<String> codes = strings(req, "EncryptedCodes");
        if (codes.isEmpty()) {
            return fail("没有要核销的券");
        }
        // every use is checked before any is made; a time card may be used several times at once
        List<DyCoupon> uses = new ArrayList<>();
        for (String enc : codes) {
            DyCoupon c = dyByEncrypted(enc);
            if (c == null || !offered.contains(enc)) {
                return fail("券码不存在");
            }
            int already = 0;
            for (DyCoupon u : uses) {
                already += u == c ? 1 : 0;
            }
            boolean ok = c.TimesCount > 0 ? c.TimesUsed + already < c.TimesCount : !c.Used && already == 0;
            if (!ok) {
                return fail("券已使用");
            }
            uses.add(c);
        }
        JsonArray results = new JsonArray();
        for (DyCoupon c : uses) {
            if (c.TimesCount > 0) {
                c.TimesUsed++;
            } else {
                c.Used = true;
            }
            DyVerify v = new DyVerify();
            v.verifyId = state.nextNo("DYV");
            v.code = c.Code;
            v.certificateId = "DYC" + c.Code;
            v.orderId = c.OrderId;
            state.dyVerifies.put(v.verifyId, v);
            JsonObject r = new JsonObject();
            r.addProperty("origin_code", c.Code);
            r.addProperty("verify_id", v.verifyId);
            r.addProperty("certificate_id", v.certificateId);
            r.addProperty("order_id", v.orderId);
            results.add(r);
        }
        state.dyVerifyTokens.remove(str(req, "VerifyToken"));
        JsonObject inner = new JsonObject();
        inner.add("verify_results", results);
        JsonObject data = new JsonObject();
        data.add("data", inner);
        return ok("验券成功", data);
    }

    private void dyUndo(DyVerify v) {
        DyCoupon c = state.dyCoupons.get(v.code);
        if (c.TimesCount > 0) {
            c.TimesUsed = Math.max(0, c.TimesUsed - 1);
        } else {
            c.Used = false;
        }
        v.cancelled = true;
    }

    private JsonObject dyCancel(ShopData d, JsonObject req) {
        DyVerify v = state.dyVerifies.get(str(req, "VerifyId"));
        String cert = str(req, "CertificateId");
        // the second number is the certificate or the order of that verification
        if (v == null || !(cert.isEmpty() || cert.equals(v.certificateId) || cert.equals(v.orderId))) {
            return fail("核销记录不存在");
        }
        if (v.cancelled) {
            return fail("该券已撤销");
        }
        dyUndo(v);
        return ok("撤销成功", new JsonPrimitive("OK"));
    }

    private JsonObject dyBatchCancel(ShopData d, JsonObject req) {
        List<String> ids = strings(req, "VerifyIds");
        if (ids.isEmpty()) {
            return fail("没有要撤销的券");
        }
        List<DyVerify> found = new ArrayList<>();
        for (String id : ids) {
            DyVerify v = state.dyVerifies.get(id);
            if (v == null || !v.orderId.equals(str(req, "OrderId"))) {
                return fail("核销记录不存在");
            }
            if (v.cancelled) {
                return fail("该券已撤销");
            }
            found.add(v);
        }
        found.forEach(this::dyUndo);
        return ok("撤销成功", new JsonPrimitive("OK"));
    }

    // ---- Meituan coupons ----

    /** The unused coupons of c's order, c first. */
    private List<MtCoupon> mtUsable(MtCoupon c) {
        List<MtCoupon> list = new ArrayList<>();
        list.add(c);
        for (MtCoupon x : state.mtCoupons.values()) {
            if (x != c && !x.Used && x.OrderId.equals(c.OrderId)) {
                list.add(x);
            }
        }
        return list;
    }

    private JsonObject mtPrepare(ShopData d, JsonObject req) {
        MtCoupon c = state.mtCoupons.get(str(req, "CouponCode").trim());
        if (c == null) {
            return fail("券码不存在");
        }
        if (c.Used) {
            return fail("券已使用");
        }
        JsonObject o = new JsonObject();
        o.addProperty("dealTitle", c.DealTitle);
        o.addProperty("dealValue", c.DealValue);
        o.addProperty("dealPrice", c.DealPrice);
        o.addProperty("count", mtUsable(c).size());
        o.addProperty("minConsume", 1);
        o.addProperty("vourcher", c.Voucher);
        o.addProperty("thirdProductId", c.ThirdProductId);
        return ok("验券准备成功", o);
    }

    private JsonObject mtConsume(ShopData d, JsonObject req) {
        String requestId = str(req, "RequestId");
        JsonObject done = state.mtConsumes.get(requestId);
        if (done != null) {
            return done;
        }
        MtCoupon c = state.mtCoupons.get(str(req, "CouponCode").trim());
        if (c == null) {
            return fail("券码不存在");
        }
        if (c.Used) {
            return fail("券已使用");
        }
        Double count = parseNum(str(req, "Count"));
        if (count == null || count < 1 || count != Math.floor(count)) {
            return fail("核销数量错误");
        }
        List<MtCoupon> usable = mtUsable(c);
        if (count > usable.size()) {
            return fail(String.format(Locale.CHINA, "可核销的券只有%d张", usable.size()));
        }
        JsonArray codes = new JsonArray();
        for (int i = 0; i < count; i++) {
            usable.get(i).Used = true;
            codes.add(usable.get(i).Code);
        }
        JsonObject o = new JsonObject();
        o.addProperty("dealTitle", c.DealTitle);
        o.addProperty("dealValue", c.DealValue);
        o.add("couponCodes", codes);
        JsonObject reply = ok("验券成功", o);
        if (!requestId.isEmpty()) {
            state.mtConsumes.put(requestId, reply);
        }
        return reply;
    }

    private JsonObject mtCancel(ShopData d, JsonObject req) {
        MtCoupon c = state.mtCoupons.get(str(req, "CouponCode").trim());
        if (c == null) {
            return fail("券码不存在");
        }
        if (!c.Used) {
            return fail("该券未核销");
        }
        c.Used = false;
        return ok("撤销成功", new JsonPrimitive("OK"));
    }

    // ---- SaaS coupons ----

    private JsonObject saasList(ShopData d, JsonObject req) {
        String no = str(req, "MbNoOrCouponNo").trim();
        SaasCoupon one = state.saasCoupons.get(no);
        if (one != null) {
            if (one.left() < 0.005) {
                return fail("券已使用");
            }
            JsonArray list = new JsonArray();
            list.add(CloudState.GSON.toJsonTree(one));
            return ok("", list);
        }
        Member m = state.findCard(no);
        if (m == null) {
            return fail("会员或券号不存在");
        }
        JsonArray list = new JsonArray();
        for (SaasCoupon c : state.saasCoupons.values()) {
            if (m.MbNo.equals(c.MbNo) && c.left() >= 0.005) {
                list.add(CloudState.GSON.toJsonTree(c));
            }
        }
        return list.isEmpty() ? fail("该会员没有可用的券") : ok("", list);
    }

    private JsonObject saasCheck(ShopData d, JsonObject req) {
        SaasCoupon c = state.saasCoupons.get(str(req, "CpBarcode"));
        if (c == null) {
            return fail("券号不存在");
        }
        if (c.left() < 0.005) {
            return fail("券已使用");
        }
        Double amount = parseNum(str(req, "CouponAmt"));
        if (amount == null || amount < 0.005) {
            return fail("用券金额错误");
        }
        Double sub = parseNum(str(req, "SubAmt"));
        if (c.CpLmtAmt > 0 && (sub == null || sub + 0.0001 < c.CpLmtAmt)) {
            return fail(String.format(Locale.CHINA, "消费满%s元才能使用", fmt(c.CpLmtAmt)));
        }
        // a stored-value coupon pays up to what is left; any other coupon is used up at once
        if ("A".equals(c.CpType)) {
            if (amount > c.left() + 0.0001) {
                return fail(String.format(Locale.CHINA, "券余额不足，余额%s元", fmt(c.left())));
            }
            c.CpUsedAmt = ShopData.round2(c.CpUsedAmt + amount);
        } else {
            c.CpUsedAmt = c.CpCardAmt;
        }
        SaasCheck check = new SaasCheck();
        check.couponNo = c.CpBarcode;
        check.posFlowNo = str(req, "PosFlowNo");
        check.amount = ShopData.round2(amount);
        state.saasChecks.add(check);
        return ok("用券成功", new JsonPrimitive(c.CpBarcode));
    }

    private JsonObject saasUncheck(ShopData d, JsonObject req) {
        SaasCoupon c = state.saasCoupons.get(str(req, "CpBarcode"));
        if (c == null) {
            return fail("券号不存在");
        }
        Double amount = parseNum(str(req, "CouponAmt"));
        String flowNo = str(req, "PosFlowNo");
        SaasCheck found = null;
        for (SaasCheck x : state.saasChecks) {
            if (!x.cancelled && x.couponNo.equals(c.CpBarcode) && (flowNo.isEmpty() || flowNo.equals(x.posFlowNo))
                    && (amount == null || Math.abs(x.amount - amount) < 0.005)) {
                found = x;
            }
        }
        if (found == null) {
            return fail("该券没有使用记录");
        }
        found.cancelled = true;
        c.CpUsedAmt = "A".equals(c.CpType) ? ShopData.round2(Math.max(0, c.CpUsedAmt - found.amount)) : 0;
        return ok("已撤销用券", new JsonPrimitive(c.CpBarcode));
    }

    // ---- helpers ----

    private static JsonObject nameNo(String k1, String v1, String k2, String v2) {
        JsonObject o = new JsonObject();
        o.addProperty(k1, v1);
        o.addProperty(k2, v2);
        return o;
    }

    private static Double num(JsonObject req, String key) {
        return parseNum(str(req, key));
    }

    private static Double parseNum(String text) {
        try {
            double v = Double.parseDouble(text.trim());
            return Double.isNaN(v) || Double.isInfinite(v) ? null : v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> strings(JsonObject req, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = req.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonNull()) {
                    list.add(x.getAsString());
                }
            }
        }
        return list;
    }

    /** Whether the text is a JSON array with at least one row. */
    private static boolean hasRows(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonArray() && e.getAsJsonArray().size() > 0;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    private static String fmt(double v) {
        return String.format(Locale.CHINA, "%.2f", v);
    }
}
