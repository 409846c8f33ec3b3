// Stand-in for the shop server and the cloud service, used by tests and the start command.
// Not part of the app. This file: the shop's state, seeded from stubs/server/data/shop.json.
package standin;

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
import java.util.List;
import java.util.Map;

/**
 * The shop as the stand-in keeps it: shop licence, cashiers, rooms, desks with their open bills,
 * the menu, tastes and return reasons. The whole data file stays readable as {@link #raw} for
 * sections the cloud side serves (members, coupons, storage records...). Callers synchronize on
 * this object.
 */
public class ShopData {
    public final JsonObject raw;

    public String dogNo;
    public String dogPwd;
    public String shopName;
    public String serverVer;
    public String appSerialId;
    public boolean supportNewKaiTai;
    public boolean supportMtDyCoupon;

    public final Map<String, Cashier> cashiers = new LinkedHashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Desk> desks = new LinkedHashMap<>();
    public final Map<String, Category> categories = new LinkedHashMap<>();
    public final Map<String, Food> foods = new LinkedHashMap<>();
    public final Map<String, Taste> tastes = new LinkedHashMap<>();
    public final Map<String, String> reasons = new LinkedHashMap<>();
    /** Quick-service (快餐) bills by their UniqueFlowNo. */
    public final Map<String, Bill> quickBills = new LinkedHashMap<>();
    /** Settled bills by BillNo. */
    public final Map<String, Bill> closedBills = new LinkedHashMap<>();
    /** Pay reports already taken, by their FlowNo, so a resent report gets the same answer. */
    public final Map<String, Bill> payReports = new LinkedHashMap<>();
    private int billCounter;
    private int flowCounter;

    public static class Cashier {
        public String id;
        public String name;
        public String pass;
        public boolean payBillAuth;
        public boolean billDiscountAuth;
        /** Lowest percent of the bill this cashier may let a customer pay (100: none, 0: any). */
        public double discAmt;
        /** Most money this cashier may take off a bill. */
        public double spDiscAmt;
    }

    public static class Room {
        public String no;
        public String name;
    }

    public static class Category {
        public String no;
        public String name;
        public String bigNo;
        public String bigName;
    }

    public static class Size {
        public String no;
        public String name;
        public double price;
    }

    public static class Food {
        public String no;
        public String name;
        public String cateNo;
        public String unit;
        public double price;
        public boolean marketPrice;
        public boolean tempFood;
        public boolean weigh;
        public boolean soldOut;
        public final List<Size> sizes = new ArrayList<>();
    }

    public static class Taste {
        public String no;
        public String name;
        public double amt;
        public boolean byPercent;
    }

    public static class Desk {
        public String no;
        public String name;
        public String roomNo;
        public String id;
        /** 0 free, 1 open, 2 paid and waiting to be cleared. */
        public int status;
        public Bill bill;
    }

    public static class Bill {
        public String deskNo;
        public String uniqueFlowNo;
        public boolean quick;
        public int guests;
        public String waiter;
        public LocalDateTime openTime;
        public final List<Line> lines = new ArrayList<>();
        public int nextSeq = 1;
        public double discount;
        public double paid;
        public boolean stepPay;
        public String billNo;
        /** The server's number of the bill: DogNo + desk number + serial. */
        public String posFlowNo;
        public final List<String[]> payments = new ArrayList<>();

        public double subTotal() {
            double sum = 0;
            for (Line line : lines) {
                sum += line.subTotal();
            }
            return round2(sum);
        }

        /** What is left to pay. */
        public double due() {
            return round2(subTotal() - discount - paid);
        }

        public Line line(String itemSeq, String pluNo) {
            for (Line line : lines) {
                if (String.valueOf(line.seq).equals(itemSeq) && line.pluNo.equals(pluNo)) {
                    return line;
                }
            }
            return null;
        }
    }

    public static class Line {
        public int seq;
        /** seq of the set meal this line belongs to, 0 for a line of its own. */
        public int suitIndex;
        public String pluNo;
        public String pluName;
        public String catNo = "";
        public String catName = "";
        public String scatNo = "";
        public String scatName = "";
        public String itemSize = "";
        public String unit = "";
        public double qty;
        public double price;
        /** Taste surcharge per unit. */
        public double tasteAmt;
        public String tasteDef = "";
        public String tasteManual = "";
        /** 0 served as ordered, 1 waiting to be called (等叫), 2 partly served (部出). */
        public int printState;
        public String sellWay = "A";
        public boolean weigh;
        public boolean qtyConfirmed;
        public int hurryCount;

        public double subTotal() {
            return round2(qty * (price + tasteAmt));
        }
    }

    public static ShopData load(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return new ShopData(JsonParser.parseString(text).getAsJsonObject());
    }

    public ShopData(JsonObject root) {
        raw = root;
        JsonObject shop = root.getAsJsonObject("shop");
        dogNo = str(shop, "DogNo");
        dogPwd = str(shop, "DogPwd");
        shopName = str(shop, "ShopName");
        serverVer = str(shop, "ServerVer");
        appSerialId = str(shop, "AppSerialId");
        supportNewKaiTai = yes(shop, "SupportNewKaiTai");
        supportMtDyCoupon = yes(shop, "SupportMtDyCoupon");

        for (JsonElement e : array(root, "cashiers")) {
            JsonObject o = e.getAsJsonObject();
            Cashier c = new Cashier();
            c.id = str(o, "CashierId");
            c.name = str(o, "CashierName");
            c.pass = str(o, "CashierPass");
            c.payBillAuth = yes(o, "PayBillAuth");
            c.billDiscountAuth = yes(o, "BillDiscountAuth");
            c.discAmt = num(o, "DiscAmt", 100);
            c.spDiscAmt = num(o, "SpDiscAmt", 0);
            cashiers.put(c.id, c);
        }
        for (JsonElement e : array(root, "rooms")) {
            JsonObject o = e.getAsJsonObject();
            Room r = new Room();
            r.no = str(o, "No");
            r.name = str(o, "Name");
            rooms.put(r.no, r);
        }
        Map<String, String> bigNames = new LinkedHashMap<>();
        for (JsonElement e : array(root, "bigCategories")) {
            JsonObject o = e.getAsJsonObject();
            bigNames.put(str(o, "No"), str(o, "Name"));
        }
        for (JsonElement e : array(root, "categories")) {
            JsonObject o = e.getAsJsonObject();
            Category c = new Category();
            c.no = str(o, "No");
            c.name = str(o, "Name");
            c.bigNo = str(o, "BigNo");
            c.bigName = bigNames.getOrDefault(c.bigNo, "");
            categories.put(c.no, c);
        }
        for (JsonElement e : array(root, "foods")) {
            JsonObject o = e.getAsJsonObject();
            Food f = new Food();
            f.no = str(o, "FoodNo");
            f.name = str(o, "FoodName");
            f.cateNo = str(o, "SCateNo");
            f.unit = str(o, "UnitName");
            f.price = num(o, "SalePrice1", 0);
            f.marketPrice = yes(o, "CurrPriceFlag");
            f.tempFood = yes(o, "TempFoodFlag");
            f.weigh = yes(o, "Weigh");
            f.soldOut = yes(o, "IsSellout");
            for (JsonElement se : array(o, "Sizes")) {
                JsonObject so = se.getAsJsonObject();
                Size s = new Size();
                s.no = str(so, "ItemSizeNo");
                s.name = str(so, "Name");
                s.price = num(so, "SalePrice", 0);
                f.sizes.add(s);
            }
            foods.put(f.no, f);
        }
        for (JsonElement e : array(root, "tasteCategories")) {
            for (JsonElement te : array(e.getAsJsonObject(), "TasteList")) {
                JsonObject o = te.getAsJsonObject();
                Taste t = new Taste();
                t.no = str(o, "TasteNo");
                t.name = str(o, "TasteName");
                t.amt = num(o, "ReasonAmt", 0);
                t.byPercent = yes(o, "AmtByPercent");
                tastes.put(t.no, t);
            }
        }
        for (JsonElement e : array(root, "returnReasons")) {
            JsonObject o = e.getAsJsonObject();
            reasons.put(str(o, "ReasonNo"), str(o, "ReasonName"));
        }
        for (JsonElement e : array(root, "tables")) {
            JsonObject o = e.getAsJsonObject();
            Desk d = new Desk();
            d.no = str(o, "No");
            d.name = str(o, "Name");
            d.roomNo = str(o, "RoomNo");
            d.id = "D" + d.no;
            d.status = (int) num(o, "Status", 0);
            if (d.status == 1) {
                Bill bill = newBill(d.no, (int) num(o, "Guests", 0), str(o, "Waiter"));
                bill.openTime = bill.openTime.minusMinutes((long) num(o, "OpenedMinutesAgo", 0));
                for (JsonElement le : array(o, "Lines")) {
                    JsonObject lo = le.getAsJsonObject();
                    Food food = foods.get(str(lo, "FoodNo"));
                    if (food == null) {
                        throw new IllegalArgumentException("desk " + d.no + ": unknown food " + str(lo, "FoodNo"));
                    }
                    Line line = newLine(bill, food);
                    line.qty = num(lo, "Qty", 1);
                    line.price = food.price;
                    line.printState = (int) num(lo, "PrintState", 0);
                }
                d.bill = bill;
            }
            desks.put(d.no, d);
        }
    }

    /** A line for this food with the next number of the bill and the food's menu data. */
    public Line newLine(Bill bill, Food food) {
        Line line = new Line();
        line.seq = bill.nextSeq++;
        line.pluNo = food.no;
        line.pluName = food.name;
        line.unit = food.unit;
        line.weigh = food.weigh;
        Category cate = categories.get(food.cateNo);
        if (cate != null) {
            line.scatNo = cate.no;
            line.scatName = cate.name;
            line.catNo = cate.bigNo;
            line.catName = cate.bigName;
        }
        bill.lines.add(line);
        return line;
    }

    /** A new bill for a desk (or a quick-service number), opened now. */
    public Bill newBill(String deskNo, int guests, String waiter) {
        Bill bill = new Bill();
        bill.deskNo = deskNo;
        bill.guests = guests;
        bill.waiter = waiter;
        bill.openTime = LocalDateTime.now();
        flowCounter++;
        bill.posFlowNo = String.format("%s%s%s%03d", dogNo, deskNo,
                bill.openTime.format(java.time.format.DateTimeFormatter.ofPattern("yyMMddHHmmss")), flowCounter);
        return bill;
    }

    public String nextBillNo() {
        billCounter++;
        return String.format("%s%s%04d", dogNo,
                LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")), billCounter);
    }

    public static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static boolean yes(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return false;
        }
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean();
        }
        return "Y".equalsIgnoreCase(e.getAsString());
    }
}
