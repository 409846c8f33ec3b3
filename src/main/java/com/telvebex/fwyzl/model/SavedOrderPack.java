/*
 * Holds one saved order: table number, ordered foods, taste list and a total price kept as a
 * string, plus raw content, creation time and gid fields. canDelete decides whether the pack may
 * be removed by looking only at the food list, not at the total or the tastes.
 */
package com.telvebex.fwyzl.model;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;

import java.util.ArrayList;

public class SavedOrderPack {
    public String content;

    public String createTime;
    public int gid;

    private String tableNo;
    private String computeOrderListTotalPrice;
    private ArrayList<FoodInfo> orderList;
    private ArrayList<TasteInfo> tasteList;

    /**
     * Returns true for a null or empty list, and false as soon as any single food is a coupon
     * food; for example, three foods with one coupon food give false.
     */
    public boolean canDelete() {
        if (this.orderList == null) {
            return true;
        }
        for (var food : this.orderList) {
            if (food.isCouponFood()) {
                return false;
            }
        }
        return true;
    }

    public String getComputeOrderListTotalPrice() {
        return computeOrderListTotalPrice;
    }

    public ArrayList<FoodInfo> getOrderList() {
        return orderList;
    }

    public String getTableNo() {
        return tableNo;
    }

    public ArrayList<TasteInfo> getTasteList() {
        return tasteList;
    }

    public void setComputeOrderListTotalPrice(String cotp) {
        computeOrderListTotalPrice = cotp;
    }

    public void setOrderList(ArrayList<FoodInfo> orderList) {
        this.orderList = orderList;
    }

    public void setTableNo(String tableNo) {
        this.tableNo = tableNo;
    }

    public void setTasteList(ArrayList<TasteInfo> tasteList) {
        this.tasteList = tasteList;
    }
}
