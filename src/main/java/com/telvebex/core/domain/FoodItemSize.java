/*
 * Holds one size option of a dish with its price and selection flag. It formats the option as a
 * display label and gives a field-by-field copy for use within the package.
 */
package com.telvebex.core.domain;

import util.NumberFormatUtil;
import util.StringUtils;

/**
 * 菜品规格
 */
public class FoodItemSize implements Cloneable {
    public String ItemSizeNo;
    public String Name;
    //规格售价
    public double SalePrice;
    public boolean IsSelected;

    //例如 "大份(¥28)"
    public String getDisplayName(String currencySymbol) {
        return String.format("%s(%s%s)", StringUtils.notNullString(Name), currencySymbol,
                NumberFormatUtil.formatNum(SalePrice, 2, true));
    }

    /**
     * Object.clone copies every field, and all fields are strings or primitives, so reassigning a
     * field on the copy leaves this one unchanged. The exception cannot happen because the class
     * implements Cloneable.
     */
    FoodItemSize copy() {
        try {
            return (FoodItemSize) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
