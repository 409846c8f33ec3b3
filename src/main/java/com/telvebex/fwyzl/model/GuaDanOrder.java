package com.telvebex.fwyzl.model;

/**
 * 挂单记录解析出的订单内容
 */
public class GuaDanOrder extends SavedOrderPack {
}
