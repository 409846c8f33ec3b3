/*
 * Describes one taste option and its selection state, and turns it into order text, display
 * labels, a price add-on, a category grouping key and an identity signature. The key and the
 * signature join fields with "|" and treat null fields as empty. getTasteCateNameFromKey reads the
 * name back out of a key built by getTasteCateKey. computeAmt and both text forms depend on
 * SelectedQty, which setTasteChoosedAndQty keeps in step with IsSelected.
 */
package com.telvebex.core.domain;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 口味信息（菜品绑定口味、整单口味或手动输入的口味）
 */
public class TasteInfo implements Cloneable {
    public String TasteCatNo;
    public String TasteCatName;
    public String TasteNo;
    public String TasteName;
    //加价金额，AmtByPercent为true时表示百分比
    public double ReasonAmt;
    public boolean AmtByPercent;
    //是否选中及选中数量
    public boolean IsSelected;
    public int SelectedQty;
    //同分类中是否可多选
    public boolean MultiCheck;
    //是否可以设置数量
    public boolean QuantityEnable;
    //分类是否必选
    public boolean IsRequired;
    //是否菜品绑定的口味
    public boolean IsBind;
    //是否手动输入的口味
    public boolean IsManual;
    //是否整单口味
    public boolean IsOrderPackTaste;

    /**
     * Shared by the category key and the signature; getTasteCateNameFromKey splits on its first
     * occurrence.
     */
    private static final String CATE_KEY_SEPARATOR = "|";

    public void setTasteChoosedAndQty(boolean choosed) {
        IsSelected = choosed;
        // Selecting sets the quantity to one and clearing sets it to zero, so IsSelected and
        // SelectedQty agree after this call.
        SelectedQty = choosed ? 1 : 0;
    }

    //同一口味的签名，与选中状态及数量无关
    public String getCompareSignature() {
        return StringUtils.notNullString(TasteCatNo) + CATE_KEY_SEPARATOR + StringUtils.notNullString(TasteNo)
                + CATE_KEY_SEPARATOR + StringUtils.notNullString(TasteName);
    }

    /**
     * 送单时的口味格式：普通口味为口味编号，手动口味为名称（加价时跟"@金额"，按百分比时再跟"%"），
     * 数量大于1时跟"*数量"。例如 "001"、"001*2"、"少冰@2"、"打包@10%*3"
     */
    public String getOrderPackString() {
        StringBuilder sb = new StringBuilder();
        if (IsManual) {
            sb.append(StringUtils.notNullString(TasteName));
            // Only a positive amount is appended, so a manual taste with zero or negative
            // ReasonAmt is sent as its bare name.
            if (ReasonAmt > 0) {
                sb.append('@').append(NumberFormatUtil.formatNum(ReasonAmt, 2, true));
                if (AmtByPercent) sb.append('%');
            }
        } else {
            sb.append(StringUtils.notNullString(TasteNo));
        }
        if (SelectedQty > 1) {
            sb.append('*').append(SelectedQty);
        }
        return sb.toString();
    }

    //每份菜品的口味加价，按百分比时以basePrice计算
    double computeAmt(double basePrice) {
        if (!IsSelected) return 0.0;
        double amt = AmtByPercent ? basePrice * ReasonAmt / 100.0 : ReasonAmt;
        // A quantity of 0 still counts once: with AmtByPercent, ReasonAmt 10, basePrice 30 and
        // SelectedQty 2, the result is 3.0 × 2 = 6.0.
        return amt * Math.max(1, SelectedQty);
    }

    public String nameWithPrice(String currencySymbol) {
        String name = StringUtils.notNullString(TasteName);
        if (ReasonAmt <= 0) return name;

        if (AmtByPercent) {
            return String.format("%s(+%s%%)", name, NumberFormatUtil.formatNum(ReasonAmt, 2, true));
        }
        return String.format("%s(+%s%s)", name, currencySymbol, NumberFormatUtil.formatNum(ReasonAmt, 2, true));
    }

    public String nameWithPriceAndQty(String currencySymbol) {
        String name = nameWithPrice(currencySymbol);
        if (SelectedQty > 1) {
            return name + "x" + SelectedQty;
        }
        return name;
    }

    //口味分类的分组键，格式为"分类编号|分类名称"
    String getTasteCateKey() {
        return StringUtils.notNullString(TasteCatNo) + CATE_KEY_SEPARATOR + StringUtils.notNullString(TasteCatName);
    }

    public static String getTasteCateNameFromKey(String key) {
        if (key == null) return StringUtils.emptyString();
        int index = key.indexOf(CATE_KEY_SEPARATOR);
        // A key without "|" is returned whole; otherwise the text after the first "|" is kept, so
        // "01|Spicy" gives "Spicy".
        if (index < 0) return key;
        return key.substring(index + 1);
    }

    TasteInfo copy() {
        try {
            // Shallow field copy; because the class implements Cloneable, the catch below is not
            // reached.
            return (TasteInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
