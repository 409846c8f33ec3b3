/*
 * Groups a taste category's name, its whole-order flag and its tastes.
 */
package com.telvebex.core.domain;

import java.util.ArrayList;

/**
 * 口味分类及其口味列表
 */
public class TasteCateAndInfo {
    public String TasteCatName;
    //是否整单口味分类
    public boolean IsOrderPackStyle;
    public ArrayList<TasteInfo> TasteList;

    //本分类已选口味的个数
    public String getSelectedTastesCounter() {
        // Counts tastes with IsSelected set and returns the count as text, so a null list gives
        // "0" and two selected give "2".
        int count = 0;
        if (TasteList != null) {
            for (TasteInfo taste : TasteList) {
                if (taste.IsSelected) count++;
            }
        }
        return String.valueOf(count);
    }
}
