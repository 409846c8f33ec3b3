/*
 * Keeps held orders in a local table, one JSON row each, created on first use. saveOrderPack
 * copies the food and taste lists into a GuaDanOrder and stores it with a timestamp. getAllList
 * returns the raw rows in insert order, parseGuaDan turns one back into an order, and deleteOne
 * removes it by gid. Every method goes through open(), so no separate setup call is needed.
 */
package order;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonParseException;
import com.telvebex.core.domain.FoodInfo;
import com.telvebex.core.domain.TasteInfo;
import com.telvebex.fwyzl.model.GuaDan;
import com.telvebex.fwyzl.model.GuaDanOrder;
import com.tencent.wcdb.core.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import util.JsonUtil;

/**
 * Held orders (挂单): an order put aside on this device, kept as JSON until it is taken back.
 */
public class OrderPackDao {
    private static final String TABLE = "order_pack";

    private final Database database;

    public OrderPackDao(Database database) {
        this.database = database;
    }

    /**
     * Runs CREATE TABLE IF NOT EXISTS on every call, so each method works even on a database that
     * has never held an order.
     */
    private SQLiteDatabase open() {
        SQLiteDatabase db = database.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "gid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, create_time TEXT)");
        return db;
    }

    /**
     * totalPrice: the order's total as text, kept as given.
     */
    public boolean saveOrderPack(List<FoodInfo> orderList, List<TasteInfo> tasteList, String totalPrice, String tableNo) {
        GuaDanOrder order = new GuaDanOrder();
        // A null list is stored as an empty one, so the JSON always has the list. The copy keeps
        // the caller's list itself out of the saved order.
        order.setOrderList(orderList == null ? new ArrayList<>() : new ArrayList<>(orderList));
        order.setTasteList(tasteList == null ? new ArrayList<>() : new ArrayList<>(tasteList));
        order.setComputeOrderListTotalPrice(totalPrice);
        order.setTableNo(tableNo);

        ContentValues values = new ContentValues();
        values.put("content", JsonUtil.toJson(order));
        values.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        // SQLiteDatabase.insert returns -1 on failure, so any row id of zero or more counts as
        // saved.
        return open().insert(TABLE, null, values) >= 0;
    }

    /** The held orders, oldest first. */
    public List<GuaDan> getAllList() {
        List<GuaDan> list = new ArrayList<>();
        // gid is AUTOINCREMENT and only grows, so ordering by it gives insert order.
        try (Cursor c = open().rawQuery("SELECT gid, content, create_time FROM " + TABLE + " ORDER BY gid", null)) {
            while (c.moveToNext()) {
                GuaDan guaDan = new GuaDan();
                guaDan.gid = c.getInt(0);
                guaDan.content = c.getString(1);
                guaDan.createTime = c.getString(2);
                list.add(guaDan);
            }
        }
        return list;
    }

    public void deleteOne(GuaDan guaDan) {
        if (guaDan != null) {
            open().delete(TABLE, "gid = ?", new String[]{"" + guaDan.gid});
        }
    }

    /** The held order's content, or null when it cannot be read. */
    public GuaDanOrder parseGuaDan(GuaDan guaDan) {
        if (guaDan == null || guaDan.content == null) {
            return null;
        }
        // Only a JsonParseException is turned into null. Anything else thrown by the parse reaches
        // the caller.
        try {
            return JsonUtil.fromJson(guaDan.content, GuaDanOrder.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
