/*
 * Number and name of one storage location for deposited items.
 */
package com.telvebex.core.domain.cj;

/**
 * 寄存位置
 */
public class CjWareInfo {
    public String No;
    public String Name;
}
