// Stand-in for the shop server and the cloud service, used by tests and the start command.
// Not part of the app. This file: the shop server's XML commands (POST /ClientCommand).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.ShopData.Bill;
import standin.ShopData.Cashier;
import standin.ShopData.Desk;
import standin.ShopData.Food;
import standin.ShopData.Line;

/**
 * Answers the app's ClientCommand packets from the shop's state. Reply form:
 * <pre>
 * &lt;ServerReturn&gt;&lt;Command/&gt;&lt;ReturnCode&gt;1|0&lt;/ReturnCode&gt;&lt;ReturnMsg/&gt;&lt;ReturnMsgExt/&gt;&lt;ReturnValue/&gt;
 *   &lt;ReturnList&gt;&lt;Data .../&gt;&lt;/ReturnList&gt; (further named elements)&lt;/ServerReturn&gt;
 * </pre>
 * Every command is checked for the shop's DogNo/DcAuthPass and the ClientSign; every command but
 * CheckServerStatus also for the user's id and password.
 */
public class ShopServer implements HttpHandler {
    /** The app's sign key (OrderList / CommandFactory). */
    static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ShopData data;

    public ShopServer(ShopData data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String reply;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            reply = Reply.fail("", "只接受POST命令").toXml();
        } else {
            reply = answer(body, exchange.getRequestURI().getQuery()).toXml();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The reply to one packet; the query's cmd names the command when the packet does not. */
    public Reply answer(byte[] body, String query) {
        Req req;
        try {
            req = Req.parse(body);
        } catch (Exception e) {
            return Reply.fail("", "命令格式错误");
        }
        if (req.get("Command").isEmpty()) {
            req.fields.put("Command", queryParam(query, "cmd"));
        }
        synchronized (data) {
            return dispatch(req);
        }
    }

    private Reply dispatch(Req req) {
        String cmd = req.get("Command");
        if (!data.dogNo.equals(req.get("DogNo")) || !data.dogPwd.equals(req.get("DcAuthPass"))) {
            return Reply.fail(cmd, "门店号或门店密码错误");
        }
        if (!sign(req).equals(req.get("ClientSign"))) {
            return Reply.fail(cmd, "命令签名错误");
        }
        if ("CheckServerStatus".equals(cmd)) {
            return checkServerStatus(req);
        }
        Cashier user = data.cashiers.get(req.get("UserID"));
        if (user == null || !user.pass.equals(req.get("UserPass"))) {
            return Reply.fail(cmd, "工号或密码错误");
        }
        switch (cmd) {
            case "wxFwzlUserLogIn": return login(req, user);
            case "GetRoomInfo": return roomInfo(req);
            case "GetDeskStateInfo": return deskStateInfo(req);
            case "KaiTai": return kaiTai(req, user);
            case "ChangeDesk": return changeDesk(req);
            case "MergeDesk": return mergeDesk(req);
            case "EditDesk": return editDesk(req);
            case "CancelDesk": return cancelDesk(req);
            case "GetDeskSaleList": return saleList(req);
            case "ReturnFood": return returnFood(req);
            case "DeskHurry":
            case "CatHurry":
            case "FoodHurry":
                return hurry(req);
            case "DeskWakeUp":
            case "CatWakeUp":
            case "FoodWakeUp":
                return wakeUp(req);
            case "ConfirmQty": return confirmQty(req);
            case "PrintDeskBill": return printDeskBill(req);
            case "DeskDiscount": return deskDiscount(req);
            case "GetDeskPayInfo": return deskPayInfo(req);
            case "FinishStepPay": return finishStepPay(req);
            case "wxOrderPack": return orderPack(req, user);
            case "PayDesk": return req.yes("CheckOnly") ? checkPay(req, user) : payDesk(req, user);
            default: return Reply.fail(cmd, "不支持的命令:" + cmd);
        }
    }

    // ---- shop and login ----

    private Reply checkServerStatus(Req req) {
        return Reply.ok(req, "服务器连接正常")
                .field("DogNo", data.dogNo)
                .field("ShopName", data.shopName)
                .field("ServerVer", data.serverVer)
                .field("AppSerialId", data.appSerialId)
                .field("SupportNewKaiTai", data.supportNewKaiTai ? "Y" : "N")
                .field("SupportMtDyCoupon", data.supportMtDyCoupon ? "Y" : "N");
    }

    private Reply login(Req req, Cashier user) {
        Reply reply = Reply.ok(req, "登录成功");
        reply.value = user.name;
        return reply;
    }

    // ---- rooms and desks ----

    private Reply roomInfo(Req req) {
        Reply reply = Reply.ok(req, "");
        for (ShopData.Room room : data.rooms.values()) {
            reply.row("No", room.no, "Name", room.name);
        }
        return reply;
    }

    private Reply deskStateInfo(Req req) {
        String roomNo = req.get("RoomNo");
        String deskNo = req.get("DeskNo");
        if (!deskNo.isEmpty() && !data.desks.containsKey(deskNo)) {
            return Reply.fail(req, "桌台[" + deskNo + "]不存在");
        }
        Reply reply = Reply.ok(req, "");
        for (Desk desk : data.desks.values()) {
            if (!roomNo.isEmpty() && !roomNo.equals(desk.roomNo)) continue;
            if (!deskNo.isEmpty() && !deskNo.equals(desk.no)) continue;
            Bill bill = desk.status == 1 ? desk.bill : null;
            reply.row("DeskNo", desk.no, "DeskName", desk.name, "DeskId", desk.id, "RoomNo", desk.roomNo,
                    "Status", String.valueOf(desk.status),
                    "StepPay", bill != null && bill.stepPay ? "Y" : "N",
                    "CustCount", bill == null ? "0" : String.valueOf(bill.guests),
                    "Amount", bill == null ? "0" : money(bill.due()),
                    "PaidAmount", bill == null ? "0" : money(bill.paid),
                    "UnpaidAmount", bill == null ? "0" : money(bill.due()),
                    "OpenTime", bill == null ? "" : bill.openTime.format(TIME));
        }
        return reply;
    }

    private Reply kaiTai(Req req, Cashier user) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        if (desk == null) {
            return Reply.fail(req, "桌台[" + req.get("DeskNo") + "]不存在");
        }
        if (desk.status == 1) {
            return Reply.fail(req, "桌台[" + desk.no + "]已开台");
        }
        Integer guests = count(req.get("CustCount"));
        if (guests == null) {
            return Reply.fail(req, "人数格式错误");
        }
        open(desk, guests, user.id);
        return Reply.ok(req, "开台成功");
    }

    private Bill open(Desk desk, int guests, String waiter) {
        Bill bill = data.newBill(desk.no, guests, waiter);
        desk.bill = bill;
        desk.status = 1;
        return bill;
    }

    private Reply changeDesk(Req req) {
        Desk from = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, from, req.get("DeskNo"));
        if (error != null) return error;
        Desk to = data.desks.get(req.get("NewDeskNo"));
        if (to == null) {
            return Reply.fail(req, "目标桌台[" + req.get("NewDeskNo") + "]不存在");
        }
        if (to == from) {
            return Reply.fail(req, "不能换到同一桌台");
        }
        if (to.status == 1) {
            return Reply.fail(req, "目标桌台[" + to.no + "]已开台");
        }
        to.bill = from.bill;
        to.bill.deskNo = to.no;
        to.status = 1;
        from.bill = null;
        from.status = 0;
        return Reply.ok(req, "换台成功");
    }

    private Reply mergeDesk(Req req) {
        Desk from = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, from, req.get("DeskNo"));
        if (error != null) return error;
        Desk to = data.desks.get(req.get("ToDeskNo"));
        if (to == null) {
            return Reply.fail(req, "目标桌台[" + req.get("ToDeskNo") + "]不存在");
        }
        if (to == from) {
            return Reply.fail(req, "不能并到同一桌台");
        }
        if (to.status != 1) {
            return Reply.fail(req, "目标桌台[" + to.no + "]未开台");
        }
        Bill target = to.bill;
        Map<Integer, Integer> seqs = new HashMap<>();
        for (Line line : from.bill.lines) {
            int seq = target.nextSeq++;
            seqs.put(line.seq, seq);
            line.seq = seq;
            if (line.suitIndex != 0) {
                line.suitIndex = seqs.getOrDefault(line.suitIndex, 0);
            }
            target.lines.add(line);
        }
        target.guests += from.bill.guests;
        target.discount += from.bill.discount;
        target.paid += from.bill.paid;
        target.payments.addAll(from.bill.payments);
        from.bill = null;
        from.status = 0;
        return Reply.ok(req, "并台成功");
    }

    private Reply editDesk(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        Integer guests = count(req.get("CustCount"));
        if (guests == null) {
            return Reply.fail(req, "人数格式错误");
        }
        desk.bill.guests = guests;
        return Reply.ok(req, "修改成功");
    }

    private Reply cancelDesk(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        for (Line line : desk.bill.lines) {
            if (line.qty > 0) {
                return Reply.fail(req, "桌台[" + desk.no + "]已点菜，不能撤台");
            }
        }
        if (desk.bill.paid > 0) {
            return Reply.fail(req, "桌台[" + desk.no + "]已有付款，不能撤台");
        }
        desk.bill = null;
        desk.status = 0;
        return Reply.ok(req, "撤台成功");
    }

    // ---- sale lines ----

    private Reply saleList(Req req) {
        Bill bill = findBill(req);
        if (bill == null) {
            return noBill(req);
        }
        Reply reply = Reply.ok(req, "");
        for (Line line : bill.lines) {
            reply.row("ItemSeq", String.valueOf(line.seq), "PluNo", line.pluNo, "PluName", line.pluName,
                    "CatNo", line.catNo, "CatName", line.catName, "SCatNo", line.scatNo, "SCatName", line.scatName,
                    "ItemSize", line.itemSize, "UnitName", line.unit,
                    "SaleQty", qty(line.qty), "SalePrice", money(line.price + line.tasteAmt),
                    "SubTotal", money(line.subTotal()), "SuitIndex", String.valueOf(line.suitIndex),
                    "PrintState", String.valueOf(line.printState), "Weigh", line.weigh ? "Y" : "N",
                    "TasteDef", line.tasteDef, "TasteManual", line.tasteManual,
                    "HurryCount", String.valueOf(line.hurryCount));
        }
        return reply;
    }

    private Reply returnFood(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        Line line = desk.bill.line(req.get("ItemSeq"), req.get("PluNo"));
        if (line == null) {
            return Reply.fail(req, "没有找到要退的菜品");
        }
        if (line.suitIndex != 0) {
            return Reply.fail(req, "套餐明细不能单独退");
        }
        double qty = number(req.get("Qty"), -1);
        if (qty <= 0) {
            return Reply.fail(req, "退菜数量错误");
        }
        if (qty > line.qty + 0.00001) {
            return Reply.fail(req, "退菜数量超过已点数量(" + qty(line.qty) + ")");
        }
        if (!data.reasons.containsKey(req.get("ReasonNo"))) {
            return Reply.fail(req, "退菜原因不存在");
        }
        double left = line.qty - qty;
        for (Line detail : desk.bill.lines) {
            if (detail.suitIndex == line.seq && line.qty > 0) {
                detail.qty = detail.qty * left / line.qty;
            }
        }
        line.qty = left;
        return Reply.ok(req, "退菜成功");
    }

    private Reply hurry(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        List<Line> lines = scope(req, desk.bill, false);
        if (lines.isEmpty()) {
            return Reply.fail(req, "没有可催的菜品");
        }
        for (Line line : lines) {
            line.hurryCount++;
        }
        return Reply.ok(req, "催菜成功");
    }

    private Reply wakeUp(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        List<Line> lines = scope(req, desk.bill, true);
        if (lines.isEmpty()) {
            return Reply.fail(req, "没有等叫的菜品");
        }
        for (Line line : lines) {
            line.printState = 0;
        }
        return Reply.ok(req, "起菜成功");
    }

    /** The lines a Desk/Cat/Food hurry or wake-up command is about (still ordered ones). */
    private List<Line> scope(Req req, Bill bill, boolean waitingOnly) {
        String catNo = req.get("CatNo");
        String pluNo = req.get("PluNo");
        String cmd = req.get("Command");
        List<Line> lines = new ArrayList<>();
        for (Line line : bill.lines) {
            if (line.qty <= 0) continue;
            if (waitingOnly && line.printState != 1) continue;
            if (cmd.startsWith("Cat") && !catNo.equals(line.catNo) && !catNo.equals(line.scatNo)) continue;
            if (cmd.startsWith("Food") && !pluNo.equals(line.pluNo)) continue;
            lines.add(line);
        }
        return lines;
    }

    private Reply confirmQty(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        Line line = desk.bill.line(req.get("ItemSeq"), req.get("PluNo"));
        if (line == null) {
            return Reply.fail(req, "没有找到该菜品");
        }
        if (!line.weigh) {
            return Reply.fail(req, "[" + line.pluName + "]不是称重菜品");
        }
        double qty = number(req.get("Qty"), -1);
        if (qty <= 0) {
            return Reply.fail(req, "数量错误");
        }
        line.qty = qty;
        line.qtyConfirmed = true;
        return Reply.ok(req, "确认数量成功");
    }

    // ---- bill ----

    private Reply printDeskBill(Req req) {
        Bill bill = findBill(req);
        if (bill == null) {
            return noBill(req);
        }
        if (req.yes("LocalPrint")) {
            return Reply.ok(req, billText(bill, "预结单"));
        }
        if (req.get("PrinterName").isEmpty()) {
            return Reply.fail(req, "没有指定网络打印机");
        }
        return Reply.ok(req, "已发送到打印机[" + req.get("PrinterName") + "]");
    }

    private Reply deskDiscount(Req req) {
        Bill bill = findBill(req);
        if (bill == null) {
            return noBill(req);
        }
        Cashier auth = data.cashiers.get(req.get("AuthID"));
        if (auth == null) {
            return Reply.fail(req, "授权人[" + req.get("AuthID") + "]不存在");
        }
        if (!auth.billDiscountAuth) {
            return Reply.fail(req, "授权人没有整单折扣权限");
        }
        double total = bill.subTotal();
        double value = number(req.get("DiscValue"), -1);
        double discount;
        if ("P".equals(req.get("DiscType"))) {
            if (value < 0 || value > 100) {
                return Reply.fail(req, "折扣格式错误");
            }
            if (value < auth.discAmt) {
                return Reply.fail(req, "折扣低于授权人权限(" + qty(auth.discAmt) + "%)");
            }
            discount = ShopData.round2(total * (100 - value) / 100);
        } else if ("S".equals(req.get("DiscType"))) {
            if (value < 0 || value > total) {
                return Reply.fail(req, "折后金额错误");
            }
            discount = ShopData.round2(total - value);
            if (discount > auth.spDiscAmt + 0.001) {
                return Reply.fail(req, "优惠金额超出授权人权限(" + money(auth.spDiscAmt) + ")");
            }
        } else {
            return Reply.fail(req, "折扣方式错误");
        }
        if (total - discount - bill.paid < -0.001) {
            return Reply.fail(req, "折扣后金额小于已付金额");
        }
        bill.discount = discount;
        return Reply.ok(req, "折扣成功，优惠" + money(discount));
    }

    private Reply deskPayInfo(Req req) {
        Bill bill = findBill(req);
        if (bill == null) {
            return noBill(req);
        }
        return Reply.ok(req, "")
                .field("SubAmt", money(bill.subTotal()))
                .field("DiscAmt", money(bill.discount))
                .field("MbDiscAmt", money(0))
                .field("SmallAmt", money(0))
                .field("PaidAmt", money(bill.paid))
                .field("ShouldAmt", money(bill.due()))
                .field("StepPay", bill.stepPay ? "Y" : "N")
                .field("PosFlowNo", bill.posFlowNo);
    }

    private Reply finishStepPay(Req req) {
        Desk desk = data.desks.get(req.get("DeskNo"));
        Reply error = requireOpen(req, desk, req.get("DeskNo"));
        if (error != null) return error;
        Bill bill = desk.bill;
        if (!bill.stepPay) {
            return Reply.fail(req, "桌台[" + desk.no + "]没有暂结");
        }
        if (bill.due() > 0.005) {
            return Reply.fail(req, "还有未结金额" + money(bill.due()) + "，不能结束暂结");
        }
        desk.bill = null;
        desk.status = 0;
        data.closedBills.put(bill.billNo, bill);
        return Reply.ok(req, "暂结已完成");
    }

    // ---- orders ----

    private Reply orderPack(Req req, Cashier user) {
        boolean quick = req.yes("QuickMode");
        Desk desk = null;
        Bill bill;
        if (quick) {
            String flowNo = req.get("UniqueFlowNo");
            if (flowNo.isEmpty()) {
                return Reply.fail(req, "缺少订单流水号");
            }
            bill = data.quickBills.get(flowNo);
        } else {
            desk = data.desks.get(req.get("DeskNo"));
            if (desk == null) {
                return Reply.fail(req, "桌台[" + req.get("DeskNo") + "]不存在");
            }
            if (desk.status != 1 && !data.supportNewKaiTai) {
                return Reply.fail(req, "桌台[" + desk.no + "]未开台");
            }
            bill = desk.status == 1 ? desk.bill : null;
        }
        if (req.details.isEmpty()) {
            return Reply.fail(req, "没有点菜明细");
        }
        // check every line before changing anything
        List<String> soldOut = new ArrayList<>();
        List<Map<String, String>> accepted = new ArrayList<>();
        java.util.Set<String> skippedSeqs = new java.util.HashSet<>();
        for (Map<String, String> row : req.details) {
            String foodNo = attr(row, "foodNo");
            Food food = data.foods.get(foodNo);
            if (food == null) {
                return Reply.fail(req, "菜品[" + foodNo + " " + attr(row, "foodName") + "]不存在");
            }
            String suitIndex = attr(row, "SuitIndex");
            boolean detail = !suitIndex.isEmpty() && !"0".equals(suitIndex);
            if (detail && skippedSeqs.contains(suitIndex)) {
                continue;
            }
            if (number(attr(row, "SaleQty"), -1) <= 0) {
                return Reply.fail(req, "菜品[" + food.name + "]数量错误");
            }
            if (food.soldOut) {
                soldOut.add(food.name);
                if (!detail) {
                    skippedSeqs.add(attr(row, "ItemSeq"));
                }
                continue;
            }
            if (!detail && (food.marketPrice || food.tempFood) && number(attr(row, "SalePrice"), -1) < 0) {
                return Reply.fail(req, "菜品[" + food.name + "]价格错误");
            }
            accepted.add(row);
        }
        if (accepted.isEmpty()) {
            return Reply.fail(req, "下单失败，因沽清未成功品项：" + String.join("、", soldOut));
        }
        if (req.yes("CheckOnly")) {
            return Reply.ok(req, soldOut.isEmpty() ? "检查通过" : "因沽清未成功品项：" + String.join("、", soldOut));
        }
        if (bill == null) {
            Integer guests = count(req.get("CustCount"));
            String waiter = req.get("WaiterMan").isEmpty() ? user.id : req.get("WaiterMan");
            if (quick) {
                bill = data.newBill(req.get("DeskNo"), guests == null ? 0 : guests, waiter);
                bill.quick = true;
                bill.uniqueFlowNo = req.get("UniqueFlowNo");
                data.quickBills.put(bill.uniqueFlowNo, bill);
            } else {
                bill = open(desk, guests == null ? 0 : guests, waiter);
            }
        }
        List<Line> added = new ArrayList<>();
        Map<String, Line> bySeq = new HashMap<>();
        for (Map<String, String> row : accepted) {
            Food food = data.foods.get(attr(row, "foodNo"));
            Line line = data.newLine(bill, food);
            String suitIndex = attr(row, "SuitIndex");
            Line parent = "0".equals(suitIndex) || suitIndex.isEmpty() ? null : bySeq.get(suitIndex);
            line.suitIndex = parent == null ? 0 : parent.seq;
            line.qty = number(attr(row, "SaleQty"), 0);
            line.itemSize = attr(row, "ItemSize");
            line.sellWay = attr(row, "SellWay").isEmpty() ? "A" : attr(row, "SellWay");
            line.printState = (int) number(attr(row, "PrintState"), 0);
            line.tasteDef = attr(row, "TasteDef");
            line.tasteManual = attr(row, "TasteManual");
            if ((food.tempFood) && !attr(row, "foodName").isEmpty()) {
                line.pluName = attr(row, "foodName");
            }
            double sent = number(attr(row, "SalePrice"), 0);
            if (parent != null || food.marketPrice || food.tempFood) {
                line.price = sent;            // set-meal surcharge, market price, temporary dish
            } else if (sent == 0 && (!"A".equals(line.sellWay) || !attr(row, "AuthID").isEmpty())) {
                line.price = 0;               // gift or dish given away with authorisation
            } else {
                line.price = sizePrice(food, line.itemSize);
            }
            line.tasteAmt = tasteAmt(line.tasteDef, line.tasteManual, line.price);
            bySeq.put(attr(row, "ItemSeq"), line);
            added.add(line);
        }
        for (Map<String, String> pay : req.pays) {
            double amt = number(attr(pay, "PayAmt"), 0) - number(attr(pay, "ChangeAmt"), 0);
            bill.paid = ShopData.round2(bill.paid + amt);
            bill.payments.add(new String[]{attr(pay, "PayNo"), money(amt)});
        }
        Reply reply = Reply.ok(req, soldOut.isEmpty() ? "下单成功"
                : "下单成功，因沽清未成功品项：" + String.join("、", soldOut));
        if ("NeedResultDataList".equals(req.get("PrintDriverName"))) {
            reply.ext = orderText(bill, added);
        }
        return reply;
    }

    private static double sizePrice(Food food, String itemSize) {
        for (ShopData.Size size : food.sizes) {
            if (size.name.equals(itemSize) || size.no.equals(itemSize)) {
                return size.price;
            }
        }
        return food.price;
    }

    /**
     * Taste surcharge per unit: TasteDef holds taste numbers, TasteManual typed tastes as
     * name@amount[%]; either may end in *count; items are separated by commas.
     */
    private double tasteAmt(String tasteDef, String tasteManual, double price) {
        double amt = 0;
        for (String item : tasteDef.split(",")) {
            if (item.trim().isEmpty()) continue;
            String[] noQty = item.trim().split("\\*");
            ShopData.Taste taste = data.tastes.get(noQty[0]);
            if (taste == null) continue;
            int count = noQty.length > 1 ? (int) number(noQty[1], 1) : 1;
            amt += (taste.byPercent ? price * taste.amt / 100 : taste.amt) * Math.max(1, count);
        }
        for (String item : tasteManual.split(",")) {
            int at = item.indexOf('@');
            if (at < 0) continue;
            String[] amtQty = item.substring(at + 1).split("\\*");
            String a = amtQty[0];
            boolean percent = a.endsWith("%");
            double v = number(percent ? a.substring(0, a.length() - 1) : a, 0);
            int count = amtQty.length > 1 ? (int) number(amtQty[1], 1) : 1;
            amt += (percent ? price * v / 100 : v) * Math.max(1, count);
        }
        return amt;
    }

    // ---- payment ----

    private Reply checkPay(Req req, Cashier user) {
        Bill bill = findBill(req);
        if (bill == null) {
            return noBill(req);
        }
        if (!user.payBillAuth) {
            return Reply.fail(req, "[" + user.name + "]没有结账权限");
        }
        if (req.get("PayNo").isEmpty()) {
            return Reply.fail(req, "没有指定付款方式");
        }
        double due = bill.due();
        if (due <= 0.001) {
            return Reply.fail(req, "账单已付清");
        }
        double should = number(req.get("ShouldAmt"), -1);
        // the app may waive small change (抹零) of less than one yuan
        if (should < 0 || should > due + 0.005 || should < due - 1) {
            return Reply.fail(req, "应收金额与服务器不符(服务器应收" + money(due) + ")");
        }
        return Reply.ok(req, "可以付款");
    }

    private Reply payDesk(Req req, Cashier user) {
        String flowNo = req.get("FlowNo");
        if (!flowNo.isEmpty() && data.payReports.containsKey(flowNo)) {
            Bill done = data.payReports.get(flowNo);
            return Reply.ok(req, "结账成功").field("BillNo", done.billNo).field("DeskNo", done.deskNo);
        }
        Bill bill = findBill(req);
        if (bill == null) {
            return noBill(req);
        }
        if (!user.payBillAuth) {
            return Reply.fail(req, "[" + user.name + "]没有结账权限");
        }
        if (req.pays.isEmpty()) {
            return Reply.fail(req, "没有付款明细");
        }
        double covered = number(req.get("SmallAmt"), 0);
        List<String[]> payments = new ArrayList<>();
        for (Map<String, String> pay : req.pays) {
            // PayAmt is what the payment settles; ChangeAmt only tells the change handed back
            // (the desk records cash as the amount owed with the change beside it, as PayBaseActivity does)
            double amt = number(attr(pay, "PayAmt"), 0) + number(attr(pay, "DiscAmt"), 0);
            covered += amt;
            payments.add(new String[]{attr(pay, "PayNo"), money(amt)});
        }
        covered = ShopData.round2(covered);
        double due = bill.due();
        if (Math.abs(covered - due) > 0.005) {
            return Reply.fail(req, "付款金额与应收金额不符(应收" + money(due) + "，实付" + money(covered) + ")");
        }
        bill.paid = ShopData.round2(bill.paid + covered);
        bill.payments.addAll(payments);
        bill.billNo = data.nextBillNo();
        String receipt = billText(bill, "结账单");
        Desk desk = bill.quick ? null : data.desks.get(bill.deskNo);
        if (req.yes("StepPay") && desk != null) {
            bill.stepPay = true;               // 暂结: the desk stays open for more orders
        } else {
            if (desk != null) {
                desk.bill = null;
                desk.status = 0;
            } else {
                data.quickBills.remove(bill.uniqueFlowNo);
            }
            data.closedBills.put(bill.billNo, bill);
        }
        if (!flowNo.isEmpty()) {
            data.payReports.put(flowNo, bill);
        }
        // with the device's own printer the receipt comes back as the message, for printing
        String msg = "NeedResultDataList".equals(req.get("PrintDriverName")) ? receipt : "结账成功";
        return Reply.ok(req, msg).field("BillNo", bill.billNo).field("DeskNo", bill.deskNo);
    }

    // ---- helpers ----

    /** The open bill a command is about: a quick-service bill by UniqueFlowNo, else the desk's. */
    private Bill findBill(Req req) {
        if (req.yes("QuickMode")) {
            Bill bill = data.quickBills.get(req.get("UniqueFlowNo"));
            if (bill == null && !req.get("DeskNo").isEmpty()) {
                for (Bill b : data.quickBills.values()) {
                    if (req.get("DeskNo").equals(b.deskNo) || req.get("DeskNo").equals(b.uniqueFlowNo)) {
                        bill = b;
                    }
                }
            }
            return bill;
        }
        Desk desk = data.desks.get(req.get("DeskNo"));
        return desk == null || desk.status != 1 ? null : desk.bill;
    }

    private Reply noBill(Req req) {
        if (req.yes("QuickMode")) {
            return Reply.fail(req, "账单不存在");
        }
        Desk desk = data.desks.get(req.get("DeskNo"));
        return requireOpen(req, desk, req.get("DeskNo"));
    }

    private static Reply requireOpen(Req req, Desk desk, String deskNo) {
        if (desk == null) {
            return Reply.fail(req, "桌台[" + deskNo + "]不存在");
        }
        if (desk.status != 1) {
            return Reply.fail(req, "桌台[" + desk.no + "]未开台");
        }
        return null;
    }

    private String billText(Bill bill, String title) {
        StringBuilder sb = new StringBuilder();
        sb.append(data.shopName).append('\n').append(title).append('\n');
        if (bill.billNo != null) sb.append("单号:").append(bill.billNo).append('\n');
        sb.append("桌台:").append(bill.deskNo).append("  人数:").append(bill.guests).append('\n');
        sb.append("--------------------------------\n");
        for (Line line : bill.lines) {
            if (line.qty <= 0) continue;
            sb.append(line.suitIndex != 0 ? "  -" : "").append(line.pluName)
                    .append(line.itemSize.isEmpty() ? "" : "(" + line.itemSize + ")")
                    .append(" x").append(qty(line.qty)).append(line.unit)
                    .append("  ").append(money(line.subTotal())).append('\n');
        }
        sb.append("--------------------------------\n");
        sb.append("合计:").append(money(bill.subTotal())).append('\n');
        if (bill.discount != 0) sb.append("优惠:").append(money(bill.discount)).append('\n');
        if (bill.paid != 0) sb.append("已付:").append(money(bill.paid)).append('\n');
        sb.append("应付:").append(money(bill.due())).append('\n');
        return sb.toString();
    }

    private static String orderText(Bill bill, List<Line> lines) {
        StringBuilder sb = new StringBuilder();
        sb.append("点菜单  桌台:").append(bill.deskNo).append('\n');
        for (Line line : lines) {
            sb.append(line.suitIndex != 0 ? "  -" : "").append(line.pluName)
                    .append(line.itemSize.isEmpty() ? "" : "(" + line.itemSize + ")")
                    .append(" x").append(qty(line.qty)).append(line.unit)
                    .append(line.printState == 1 ? " [等叫]" : "").append('\n');
        }
        return sb.toString();
    }

    static String sign(Req req) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("Command", req.get("Command"));
        map.put("DevSerial", req.get("DevSerial"));
        map.put("UserID", req.get("UserID"));
        map.put("UserPass", req.get("UserPass"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append("&skey=").append(SIGN_KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Integer count(String s) {
        try {
            int n = Integer.parseInt(s.trim());
            return n < 0 ? null : n;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double number(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", ShopData.round2(v));
    }

    static String qty(double v) {
        String s = String.format(Locale.ROOT, "%.3f", v);
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    private static String attr(Map<String, String> row, String key) {
        String v = row.get(key);
        return v == null ? "" : v;
    }

    private static String queryParam(String query, String name) {
        if (query == null) return "";
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return java.net.URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** A parsed ClientCommand: its simple elements, OrderDetail rows and OrderPay rows. */
    static class Req {
        final Map<String, String> fields = new HashMap<>();
        final List<Map<String, String>> details = new ArrayList<>();
        final List<Map<String, String>> pays = new ArrayList<>();

        static Req parse(byte[] body) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            Document doc = builder.parse(new ByteArrayInputStream(body));
            Element root = doc.getDocumentElement();
            if (!"ClientCommand".equals(root.getNodeName())) {
                throw new IllegalArgumentException("not a ClientCommand");
            }
            Req req = new Req();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                if ("OrderDetail".equals(node.getNodeName())) {
                    rows(node, req.details);
                } else if ("OrderPay".equals(node.getNodeName())) {
                    rows(node, req.pays);
                } else {
                    req.fields.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
            return req;
        }

        private static void rows(Node parent, List<Map<String, String>> out) {
            NodeList rows = parent.getChildNodes();
            for (int i = 0; i < rows.getLength(); i++) {
                Node row = rows.item(i);
                if (row.getNodeType() != Node.ELEMENT_NODE) continue;
                Map<String, String> map = new LinkedHashMap<>();
                NamedNodeMap attrs = row.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    map.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
                }
                NodeList kids = row.getChildNodes();
                for (int j = 0; j < kids.getLength(); j++) {
                    if (kids.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        map.put(kids.item(j).getNodeName(), kids.item(j).getTextContent().trim());
                    }
                }
                out.add(map);
            }
        }

        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        boolean yes(String name) {
            return "Y".equalsIgnoreCase(get(name));
        }
    }

    /** A reply in the ServerReturn form. */
    public static class Reply {
        final String command;
        boolean ok;
        String msg = "";
        String ext = "";
        String value = "";
        final List<String[]> rows = new ArrayList<>();
        final Map<String, String> extra = new LinkedHashMap<>();

        Reply(String command) {
            this.command = command;
        }

        static Reply ok(Req req, String msg) {
            Reply r = new Reply(req.get("Command"));
            r.ok = true;
            r.msg = msg;
            return r;
        }

        static Reply fail(Req req, String msg) {
            return fail(req.get("Command"), msg);
        }

        static Reply fail(String command, String msg) {
            Reply r = new Reply(command);
            r.msg = msg;
            return r;
        }

        Reply field(String name, String v) {
            extra.put(name, v);
            return this;
        }

        void row(String... keyValues) {
            rows.add(keyValues);
        }

        public boolean isOk() {
            return ok;
        }

        public String toXml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ServerReturn>");
            el(sb, "Command", command);
            el(sb, "ReturnCode", ok ? "1" : "0");
            el(sb, "ReturnMsg", msg);
            el(sb, "ReturnMsgExt", ext);
            el(sb, "ReturnValue", value);
            sb.append("<ReturnList>");
            for (String[] row : rows) {
                sb.append("<Data");
                for (int i = 0; i + 1 < row.length; i += 2) {
                    sb.append(' ').append(row[i]).append("=\"").append(esc(row[i + 1])).append('"');
                }
                sb.append("/>");
            }
            sb.append("</ReturnList>");
            for (Map.Entry<String, String> e : extra.entrySet()) {
                el(sb, e.getKey(), e.getValue());
            }
            return sb.append("</ServerReturn>").toString();
        }

        private static void el(StringBuilder sb, String name, String v) {
            sb.append('<').append(name).append('>').append(esc(v)).append("</").append(name).append('>');
        }

        static String esc(String v) {
            if (v == null) return "";
            return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;");
        }
    }
}
