package com.telvebex.fwyzl.model;

/**
 * 本机保存的点菜范围设置：Type 1 大类 2 小类 3 桌台 4 房间；Status 1 屏蔽 0 正常
 */
public class LocateInfo {
    public String Name;
    public String No;
    public int Type;
    public int Status;
}
