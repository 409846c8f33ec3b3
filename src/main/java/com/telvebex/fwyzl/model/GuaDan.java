package com.telvebex.fwyzl.model;

/**
 * 挂单列表中的一条记录
 */
public class GuaDan extends SavedOrderPack {
}
