/*
 * One grid cell, carrying its index in the source array and a Type used to update many cells'
 * checked state at once.
 */
package com.telvebex.fwyzl.model;

/**
 * 详情列表中格子行里的一格
 */
public class AdapterGridItemData {
    public String Title;
    public CharSequence TitleSpan;
    public int OrgPosition;         //在原数组中的位置
    public boolean Checked;
    public int Type;                //格子的类别，用于批量更新选中状态
}
