/*
 * Plain holder that pairs a name with its number string.
 */
package com.telvebex.core.domain;

/**
 * 名称/编号 对
 */
public class NameNoPair {
    public String Name;
    public String No;
}
