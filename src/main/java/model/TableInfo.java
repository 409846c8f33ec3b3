package model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A desk and its state, from a GetDeskStateInfo reply. Row attributes: DeskNo, DeskName, DeskId,
 * RoomNo, Status (0 free, 1 open, 2 paid and waiting to be cleared), StepPay (Y/N), CustCount,
 * Amount (still to pay), PaidAmount, UnpaidAmount, OpenTime (yyyy-MM-dd HH:mm:ss).
 */
public class TableInfo {
    public String tableId;
    public String tableNo;
    // the same desk number, under the name the table presenter uses
    public String deskNo;
    public String tableName;
    public String roomNo;
    public String cusNo;
    public String cusCount;
    public String amount;
    public String paidAmount;
    public String unpaidAmount;
    private String status;
    private boolean stepPay;
    private String openTime;

    public static List<TableInfo> parseTableInfo(List<Map<String, String>> rows) {
        List<TableInfo> tables = new ArrayList<>();
        if (rows == null) {
            return tables;
        }
        for (Map<String, String> row : rows) {
            TableInfo table = new TableInfo();
            table.tableId = value(row, "DeskId");
            table.tableNo = value(row, "DeskNo");
            table.deskNo = table.tableNo;
            table.tableName = value(row, "DeskName");
            table.roomNo = value(row, "RoomNo");
            table.cusCount = value(row, "CustCount");
            table.cusNo = table.cusCount;
            table.amount = value(row, "Amount");
            table.paidAmount = value(row, "PaidAmount");
            table.unpaidAmount = value(row, "UnpaidAmount");
            table.status = value(row, "Status");
            table.stepPay = "Y".equalsIgnoreCase(value(row, "StepPay"));
            table.openTime = value(row, "OpenTime");
            tables.add(table);
        }
        return tables;
    }

    private static String value(Map<String, String> row, String key) {
        String v = row.get(key);
        return v == null ? "" : v;
    }

    public boolean isOpen() {
        return "1".equals(status);
    }

    /** Paid, waiting to be cleared (待清). */
    public boolean isDaiQing() {
        return "2".equals(status);
    }

    /** Paid in part (暂结) and still open. */
    public boolean isStepPay() {
        return stepPay;
    }

    /**
     * How long the desk has been open, e.g. "1小时5分" from the unit labels given; null when the
     * open time is unknown or not yet a second ago.
     */
    public String getOpenDeskTimeDesc(String day, String hour, String minute, String second) {
        if (openTime == null || openTime.isEmpty()) {
            return null;
        }
        Date opened;
        try {
            opened = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(openTime);
        } catch (ParseException e) {
            return null;
        }
        long seconds = (System.currentTimeMillis() - opened.getTime()) / 1000;
        if (seconds <= 0) {
            return null;
        }
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        if (days > 0) {
            return days + day + hours + hour;
        }
        if (hours > 0) {
            return hours + hour + minutes + minute;
        }
        if (minutes > 0) {
            return minutes + minute;
        }
        return seconds + second;
    }
}
