/*
 * Stores the device's ordering scope as rows of name, number, type and status in one SQLite table,
 * reached through a WCDB Database. Each method gets the database through open, which creates the
 * table when it is missing, so no setup call is needed and any method works on a fresh database.
 * getList reads rows back in insert order, optionally filtered by type; addList appends rows in
 * one transaction; deleteAll empties the table.
 */
package dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvebex.fwyzl.model.LocateInfo;
import com.tencent.wcdb.core.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordering scope set on this device (SettingLocateActivity): the categories, desks and rooms
 * it works with.
 */
public class LocateInfoDao {
    private static final String TABLE = "locate_info";

    private final Database database;

    public LocateInfoDao(Database database) {
        this.database = database;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = database.getWritableDatabase();
        // This runs on every access, and IF NOT EXISTS makes the repeated calls harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, No TEXT, Type INTEGER, Status INTEGER)");
        return db;
    }

    /** The stored rows; with types given, only rows of those types. */
    public List<LocateInfo> getList(int... types) {
        StringBuilder sql = new StringBuilder("SELECT Name, No, Type, Status FROM " + TABLE);
        String[] args = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // One placeholder is added per type. For example, types 1 and 3 give " WHERE Type IN
            // (?, ?)" with args {"1", "3"}. With no types there is no WHERE clause and every row
            // is returned.
            sql.append(i == 0 ? " WHERE Type IN (?" : ", ?");
            args[i] = "" + types[i];
        }
        if (types.length > 0) {
            sql.append(')');
        }
        // Id is AUTOINCREMENT, so rows come back in the order addList inserted them.
        sql.append(" ORDER BY Id");
        List<LocateInfo> list = new ArrayList<>();
        try (Cursor c = open().rawQuery(sql.toString(), args)) {
            while (c.moveToNext()) {
                LocateInfo info = new LocateInfo();
                info.Name = c.getString(0);
                info.No = c.getString(1);
                info.Type = c.getInt(2);
                info.Status = c.getInt(3);
                list.add(info);
            }
        }
        return list;
    }

    public void addList(List<LocateInfo> list) {
        SQLiteDatabase db = open();
        // All inserts commit together or none do: if setTransactionSuccessful is never reached,
        // for example after an exception, endTransaction rolls back. Existing rows are kept and
        // there is no unique constraint, so adding the same list twice stores it twice unless
        // deleteAll runs first.
        db.beginTransaction();
        try {
            for (LocateInfo info : list) {
                ContentValues values = new ContentValues();
                values.put("Name", info.Name);
                values.put("No", info.No);
                values.put("Type", info.Type);
                values.put("Status", info.Status);
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAll() {
        open().delete(TABLE, null, null);
    }
}
