/*
 * Creates the app's local SQLite schema at version 5 with five tables: a session row, user
 * accounts with their settings, tracker groups, trackers with their last position, and
 * notifications. SQLiteOpenHelper runs onCreate when the database file is first made. It runs
 * onUpgrade when the stored version is lower than the one passed to super.
 */
package com.example.max.datloc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Android compares this 5 with the version stored in the file, so raising it runs
        // onUpgrade, which deletes every stored row.
        super(context, "datloc.db", null, 5);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE main (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_user INTEGER, fcm_token String);");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, login TEXT, password TEXT, token TEXT, session_imei TEXT, admin_users TEXT, admin_params TEXT, selected_user INTEGER, app_type INTEGER, alarm_data TEXT);");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT, group_color TEXT);");
        // group_id and user_id are plain integer columns with no foreign keys, so deleting a group
        // or user row leaves its trackers in place.
        db.execSQL("CREATE TABLE trackers (_id INTEGER PRIMARY KEY AUTOINCREMENT, imei TEXT, tracker_name TEXT, lat TEXT, lon TEXT, speed TEXT,time TEXT, ign INTEGER, group_id INTEGER, user_id INTEGER);");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, message TEXT, user_id INTEGER);");
    }

    // every schema change drops all tables and recreates them
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The tables are dropped before onCreate runs again because its CREATE TABLE statements
        // have no IF NOT EXISTS and would fail on existing tables.
        db.execSQL("DROP TABLE IF EXISTS main");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS groups");
        db.execSQL("DROP TABLE IF EXISTS trackers");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        onCreate(db);
    }
}
