/*
 * Opens the SQLite database that holds queued emitter events through one shared helper, and
 * creates the events table when the database file is first made.
 */
package com.valdedex.emitter.dbemitter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database
 */
public class EmitterDBHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "r1_emitter.db";
    //Database version, when update structure should increment it.
    private static final int DB_VER = 1;
    private static EmitterDBHelper emitterDBHelper;

    private EmitterDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    public static synchronized EmitterDBHelper getEmitterDBHelper(Context context) {
        // With no instance yet and a null context this returns null; once built, every call
        // returns that first instance and ignores its context.
        if (emitterDBHelper == null && context != null) {
            emitterDBHelper = new EmitterDBHelper(context.getApplicationContext());
        }
        return emitterDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            try {
                // Runs only when the database file is first created, at version DB_VER.
                db.execSQL(R1EmitterDbObject.CREATE_TABLE);
            } catch (SQLException exception) {
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
    }

}
