/*
 * Creates and versions the SQLite database file that the scene and device DAOs share, and defines
 * both tables.
 */
package com.example.feng.ktcurtainscontroller.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "milk.db";

    public DBOpenHelper(Context context, int version) {
        // The application context keeps the helper from holding on to an Activity for as long as
        // it lives.
        super(context.getApplicationContext(), DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No keys or unique constraints; the DAOs' insert methods are what keep names and MACs
        // from repeating.
        db.execSQL("CREATE TABLE scene (sname varchar(50),operation text)");
        db.execSQL("CREATE TABLE bledevice (blename varchar(50),blemac varchar(50),blepassword varchar(50))");
        Log.e("DDDD", "\u521b\u5efa\u8868\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u30020");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, deleting all saved scenes and devices, before
        // recreating them.
        db.execSQL("DROP TABLE IF EXISTS scene");
        db.execSQL("DROP TABLE IF EXISTS bledevice");
        onCreate(db);
        Log.e("DDDD", "\u91cd\u65b0\u521b\u5efa\u8868\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u30021");
    }
}
