/*
 * Stores drivers' reserved orders in one SQLite table keyed by order id, using the shared
 * connection from DatabaseManager. createReservedOrder copies an order into a ContactDetails whose
 * fields carry the columns: first name holds the driver id, last name the order id, phone the
 * reservation time, email the pickup, city the destination, country the phone and zip the comment.
 * addReservedOrder writes that object, and getReservedOrders reads rows back into the same
 * mapping. Methods that open the connection themselves release it when done.
 */
package com.gardezo.taxiplex.drivers.reservations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.objects.ContactDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReservedOrderDatabase extends SQLiteOpenHelper {

    private static final String TABLE_RESERVED_ORDERS = "reserved_orders";
    private static final String DRIVER_ID = "driver_id";
    private static final String ORDER_ID = "order_id";
    private static final String DELAY_DATE = "delay_date";
    private static final String PICKUP_ADDRESS = "pickup_address";
    private static final String DESTINATION_ADDRESS = "destination_address";
    private static final String PHONE = "phone";
    private static final String COMMENT = "comment";
    /**
     * Raising the version runs onUpgrade, which drops the table and all stored orders.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ed_db";

    public ReservedOrderDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Logging is disabled in this build.
    private void logMessage(String msg) {
    }

    private void clearReservedOrders(Context context) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            db.delete(TABLE_RESERVED_ORDERS, null, null);
        } catch (SQLiteException e) {
            logMessage("Unable to delete TABLE_RESERVED_ORDERS table");
        }
        DatabaseManager.getInstance(context).release();
    }


    /**
     * Returns -1 without writing when the context, order, order id or driver id is null or empty.
     * Otherwise it returns addReservedOrder's result. db may be null, and then addReservedOrder
     * opens and releases its own connection.
     */
    public int createReservedOrder(Context context, OrderHolder order, String driverId, SQLiteDatabase db) {
        if ((context == null) || (order == null) || (order.getOrderId() == null) || order.getOrderId().length() == 0 || driverId == null || driverId.length() == 0) {
            return -1;
        }
        ContactDetails contactDetails = new ContactDetails();
        contactDetails.setFirstName(driverId);
        contactDetails.setLastName(order.getOrderId());
        contactDetails.setPhone(order.getReservationTimeText());
        // A failing pickup or destination lookup leaves that field unset instead of aborting the
        // save.
        try {
            contactDetails.setEmail(order.getFromAddress().getAddress());
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }

        try {
            contactDetails.setCity(order.getDestinationAddress().getAddress());
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }
        contactDetails.setCountry(order.getPhone());
        String smsText = order.getComment() != null ? order.getComment().trim() : "";
        String notes = order.getNotes() != null ? order.getNotes().trim() : "";
        // Notes come first, then the comment, after a space. Example: notes "gate 3" and comment
        // "call" give "gate 3 call". With no notes it is just the trimmed comment.
        contactDetails.setZip((notes.length() > 0) ? (notes + " " + smsText) : smsText);
        return addReservedOrder(context, contactDetails, db);
    }

    public int addReservedOrder(Context context, ContactDetails contactDetails, SQLiteDatabase db) {
        logMessage("addReservedOrder()");
        if (context == null || contactDetails == null) {
            return -1;
        }
        if (contactDetails.getFirstName() == null) {
            return -1;
        }
        boolean closeDb = false;
        // A db passed in by the caller stays the caller's and is not released here.
        if (db == null) {
            db = DatabaseManager.getInstance(context).openDatabase();
            closeDb = true;
        }
        ContentValues contentValues = new ContentValues();
        String driverId = contactDetails.getFirstName();
        // The driver id is lowercased with the default locale. getReservedOrders lowers with the
        // same locale, so lookups ignore case.
        contentValues.put(DRIVER_ID, driverId != null ? driverId.toLowerCase(Locale.getDefault()) : driverId);
        contentValues.put(ORDER_ID, contactDetails.getLastName());
        contentValues.put(DELAY_DATE, contactDetails.getPhone());
        contentValues.put(PICKUP_ADDRESS, contactDetails.getEmail());
        contentValues.put(DESTINATION_ADDRESS, contactDetails.getCity());
        contentValues.put(PHONE, contactDetails.getCountry());
        contentValues.put(COMMENT, contactDetails.getZip());
        int result = -1;
        try {
            // order_id is the primary key, so saving the same order again replaces its row, even
            // under another driver.
            db.insertWithOnConflict(TABLE_RESERVED_ORDERS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            result = 1;
            logMessage("Reserved order object inserted");
        } catch (Exception e) {
            logMessage("Unable to add or update reserved order object");
        }
        if (closeDb) {
            DatabaseManager.getInstance(context).release();
        }
        return result;
    }

    public void deleteReservedOrderById(Context context, String orderId) {
        logMessage("deleteReservedOrderById() orderId=" + orderId);
        if ((context == null) || (orderId == null) || (orderId.length() == 0)) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
        try {
            // Deletes by order id alone, whichever driver owns the row.
            db.delete(TABLE_RESERVED_ORDERS, ORDER_ID + " == ?", new String[]{orderId});
            logMessage("Success delete reserved order by orderId=" + orderId);
        } catch (SQLiteException e) {
            logMessage("Unable to delete reserved order by orderId=" + orderId);
        }
        DatabaseManager.getInstance(context).release();
    }


    /**
     * Returns rows for one driver sorted by delay date ascending. A null driver id returns an
     * empty list without opening the database.
     */
    public List<ContactDetails> getReservedOrders(Context context,String driverId) {
        logMessage("getReservedOrders() driverId=" + driverId + "; lowered=" + (driverId != null ? driverId.toLowerCase(Locale.getDefault()) : "null"));
        List<ContactDetails> orderList = new ArrayList<>();
        if (driverId != null) {
            driverId = driverId.toLowerCase(Locale.getDefault());
            SQLiteDatabase db = DatabaseManager.getInstance(context).openDatabase();
            Cursor cursor = null;
            try {
                // A failed query leaves cursor null. The list stays empty and the connection is
                // still released below.
                cursor = db.rawQuery("SELECT  * FROM " + TABLE_RESERVED_ORDERS + " WHERE " + DRIVER_ID + " == ? ORDER BY " + DELAY_DATE + " ASC", new String[]{driverId});
            } catch (Exception ignored) {
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContactDetails contactDetails = new ContactDetails();
                        // SELECT * returns columns in the order onCreate defines, which these
                        // indexes follow.
                        contactDetails.setFirstName(cursor.getString(0));
                        contactDetails.setLastName(cursor.getString(1));
                        contactDetails.setPhone(cursor.getString(2));
                        contactDetails.setEmail(cursor.getString(3));
                        contactDetails.setCity(cursor.getString(4));
                        contactDetails.setCountry(cursor.getString(5));
                        contactDetails.setZip(cursor.getString(6));

                        orderList.add(contactDetails);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            DatabaseManager.getInstance(context).release();
        }
        logMessage("getReservedOrders() driverId=" + driverId + "; size=" + orderList.size());
        return orderList;
    }

    /**
     * Removes every row for all drivers and keeps the table. A null context does nothing.
     */
    public void wipeDatabase(Context context) {
        logMessage("wipeDatabase()");
        if (context == null) {
            return;
        }
        clearReservedOrders(context);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        logMessage("onCreate()");
        // Column order here fixes the positions read in getReservedOrders.
        String CREATE_RESERVED_ORDERS_TABLE = "CREATE TABLE " + TABLE_RESERVED_ORDERS + "("
                + DRIVER_ID + " TEXT,"
                + ORDER_ID + " TEXT,"
                + DELAY_DATE + " TEXT,"
                + PICKUP_ADDRESS + " TEXT,"
                + DESTINATION_ADDRESS + " TEXT,"
                + PHONE + " TEXT,"
                + COMMENT + " TEXT,"
                + " PRIMARY KEY (" + ORDER_ID + "))";

        try {
            db.execSQL(CREATE_RESERVED_ORDERS_TABLE);
        } catch (SQLException ignored) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logMessage("onUpgrade() oldVersion=" + oldVersion + "; newVersion=" + newVersion);
        // Drops all stored orders and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESERVED_ORDERS);
        onCreate(db);
    }

}
