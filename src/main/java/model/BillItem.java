/*
 * Turns GetDeskSaleList rows into BillItem lines and filters them through an
 * IParseBillListPredicate, collecting categories as it goes. parseBillList copies each row's
 * attributes and stores missing ones as empty strings. filterBillList hands the predicate each
 * line together with its big and small FoodCate, reusing a category already held in the caller's
 * lists. The numeric getters parse the stored text on each call, passing 0.0 as the fallback to
 * StringUtils.parseToDouble.
 */
package model;

import com.telvebex.core.domain.FoodCate;
import com.telvebex.core.domain.predicate.IParseBillListPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * One sale line of a desk's bill, from a GetDeskSaleList reply. Row attributes: ItemSeq, PluNo,
 * PluName, CatNo, CatName (big category), SCatNo, SCatName (small category), ItemSize, UnitName,
 * SaleQty, SalePrice, SubTotal, SuitIndex (the set meal's ItemSeq for its details, "0" otherwise),
 * PrintState (0 served as ordered, 1 waiting to be called 等叫, 2 partly served), Weigh (Y: a
 * weighed dish whose quantity is confirmed later).
 */
public class BillItem {
    /**
     * The line's number within the bill. A set meal's detail lines refer back to this number
     * through suitIndex.
     */
    private String itemSeq;
    private String pluNo;
    private String pluName;
    private String catNo;
    private String catName;
    private String scatNo;
    private String scatName;
    private String itemSize;
    private String unitName;
    /**
     * Quantity and prices are kept as the text received; getSaleQtyVal, getSalePriceVal and
     * getSubTotalPrice parse them on each call.
     */
    private String saleQty;
    private String salePrice;
    private String subTotal;
    /**
     * Blank or "0" means an ordinary line or the set itself. Any other value makes isSuitDetail
     * true.
     */
    private String suitIndex;
    private String printState;
    /**
     * True only when Weigh is "Y" in any letter case; a missing attribute gives false.
     */
    private boolean weigh;

    public static List<BillItem> parseBillList(List<Map<String, String>> rows) {
        List<BillItem> items = new ArrayList<>();
        // A null row list gives an empty list, not null.
        if (rows == null) {
            return items;
        }
        for (Map<String, String> row : rows) {
            BillItem item = new BillItem();
            item.itemSeq = value(row, "ItemSeq");
            item.pluNo = value(row, "PluNo");
            item.pluName = value(row, "PluName");
            item.catNo = value(row, "CatNo");
            item.catName = value(row, "CatName");
            item.scatNo = value(row, "SCatNo");
            item.scatName = value(row, "SCatName");
            item.itemSize = value(row, "ItemSize");
            item.unitName = value(row, "UnitName");
            item.saleQty = value(row, "SaleQty");
            item.salePrice = value(row, "SalePrice");
            item.subTotal = value(row, "SubTotal");
            item.suitIndex = value(row, "SuitIndex");
            item.printState = value(row, "PrintState");
            item.weigh = "Y".equalsIgnoreCase(value(row, "Weigh"));
            items.add(item);
        }
        return items;
    }

    /**
     * The lines the predicate accepts, in order. cates and subCates are refilled with the big and
     * small categories of the accepted lines, once each, in order of first use.
     */
    public static List<BillItem> filterBillList(List<BillItem> bills, List cates, List subCates,
                                                IParseBillListPredicate predicate) {
        List<BillItem> result = new ArrayList<>();
        // Both lists are cleared first, so they hold only this call's accepted categories. Passing
        // the same lists again does not pile up entries.
        if (cates != null) {
            cates.clear();
        }
        if (subCates != null) {
            subCates.clear();
        }
        // With null bills the caller's lists still end up empty.
        if (bills == null) {
            return result;
        }
        for (BillItem bill : bills) {
            // Reuses the FoodCate already collected, so the predicate sees the instance held in
            // cates. Otherwise a new one is built from this line, and it is dropped if the line is
            // rejected.
            FoodCate cate = findCate(cates, bill.catNo);
            if (cate == null) {
                cate = newCate(bill.catNo, bill.catName);
            }
            FoodCate subCate = findCate(subCates, bill.scatNo);
            if (subCate == null) {
                subCate = newCate(bill.scatNo, bill.scatName);
            }
            if (!predicate.add(bill, cate, subCate)) {
                continue;
            }
            result.add(bill);
            // Only a non-blank number is collected, and the findCate check keeps one entry per
            // number. For example, lines with CatNo 01, 02, 01 give cates [01, 02]. A line with a
            // blank number is still returned but adds no category.
            if (cates != null && !StringUtils.isNullOrTrimEmpty(bill.catNo) && findCate(cates, bill.catNo) == null) {
                cates.add(cate);
            }
            if (subCates != null && !StringUtils.isNullOrTrimEmpty(bill.scatNo) && findCate(subCates, bill.scatNo) == null) {
                subCates.add(subCate);
            }
        }
        return result;
    }

    public static List<BillItem> filterBillList(List<BillItem> bills, IParseBillListPredicate predicate) {
        return filterBillList(bills, null, null, predicate);
    }

    /**
     * Each element is cast to FoodCate, so a list holding other types throws ClassCastException. A
     * category with a null number never matches.
     */
    private static FoodCate findCate(List cates, String no) {
        if (cates == null) {
            return null;
        }
        for (Object o : cates) {
            FoodCate cate = (FoodCate) o;
            if (cate.getNo() != null && cate.getNo().equals(no)) {
                return cate;
            }
        }
        return null;
    }

    private static FoodCate newCate(String no, String name) {
        return new FoodCate(no, name);
    }

    private static String value(Map<String, String> row, String key) {
        String v = row.get(key);
        return v == null ? "" : v;
    }

    public String getItemSeq() {
        return itemSeq;
    }

    public String getPluNo() {
        return pluNo;
    }

    public String getPluName() {
        return pluName;
    }

    public String getScatno() {
        return scatNo;
    }

    public String getItemSize() {
        return itemSize;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getSaleQty() {
        return saleQty;
    }

    public double getSaleQtyVal() {
        return StringUtils.parseToDouble(saleQty, 0.0);
    }

    public double getSalePriceVal() {
        return StringUtils.parseToDouble(salePrice, 0.0);
    }

    public double getSubTotalPrice() {
        return StringUtils.parseToDouble(subTotal, 0.0);
    }

    public String getShortSalePriceForDisplay() {
        return NumberFormatUtil.getShortString(getSalePriceVal());
    }

    public String getShortSubTotalPriceForDisplay() {
        return NumberFormatUtil.getShortString(getSubTotalPrice());
    }

    /** The line number shown in the bill; set-meal details show none. */
    public String getBillNoForUI() {
        // For example, a set with ItemSeq 3 shows "3", while its details, with SuitIndex 3, show
        // "".
        return isSuitDetail() ? "" : itemSeq;
    }

    public boolean isSuitDetail() {
        return !StringUtils.isNullOrTrimEmpty(suitIndex) && !"0".equals(suitIndex);
    }

    /**
     * Only PrintState "1", waiting to be called, is true; "0" and "2" are false.
     */
    public boolean isPrintStateDengJiao() {
        return "1".equals(printState);
    }

    /** A weighed dish (称重), whose quantity can be confirmed. */
    public boolean canChengZhong() {
        return weigh;
    }
}
