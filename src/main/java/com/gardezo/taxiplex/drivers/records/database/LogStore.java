package com.gardezo.taxiplex.drivers.records.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps the order log lines written by RemoteLogger in one table, one row per line. A line's
 * signature is its order id, or "null" for lines written without an order.
 */
public class LogStore extends SQLiteOpenHelper {

    private static final String TABLE_LOGS = "logs";
    private static final String ORDER_ID = "order_id";
    private static final String LINE = "line";

    /**
     * One connection shared by every instance, so that RemoteLogger and the screens do not lock
     * each other out of the file.
     */
    private static SQLiteDatabase sDatabase;

    public LogStore(Context context) {
        super(context.getApplicationContext(), "logs_db", null, 1);
    }

    private SQLiteDatabase database() {
        synchronized (LogStore.class) {
            if (sDatabase == null || !sDatabase.isOpen()) {
                sDatabase = getWritableDatabase();
            }
            return sDatabase;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ORDER_ID + " TEXT, " + LINE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addLog(String orderId, String line) {
        ContentValues values = new ContentValues();
        values.put(ORDER_ID, orderId);
        values.put(LINE, line);
        database().insert(TABLE_LOGS, null, values);
    }

    public void clearLogs(Context context) {
        database().delete(TABLE_LOGS, null, null);
    }

    public void deleteOrderLogs(Context context, String orderId) {
        database().delete(TABLE_LOGS, ORDER_ID + " = ?", new String[]{orderId});
    }

    public ArrayList<String> getLogLines(Context context, String orderId) {
        return query("SELECT " + LINE + " FROM " + TABLE_LOGS + " WHERE " + ORDER_ID + " = ? ORDER BY _id", new String[]{orderId});
    }

    /**
     * Signatures, oldest first.
     */
    public ArrayList<String> getOrderIds(Context context) {
        return query("SELECT " + ORDER_ID + " FROM " + TABLE_LOGS + " GROUP BY " + ORDER_ID + " ORDER BY MIN(_id)", null);
    }

    public int getOrderLogsCount(Context context) {
        return getOrderIds(context).size();
    }

    private ArrayList<String> query(String sql, String[] args) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = database().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
