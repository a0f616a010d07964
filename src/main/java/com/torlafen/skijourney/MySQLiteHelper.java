package com.torlafen.skijourney;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: journeys, their segments and the ski areas, each row keyed by its uuid so
 * that the REPLACE inserts of SkiJourneyDataSource overwrite an object saved again.
 */
class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "skijourney.db";
    private static final int DATABASE_VERSION = 1;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table journey (uuid text primary key, starttime integer, title text,"
                + " jsonjourney text, skiareaid text, runkeeperid text)");
        db.execSQL("create table segments (uuid text primary key, journeyid text, runorliftid text,"
                + " starttime integer, skiareaid text, direction integer, maxspeed real, jsonsegment text)");
        db.execSQL("create table skiareas (uuid text primary key, region text, jsonskiarea text, name text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
