/*
 * Shares one writable SQLite connection among callers by counting references. Every openDatabase
 * needs a matching release. The connection opens on the first open and closes when the count
 * returns to zero. getInstance builds the singleton and its helper on first use. A later helper
 * passed to initialize is ignored.
 */
package com.gardezo.taxiplex.drivers.reservations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static ReservedOrderDatabase dbHelper;
    private SQLiteDatabase database;
    private final AtomicInteger openCount = new AtomicInteger();

    public static synchronized DatabaseManager getInstance(Context c) {
        if (instance == null) {
            initialize(new ReservedOrderDatabase(c));
        }
        return instance;
    }

    public static synchronized void initialize(ReservedOrderDatabase helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            dbHelper = helper;
        }
    }

    public synchronized void release() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }
}
