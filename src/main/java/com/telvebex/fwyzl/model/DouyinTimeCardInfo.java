/*
 * Douyin times card; uses left are times_count minus times_used.
 */
package com.telvebex.fwyzl.model;

/**
 * 抖音次卡
 */
public class DouyinTimeCardInfo {
    public int times_count;         //总次数
    public int times_used;          //已用次数
}
