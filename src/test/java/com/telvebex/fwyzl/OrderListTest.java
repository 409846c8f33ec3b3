package com.telvebex.fwyzl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;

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
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sameDishMergesWhileAnotherTasteMakesANewLine() {
        OrderList cart = new OrderList();
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true)), 1);
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true)), 2);
        add(cart, dish("1002", "鱼香肉丝", "28", taste("201", "少油", 0, false, true)), 1);

        assertEquals(2, cart.getOrderListWithoutDetails().size());
        assertEquals(3, cart.getOrderByIndex(0).SaleQty, 0.001);
        assertEquals(4, cart.getFoodTotalSaleQty("1002"), 0.001);
    }

    @Test
    public void subTotalCountsTasteSurchargesAndSuitExtras() {
        OrderList cart = new OrderList();
        // (28 + 3 + 10% of 28) × 2 = 67.60
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true),
                taste("203", "打包", 10, true, true)), 2);
        // 88 + the 鲜榨橙汁 chosen in the group at +5 = 93
        add(cart, suit(), 1);

        assertEquals("160.60", cart.computeOrderListTotalPriceDesc());
    }

    @Test
    public void orderPackCarriesShopLinesAndSign() throws Exception {
        OrderList cart = new OrderList();
        cart.setTableNo("A01");
        add(cart, dish("1002", "鱼香肉丝", "28", taste("202", "加蛋", 3, false, true)), 2);
        add(cart, suit(), 1);

        String xml = cart.genPosServerOrderPack("900001", "pw", "1001", "1001", "wxc_dc", "", "", "", "", "",
                false, false, null, true, "N", "", context);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(Charset.forName("gb2312")))).getDocumentElement();

        assertEquals("900001", text(root, "DogNo"));
        assertEquals("A01", text(root, "DeskNo"));
        String signed = "Command=wxOrderPack&DevSerial=" + text(root, "DevSerial")
                + "&UserID=1001&UserPass=1001&skey=YOUR_SIGN_KEY";
        assertEquals(md5(signed), text(root, "ClientSign"));

        NodeList rows = root.getElementsByTagName("Data");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            Element r = (Element) rows.item(i);
            lines.add(r.getAttribute("ItemSeq") + "/" + r.getAttribute("SuitIndex") + " " + r.getAttribute("foodNo")
                    + " x" + r.getAttribute("SaleQty") + " @" + r.getAttribute("SalePrice") + " " + r.getAttribute("TasteDef"));
        }
        assertEquals("[1/0 1002 x2.0 @28 202, 2/0 9001 x1.0 @88 , 3/2 1002 x1.0 @0.0 , 4/2 4002 x1.0 @5.0 ]",
                lines.toString());
    }

    @Test
    public void requiredTasteMissingIsRefusedBeforeSending() {
        OrderList cart = new OrderList();
        cart.setTableNo("A01");
        TasteInfo mild = taste("102", "微辣", 0, false, false);
        mild.TasteCatNo = "01";
        mild.TasteCatName = "辣度";
        mild.IsBind = true;
        mild.IsRequired = true;
        add(cart, dish("1001", "宫保鸡丁", "32", mild), 1);

        List<Object[]> replies = new ArrayList<>();
        OrderCallbackListener view = (OrderCallbackListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OrderCallbackListener.class}, (p, m, a) -> {
                    if (m.getName().equals("sendOrderCallback")) replies.add(a);
                    return null;
                });
        new OrderPresenter(context, view, FWYZLApplication.getAppConfig(), cart).sendOrder(true, "1001", "1001", "");

        assertEquals(1, replies.size());
        assertFalse((Boolean) replies.get(0)[0]);
        assertEquals("请选择必选口味“宫保鸡丁-辣度”", replies.get(0)[1]);
    }

    // ---- building dishes as the menu hands them over ----

    private static void add(OrderList cart, FoodInfo food, double qty) {
        cart.cloneAndSetPreOrderFood(food);
        cart.getPreOrderFood().SaleQty = qty;
        cart.addPreOrderToOrderList();
    }

    private static FoodInfo dish(String no, String name, String price, TasteInfo... tastes) {
        FoodInfo food = new FoodInfo();
        food.FoodNo = no;
        food.FoodName = name;
        food.SalePrice1 = price;
        for (TasteInfo t : tastes) food.TasteList.add(t);
        return food;
    }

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

    private static String text(Element root, String name) {
        return root.getElementsByTagName(name).item(0).getTextContent();
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
