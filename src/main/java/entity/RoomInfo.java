package entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A room (dining area) of the shop.
 */
public class RoomInfo {
    private String No;
    private String Name;

    /**
     * The rooms of a GetRoomInfo reply (rows No, Name), after a first "all rooms" entry whose
     * number is allNo and name allName. The list is mutable.
     */
    public static List<RoomInfo> parseRoomInfo(List<Map<String, String>> rows, String allNo, String allName) {
        List<RoomInfo> rooms = new ArrayList<>();
        RoomInfo all = new RoomInfo();
        all.setNo(allNo);
        all.setName(allName);
        rooms.add(all);
        if (rows != null) {
            for (Map<String, String> row : rows) {
                RoomInfo room = new RoomInfo();
                room.setNo(value(row, "No"));
                room.setName(value(row, "Name"));
                rooms.add(room);
            }
        }
        return rooms;
    }

    private static String value(Map<String, String> row, String key) {
        String v = row.get(key);
        return v == null ? "" : v;
    }

    public String getNo() {
        return No;
    }

    public void setNo(String no) {
        No = no;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
