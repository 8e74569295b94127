/*
 * Defines a version 1 schema whose two tables are created on the first open. The constructor opens
 * a writable handle and keeps it in db, so each instance holds an open database until its caller
 * calls close.
 */
package com.alvirex.miotconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the registered devices and each device's time settings (timeiot).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        super(context, "miotconnect.db", null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // main_id is an ordinary integer key that the caller supplies, so inserting a main_id that
        // already exists fails.
        db.execSQL("CREATE TABLE timeiot (main_id INTEGER PRIMARY KEY, stime TEXT, rtime TEXT, timez TEXT)");
        // AUTOINCREMENT keeps sno numbers from being reused after deletes; SMainActivity reads
        // every column by these exact names.
        db.execSQL("CREATE TABLE device (sno INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, device_q TEXT,"
                + " device_type INTEGER, device_local INTEGER, device_ssid TEXT, device_me INTEGER, sversion TEXT,"
                + " ble_mac TEXT, ble_hashkey TEXT, bridge_name TEXT, bridge_mac TEXT, bridge_hashkey TEXT,"
                + " sw_count INTEGER, bridge_s3_sno INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor selectQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    public long insertNewTimeTable(ContentValues values) {
        // Returns the new row id, or -1 when the insert fails, such as on a duplicate main_id.
        return db.insert("timeiot", null, values);
    }
}
