/*
 * Single-method filter that decides, for each bill row and its categories, whether the row is
 * kept.
 */
package com.telvebex.core.domain.predicate;

import com.telvebex.core.domain.FoodCate;

import model.BillItem;

/**
 * 过滤账单明细：返回 true 时保留该行。cate/subCate 为该行所属的大类/小类（可为 null）。
 */
public interface IParseBillListPredicate {
    boolean add(BillItem bill, FoodCate cate, FoodCate subCate);
}
