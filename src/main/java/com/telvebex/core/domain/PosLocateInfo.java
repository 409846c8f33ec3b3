/*
 * Plain data holder: four public NameNoPair lists with no initializers, so each stays null until
 * assigned.
 */
package com.telvebex.core.domain;

import java.util.List;

/**
 * 门店的大类、小类、桌台、房间列表（用于设置点菜/桌台屏蔽）
 */
public class PosLocateInfo {
    public List<NameNoPair> BCatList;
    public List<NameNoPair> SCatList;
    public List<NameNoPair> DeskList;
    public List<NameNoPair> RoomList;
}
