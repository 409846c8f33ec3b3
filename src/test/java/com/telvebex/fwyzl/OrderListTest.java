/*
 * Tests the cart class OrderList directly under RobolectricTestRunner. It covers merging lines,
 * quantity changes with category and food totals, price totals with taste surcharges and suit
 * extras, and the XML order pack the cart generates. Every dish goes in the way the menu hands it
 * over: cloned as the preorder food, given a quantity, then added. pack() builds the pack with
 * fixed shop and cashier values and parses it as GB2312 XML. detailLines and payLines flatten the
 * OrderDetail and OrderPay rows into strings, so whole row sequences compare in one assert. The
 * last test runs OrderPresenter.sendOrder against a proxy listener to capture the refusal it
 * reports.
 */
package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.OrderPay;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.core.domain.coupon.DouyinCouponItem;
import com.telvebex.core.domain.coupon.MeituanCouponItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import callback.OrderCallbackListener;
import order.OrderList;
import order.presenter.OrderPresenter;

/** The cart rules of order.OrderList and the checks made before an order is sent. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {
    /**
     * The application context is passed both to the pack builder and to the presenter.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sameDishMergesWhileAnotherTasteMakesANewLine() {
        OrderList cart = new OrderList();
        // Two adds with the same 加蛋 taste merge into one line of 1 + 2 = 3; the 少油 add differs in
        // taste and opens a second line, so food 1002 totals 4 over 2 lines.
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true)), 1);
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true)), 2);
        add(cart, dish("1002", "鱼香肉丝", "28", taste("201", "少油", 0, false, true)), 1);

        assertEquals(2, cart.getOrderListWithoutDetails().size());
        assertEquals(3, cart.getOrderByIndex(0).SaleQty, 0.001);
        assertEquals(4, cart.getFoodTotalSaleQty("1002"), 0.001);
    }

    @Test
    public void quantityChangesAndRemovalsKeepCategoryAndFoodTotals() {
        OrderList cart = new OrderList();
        // Starts with four lines: 1002 with 加蛋 ×2, 1002 with 少油 ×1 and 2001 ×1 in category 02, and
        // 3001 ×1 in 03, giving 02 = 4, 03 = 1 and food 1002 = 3.
        add(cart, inCat("02", dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true))), 2);
        add(cart, inCat("02", dish("1002", "鱼香肉丝", "28", taste("201", "少油", 0, false, true))), 1);
        add(cart, inCat("02", dish("2001", "回锅肉", "30")), 1);
        add(cart, inCat("03", dish("3001", "米饭", "2")), 1);
        assertTotals(cart, "4", "1", 3, 4);

        FoodInfo egg = cart.getOrderByIndex(0);
        // changeOrderSaleQty returns 1 when the quantity rises (2 → 5) and -1 when it falls (5 →
        // 4), and the category and food totals follow each change.
        assertEquals(1, cart.changeOrderSaleQty(egg, 5));
        assertTotals(cart, "7", "1", 6, 4);
        assertEquals(-1, cart.changeOrderSaleQty(egg, 4));
        assertTotals(cart, "6", "1", 5, 4);

        cart.decreaseOneSaleQtyByIndex(1);          // 少油 1 → 0: the line goes
        assertTotals(cart, "5", "1", 4, 3);
        cart.decreaseOneSaleQtyByIndex(0);          // 加蛋 4 → 3: stays
        assertTotals(cart, "4", "1", 3, 3);
        cart.changeOrderSaleQty(egg, 0);            // set to zero: the line goes
        assertTotals(cart, "1", "1", 0, 2);
        // After the two 1002 lines are gone, index 1 is 米饭, which is removed by matching its
        // signature.
        cart.deleteOrderFromOrderListBySameSignature(cart.getOrderByIndex(1));  // 米饭 removed
        assertTotals(cart, "1", "0", 0, 1);
        assertEquals("2001", cart.getOrderByIndex(0).FoodNo);
    }

    @Test
    public void subTotalCountsTasteSurchargesAndSuitExtras() {
        OrderList cart = new OrderList();
        // (28 + 3 + 10% of 28) × 2 = 67.60
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true),
                taste("203", "打包", 10, true, true)), 2);
        // 88 + the 鲜榨橙汁 chosen in the group at +5 = 93
        add(cart, suit(), 1);

        // The 67.60 dish line plus the 93 suit give 160.60.
        assertEquals("160.60", cart.computeOrderListTotalPriceDesc());
    }

    @Test
    public void orderPackCarriesShopLinesAndSign() throws Exception {
        OrderList cart = new OrderList();
        // The table number set here comes out as DeskNo.
        cart.setTableNo("A01");
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true)), 2);
        add(cart, suit(), 1);

        Element root = pack(cart, "", false, null);

        assertEquals("900001", text(root, "DogNo"));
        assertEquals("A01", text(root, "DeskNo"));
        // The sign string is built from command, the pack's own DevSerial, user id, password and
        // sign key, then hashed to uppercase hex MD5.
        String signed = "Command=wxOrderPack&DevSerial=" + text(root, "DevSerial")
                + "&UserID=1001&UserPass=1001&skey=YOUR_SIGN_KEY";
        assertEquals(md5(signed), text(root, "ClientSign"));

        // Row 1 is the dish with taste 202, and row 2 the suit at 88. Rows 3 and 4 are its
        // details: SuitIndex 2 points back to the suit's ItemSeq, the fixed dish is at 0.0 and the
        // chosen juice at its 5.0 extra; the unchosen cola has no row.
        assertEquals("[1/0 1002 x2.0 @28 202, 2/0 9001 x1.0 @88 , 3/2 1002 x1.0 @0.0 , 4/2 4002 x1.0 @5.0 ]",
                detailLines(root).toString());
    }

    @Test
    public void suitDetailQuantitiesMultiplyAndNumberingRunsOnPastTheSuit() throws Exception {
        OrderList cart = new OrderList();
        FoodInfo suit = suit();
        // The suit's member lists are changed before it is added, so the pack reflects the doubled
        // quantities.
        suit.SuitFoodList.get(0).FoodQtyInSuit = 2;                          // 鱼香肉丝 ×2 per suit
        suit.SuitFoodList.get(1).SuitFoodChangeList.get(1).SuitGroupSaleQty = 2; // 鲜榨橙汁 chosen twice, 可乐 not
        add(cart, suit, 2);
        add(cart, dish("3001", "米饭", "2"), 1);

        Element root = pack(cart, "", false, null);

        // details: 2 suits × 2 = 4 and 2 suits × 1 × 2 = 4; the unchosen 可乐 takes no number; 米饭 goes on at 4
        assertEquals("[1/0 9001 x2.0 @88 , 2/1 1002 x4.0 @0.0 , 3/1 4002 x4.0 @5.0 , 4/0 3001 x1.0 @2 ]",
                detailLines(root).toString());
        // Detail rows also name their suit in SuitNo; rows 1 and 2 belong to suit 9001.
        NodeList rows = root.getElementsByTagName("OrderDetail").item(0).getChildNodes();
        assertEquals("9001", ((Element) rows.item(1)).getAttribute("SuitNo"));
        assertEquals("9001", ((Element) rows.item(2)).getAttribute("SuitNo"));
    }

    @Test
    public void couponLinesCarryTheirCouponsAsOrderPayRows() throws Exception {
        OrderList cart = new OrderList();
        add(cart, dish("1002", "鱼香肉丝", "28"), 1);
        // A coupon dish carrying two vouchers, added with quantity 2.
        cart.cloneAndSetPreOrderFood(dish("5001", "抖音双人餐", "50"), true,
                List.of(douyin("v1", "c1"), douyin("v2", "c2")), null);
        cart.getPreOrderFood().SaleQty = 2;
        cart.addPreOrderToOrderList();
        MeituanCouponItem mt = new MeituanCouponItem();
        mt.couponCode = "MT123";
        // dealValue and dealPrice show up in the pack as PayAmt 100.00 and BuyPrice 88.00.
        mt.dealValue = 100;
        mt.dealPrice = 88;
        cart.cloneAndSetPreOrderFood(dish("5002", "美团套餐", "100"), true, null, List.of(mt));
        cart.getPreOrderFood().SaleQty = 1;
        cart.addPreOrderToOrderList();
        OrderPay cash = new OrderPay();
        cash.PayNo = "01";
        cash.PayAmt = "10.00";

        // Each voucher becomes its own OrderPay row tied to its dish and ItemSeq: the two-voucher
        // dish at seq 2 gives two rows and the other dish at seq 3 gives one.
        List<String> coupons = List.of("DY 50.00/39.90 5001#2 v1|c1", "DY 50.00/39.90 5001#2 v2|c2",
                "MT 100.00/88.00 5002#3 MT123");
        // Outside quick mode the cash payment passed in does not appear among the pay rows.
        assertEquals(coupons, payLines(pack(cart, "", false, List.of(cash))));
        List<String> quick = new ArrayList<>(coupons);
        quick.add("01 10.00/ # ");  // the caller's payments follow the coupons, in quick mode only
        assertEquals(quick, payLines(pack(cart, "", true, List.of(cash))));
    }

    @Test
    public void typedTextWithXmlSpecialCharactersIsEscaped() throws Exception {
        // The typed text holds a double quote, an ampersand, angle brackets and apostrophes, all
        // of which XML must escape.
        String typed = "不要\"葱\" & <少辣> 'x'";
        OrderList cart = new OrderList();
        TasteInfo manual = taste("", typed, 0, false, true);
        manual.IsManual = true;
        add(cart, dish("1002", "鱼&肉<丝>", "28", manual), 1);
        TasteInfo remark = taste("", "A&B \"快\" <急>", 0, false, true);
        remark.IsManual = true;
        // A manual taste on the cart's own taste list lands in OrdRemarkManual, not on a dish row.
        cart.getTasteList().add(remark);

        Element root = pack(cart, typed, false, null);

        // Parsing only succeeds if the pack escaped these characters, and the attributes then read
        // back exactly as typed.
        Element row = (Element) root.getElementsByTagName("OrderDetail").item(0).getFirstChild();
        assertEquals(typed, row.getAttribute("TasteManual"));
        assertEquals("鱼&肉<丝>", row.getAttribute("foodName"));
        assertEquals("A&B \"快\" <急>", text(root, "OrdRemarkManual"));
        assertEquals(typed, text(root, "wxCustRemark"));
    }

    @Test
    public void requiredTasteMissingIsRefusedBeforeSending() {
        OrderList cart = new OrderList();
        cart.setTableNo("A01");
        // The taste is bound to the dish and required but left unselected, which should block
        // sending.
        TasteInfo mild = taste("102", "微辣", 0, false, false);
        mild.TasteCatNo = "01";
        mild.TasteCatName = "辣度";
        mild.IsBind = true;
        mild.IsRequired = true;
        add(cart, dish("1001", "宫保鸡丁", "32", mild), 1);

        List<Object[]> replies = new ArrayList<>();
        // The proxy answers every listener method with null and records arguments only for
        // sendOrderCallback: [0] is the success flag and [1] the message.
        OrderCallbackListener view = (OrderCallbackListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OrderCallbackListener.class}, (p, m, a) -> {
                    if (m.getName().equals("sendOrderCallback")) replies.add(a);
                    return null;
                });
        // Exactly one callback is recorded by the time sendOrder returns.
        new OrderPresenter(context, view, FWYZLApplication.getAppConfig(), cart).sendOrder(true, "1001", "1001", "");

        assertEquals(1, replies.size());
        assertFalse((Boolean) replies.get(0)[0]);
        // The refusal names the dish and the taste category joined by a hyphen.
        assertEquals("请选择必选口味“宫保鸡丁-辣度”", replies.get(0)[1]);
    }

    // ---- building dishes as the menu hands them over ----

    private static void add(OrderList cart, FoodInfo food, double qty) {
        // The quantity must be set on the preorder food before it is added, since the add reads it
        // then.
        cart.cloneAndSetPreOrderFood(food);
        cart.getPreOrderFood().SaleQty = qty;
        cart.addPreOrderToOrderList();
    }

    private static FoodInfo dish(String no, String name, String price, TasteInfo... tastes) {
        FoodInfo food = new FoodInfo();
        food.FoodNo = no;
        food.FoodName = name;
        food.SalePrice1 = price;
        // Tastes are appended in the order given.
        for (TasteInfo t : tastes) food.TasteList.add(t);
        return food;
    }

    /**
     * Every taste falls in category 02 做法. With byPercent the amount is a percentage of the dish
     * price, so 打包 at 10 adds 2.80 to a 28 dish. selected is applied through
     * setTasteChoosedAndQty.
     */
    private static TasteInfo taste(String no, String name, double amt, boolean byPercent, boolean selected) {
        TasteInfo t = new TasteInfo();
        t.TasteCatNo = "02";
        t.TasteCatName = "做法";
        t.TasteNo = no;
        t.TasteName = name;
        t.ReasonAmt = amt;
        t.AmtByPercent = byPercent;
        t.setTasteChoosedAndQty(selected);
        return t;
    }

    /** 双人套餐: 鱼香肉丝 fixed, and a group of 可乐 (+0) or 鲜榨橙汁 (+5) with 鲜榨橙汁 chosen. */
    private static FoodInfo suit() {
        // The suit is priced at 88 and its members at 0. The juice's ChangeAmt 5 is its extra and
        // SuitGroupSaleQty 1 marks it chosen; the cola gets neither, so it stays unchosen.
        FoodInfo suit = dish("9001", "双人套餐", "88");
        suit.IsSuit = true;
        FoodInfo fixed = dish("1002", "鱼香肉丝", "0");
        fixed.FoodQtyInSuit = 1;
        FoodInfo cola = dish("4001", "可乐", "0");
        cola.FoodQtyInSuit = 1;
        FoodInfo juice = dish("4002", "鲜榨橙汁", "0");
        juice.FoodQtyInSuit = 1;
        juice.ChangeAmt = 5;
        juice.SuitGroupSaleQty = 1;
        FoodInfo group = dish("G01", "饮品二选一", "0");
        group.IsGroup = true;
        group.SuitFoodChangeList = new ArrayList<>(List.of(cola, juice));
        suit.SuitFoodList = new ArrayList<>(List.of(fixed, group));
        return suit;
    }

    private static FoodInfo inCat(String cateNo, FoodInfo food) {
        food.CurrCateNo = cateNo;
        return food;
    }

    /**
     * Category totals are compared as display strings, the food total as a double within 0.001,
     * and lines counted without suit details.
     */
    private static void assertTotals(OrderList cart, String cat02, String cat03, double food1002, int lines) {
        assertEquals(cat02, cart.getCateTotalSaleQtyDesc("02"));
        assertEquals(cat03, cart.getCateTotalSaleQtyDesc("03"));
        assertEquals(food1002, cart.getFoodTotalSaleQty("1002"), 0.001);
        assertEquals(lines, cart.getOrderListWithoutDetails().size());
    }

    private static DouyinCouponItem douyin(String verifyId, String certificateId) {
        DouyinCouponItem c = new DouyinCouponItem();
        c.verifyId = verifyId;
        c.certificateId = certificateId;
        // marketPrice and payAmount come out as 50.00 and 39.90 in each voucher's pay row.
        c.marketPrice = 50;
        c.payAmount = 39.9;
        return c;
    }

    private Element pack(OrderList cart, String custRemark, boolean quick, List<OrderPay> pays) throws Exception {
        // Shop 900001 with user 1001/1001 matches what the sign and field asserts expect; only the
        // remark, quick flag and payments vary between tests.
        String xml = cart.genPosServerOrderPack("900001", "pw", "1001", "1001", "wxc_dc", "", "", custRemark, "", "",
                false, quick, pays, true, "N", "", context);
        // The string is encoded as GB2312 before parsing, so the Chinese names in it must be
        // representable in that charset.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(Charset.forName("gb2312")))).getDocumentElement();
    }

    /** "ItemSeq/SuitIndex foodNo xSaleQty @SalePrice TasteDef" per OrderDetail row. */
    private static List<String> detailLines(Element root) {
        // Each child of the first OrderDetail element is taken as one row.
        NodeList rows = root.getElementsByTagName("OrderDetail").item(0).getChildNodes();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            Element r = (Element) rows.item(i);
            lines.add(r.getAttribute("ItemSeq") + "/" + r.getAttribute("SuitIndex") + " " + r.getAttribute("foodNo")
                    + " x" + r.getAttribute("SaleQty") + " @" + r.getAttribute("SalePrice") + " " + r.getAttribute("TasteDef"));
        }
        return lines;
    }

    /** "PayNo PayAmt/BuyPrice FoodNo#ItemSeq PayCardNo" per OrderPay row. */
    private static List<String> payLines(Element root) {
        NodeList rows = root.getElementsByTagName("OrderPay").item(0).getChildNodes();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            Element r = (Element) rows.item(i);
            lines.add(r.getAttribute("PayNo") + " " + r.getAttribute("PayAmt") + "/" + r.getAttribute("BuyPrice") + " "
                    + r.getAttribute("FoodNo") + "#" + r.getAttribute("ItemSeq") + " " + r.getAttribute("PayCardNo"));
        }
        return lines;
    }

    private static String text(Element root, String name) {
        // Takes the text of the first element with that tag anywhere under the root.
        return root.getElementsByTagName(name).item(0).getTextContent();
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Each digest byte becomes two uppercase hex digits; masking with 0xff keeps negative
            // bytes from sign-extending.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
