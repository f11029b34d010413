/*
 * Opens one SQLite database file holding the parameters and events tables, and creates both when
 * the file is first made. getDBHelper hands out a single shared instance built from the
 * application context. It returns null only while no instance exists and the context passed is
 * null.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class R1PushDBHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "r1_mobile_connect.db";
    private static final int DB_VER = 1;

    private static R1PushDBHelper mobileConnectDBHelper;

    private R1PushDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            try {
                // An SQLException from either statement is swallowed. A failure on the parameters
                // table therefore also skips creating the events table.
                db.execSQL(R1PushDBParameter.CREATE_TABLE);
                db.execSQL(R1PushDBEvent.CREATE_TABLE);
            } catch (SQLException ignore) {
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The static lock ensures that concurrent first calls build only one helper.
     */
    public synchronized static R1PushDBHelper getDBHelper(Context context) {
        if (mobileConnectDBHelper == null && context != null) {
            mobileConnectDBHelper = new R1PushDBHelper(context.getApplicationContext());
        }
        return mobileConnectDBHelper;
    }
}
