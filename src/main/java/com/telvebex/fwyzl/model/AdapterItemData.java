/*
 * A detail-list row stores a single untyped Data field. Each getter casts Data to one kind of
 * payload and returns null when it does not fit.
 */
package com.telvebex.fwyzl.model;

import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 详情列表的一行。ViewType：0 标题(String)，1 格子行(ArrayList&lt;AdapterGridItemData&gt;)，
 * 2~5 套餐/分组明细(FoodInfo)，6 口味(List&lt;TasteInfo&gt;)
 */
public class AdapterItemData {
    public int ViewType;
    public int OrgPosition;
    public Object Data;

    /**
     * Checks only the type of Data, not ViewType, so any row whose Data is a String returns it.
     */
    public String getViewTypeTitleVal() {
        return Data instanceof String ? (String) Data : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<AdapterGridItemData> getViewTypeGridArrayVal() {
        // Needs both ViewType 1 and an ArrayList. The element type cannot be checked at runtime,
        // so a list of other objects is still returned and fails only when an element is read as
        // AdapterGridItemData.
        return ViewType == 1 && Data instanceof ArrayList ? (ArrayList<AdapterGridItemData>) Data : null;
    }

    public FoodInfo getViewTypeSuitVal() {
        return Data instanceof FoodInfo ? (FoodInfo) Data : null;
    }

    @SuppressWarnings("unchecked")
    public List<TasteInfo> getTasteArrayVal() {
        // Same two checks, with ViewType 6 and any List.
        return ViewType == 6 && Data instanceof List ? (List<TasteInfo>) Data : null;
    }
}
