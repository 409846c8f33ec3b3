/*
 * A mutable number and name pair with plain getters and setters, and no parsing or checks of its
 * own.
 */
package com.telvebex.core.domain;

/**
 * 通用的编号/名称信息（如催菜、起菜的范围选项）
 */
public class CommonInfo {
    private String no;
    private String name;

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
