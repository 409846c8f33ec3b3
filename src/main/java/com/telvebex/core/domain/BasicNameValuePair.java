/*
 * An immutable name and value pair: both fields are final and are set only in the constructor.
 */
package com.telvebex.core.domain;

/**
 * 名称/值 对，用于单选列表
 */
public class BasicNameValuePair {
    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
