/*
 * An immutable category number and name, set once in the constructor and read through getters.
 */
package com.telvebex.core.domain;

/**
 * 菜品大类或小类（催菜、叫起、退菜时按分类选择）
 */
public class FoodCate {
    private String No;
    private String Name;

    public FoodCate(String no, String name) {
        this.No = no;
        this.Name = name;
    }

    public String getNo() {
        return No;
    }

    public String getName() {
        return Name;
    }
}
