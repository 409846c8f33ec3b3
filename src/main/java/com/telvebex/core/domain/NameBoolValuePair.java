/*
 * Pairs a display name with an on/off value, both set by the constructor.
 */
package com.telvebex.core.domain;

/**
 * 名称/开关 对，用于多选列表
 */
public class NameBoolValuePair {
    public String Name;
    public boolean Val;

    public NameBoolValuePair(String name, boolean val) {
        this.Name = name;
        this.Val = val;
    }
}
