/*
 * Maps one queued event to a row of the SQLite events table and back. insertOrUpdate writes the
 * fields, inserting while _id is -1 and afterwards updating the row with that id, and delete
 * removes the row by id. The parameters map goes through Java serialization, with getBytes on
 * write and getObject on read. getR1EmitterDBObjects runs a query of at most LIMIT rows through a
 * cursor factory that yields R1EmitterDbCursor, and fillFromCursor turns each row into an object.
 */
package com.valdedex.emitter.dbemitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class R1EmitterDbObject {

    public static final String TABLE = "events";
    /**
     * Caps every getR1EmitterDBObjects query; when more rows match, only the first 500 that SQLite
     * returns are read.
     */
    public static final int LIMIT = 500;
    /**
     * Built from the COLUMNS names, so the table, the writes and the reads share one spelling; IF
     * NOT EXISTS lets the statement run against a database that already has the table.
     */
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            COLUMNS.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , " +
            COLUMNS.EVENT_NAME + " VARCHAR NOT NULL , " +
            COLUMNS.TRANSACTION_ID + " BLOB NOT NULL , " +
            COLUMNS.TIMESTAMP + " INTEGER NOT NULL , " +
            COLUMNS.TRIES + " INTEGER DEFAULT 0, " +
            COLUMNS.IS_SENT + " BOOL, " +
            COLUMNS.LON + " INTEGER, " +
            COLUMNS.LAT + " INTEGER, " +
            COLUMNS.PARAMETERS + " BLOB)";

    /**
     * -1 marks an object not yet stored; insertOrUpdate replaces it with the new row id and uses
     * this value to choose between insert and update.
     */
    public long _id = -1;
    public String eventName;
    public long timeStamp;
    public byte[] transactionId;
    public HashMap<String, Object> parameters;
    /**
     * lat and lon also start at -1 and are written as they are.
     */
    public long lat = -1;
    public long lon = -1;
    public int tries;
    public boolean isSent;

    /**
     * @param dbHelper
     * @return 1 if the object was inserted into the database, the number of updated rows on update, otherwise 0
     */
    public synchronized int insertOrUpdate(EmitterDBHelper dbHelper) {
        int result = 0;
        if (dbHelper != null) {
            // Every column is written on both paths, so an update overwrites the whole row with
            // the object's current fields.
            ContentValues appMapValues = new ContentValues();
            appMapValues.put(COLUMNS.EVENT_NAME, eventName);
            appMapValues.put(COLUMNS.TRANSACTION_ID, transactionId);
            // A null map, or one holding a value that cannot be serialized, yields null, and the
            // parameters column is then stored as NULL.
            byte[] byteParameters = getBytes(parameters);
            appMapValues.put(COLUMNS.PARAMETERS, byteParameters);
            appMapValues.put(COLUMNS.LAT, lat);
            appMapValues.put(COLUMNS.LON, lon);
            appMapValues.put(COLUMNS.TIMESTAMP, timeStamp);
            appMapValues.put(COLUMNS.TRIES, tries);
            appMapValues.put(COLUMNS.IS_SENT, isSent);
            // insert returns -1 on failure, which leaves _id at -1 and result at 0, so the next
            // call tries to insert again.
            if (_id == -1) {
                _id = dbHelper.getWritableDatabase().insert(TABLE, null, appMapValues);
                if (_id != -1) {
                    result = 1;
                }
            } else {
                // The where argument binds the id as text; for example _id 42 gives "_id=?" with
                // {"42"}, and the result is the count of rows changed.
                appMapValues.put(COLUMNS.ID, _id);
                result = dbHelper.getWritableDatabase().update(TABLE, appMapValues, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
            }
        }
        return result;
    }

    /**
     * Return byte array from HashMap
     *
     * @param parameters
     * @return byte array
     */
    public static byte[] getBytes(HashMap<String, Object> parameters) {
        byte[] result = null;
        // Serialization requires every key and value to be Serializable; otherwise writeObject
        // throws an IOException and the result is null.
        if (parameters != null) {
            ByteArrayOutputStream out = null;
            ObjectOutputStream ous = null;
            try {
                out = new ByteArrayOutputStream();
                ous = new ObjectOutputStream(out);
                ous.writeObject(parameters);
                // Flushing before toByteArray pushes the object stream's buffered bytes into out,
                // so the array holds the whole stream.
                ous.flush();
                result = out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (ous != null)
                    try {
                        ous.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        }
        return result;
    }

    /**
     * Return HashMap object from byte array
     *
     * @param bytes
     * @return HashMap
     */
    public static HashMap<String, Object> getObject(byte[] bytes) {
        HashMap<String, Object> result = null;
        // Null input, a read or class-lookup failure, and a stored object that is not a HashMap
        // all fall through to the empty map below, so callers never get null.
        if (bytes != null) {
            ByteArrayInputStream in = null;
            ObjectInputStream ous = null;
            try {
                in = new ByteArrayInputStream(bytes);
                ous = new ObjectInputStream(in);
                Object bigObject = ous.readObject();
                // The cast is unchecked: only the outer type is tested, not the types of the keys
                // or values.
                if (bigObject instanceof HashMap<?, ?>) {
                    result = (HashMap<String, Object>) bigObject;
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (ous != null)
                    try {
                        ous.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        if (result == null) result = new HashMap<String, Object>();
        return result;
    }

    /**
     * @param dbHelper
     * @return the number of rows deleted from the database, otherwise 0.
     */
    public synchronized int delete(EmitterDBHelper dbHelper) {
        int result = 0;
        // An object never inserted deletes nothing and returns 0; a deleted object keeps its _id,
        // so a later insertOrUpdate takes the update path and changes no rows.
        if (dbHelper != null && _id != -1) {
            result = dbHelper.getWritableDatabase().delete(TABLE, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
        }
        return result;
    }

    /**
     * @param cursor
     * @param r1EmitterDbObject
     * @return the filled object.
     */
    public static R1EmitterDbObject fillFromCursor(Cursor cursor, R1EmitterDbObject r1EmitterDbObject) {
        // Reads the row the cursor is currently on, so the caller must have moved it to a row. A
        // null cursor returns the given object unchanged, which may be null; a null object with a
        // cursor gets a new one.
        if (cursor != null) {
            if (r1EmitterDbObject == null)
                r1EmitterDbObject = new R1EmitterDbObject();

            // Columns are found by name, so the query must return every COLUMNS entry, as SELECT *
            // does.
            r1EmitterDbObject._id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
            r1EmitterDbObject.timeStamp = cursor.getLong(cursor.getColumnIndex(COLUMNS.TIMESTAMP));
            r1EmitterDbObject.eventName = cursor.getString(cursor.getColumnIndex(COLUMNS.EVENT_NAME));

            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COLUMNS.PARAMETERS));
            // getObject turns a NULL or unreadable blob into an empty map.
            r1EmitterDbObject.parameters = getObject(bytes);
            r1EmitterDbObject.transactionId = cursor.getBlob(cursor.getColumnIndex(COLUMNS.TRANSACTION_ID));

            r1EmitterDbObject.lat = cursor.getLong(cursor.getColumnIndex(COLUMNS.LAT));
            r1EmitterDbObject.lon = cursor.getLong(cursor.getColumnIndex(COLUMNS.LON));

            r1EmitterDbObject.tries = cursor.getInt(cursor.getColumnIndex(COLUMNS.TRIES));
            // insertOrUpdate stores the boolean as 1 or 0, and only a stored 1 reads back as true.
            r1EmitterDbObject.isSent = (cursor.getInt(cursor.getColumnIndex(COLUMNS.IS_SENT)) == 1);
        }
        return r1EmitterDbObject;
    }

    /**
     * @param dbHelper
     * @param selection
     * @param selectionArgs
     * @return Array of R1EmitterDbObject objects.
     */
    public static R1EmitterDbObject[] getR1EmitterDBObjects(EmitterDBHelper dbHelper, String selection, String[] selectionArgs) {
        // A null helper gives an empty array, while a null cursor or any failure below gives null,
        // so callers must handle both.
        if (dbHelper == null) return new R1EmitterDbObject[0];
        // selection is appended as raw SQL and its ? marks are bound from selectionArgs; for
        // example "is_sent=?" with {"0"} builds SELECT * FROM events WHERE is_sent=? LIMIT 500.
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TABLE);
        if (selection != null) {
            sql.append(" WHERE ").append(selection);
        }
        sql.append(" LIMIT ").append(LIMIT);

        R1EmitterDbCursor c = null;
        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The factory makes this query's cursor an R1EmitterDbCursor, which is what lets the
            // cast succeed.
            c = (R1EmitterDbCursor) db.rawQueryWithFactory(new R1EmitterDbCursor.R1EmitterDbCursorFactory(), sql.toString(), selectionArgs, null);
            if (c == null) {
                return null;
            }
            // The array is sized from the row count and the cursor starts before the first row, so
            // moveToNext fills the slots in row order.
            final int size = c.getCount();
            R1EmitterDbObject[] result = new R1EmitterDbObject[size];
            int i = 0;
            while (c.moveToNext()) {
                result[i] = fillFromCursor(c, null);
                i += 1;
            }
            c.close();
            return result;
        } catch (Exception ex) {
            // Any exception, including one from fillFromCursor, closes the cursor and discards the
            // rows already read.
            if (c != null) {
                c.close();
            }
            return null;
        }
    }


    /**
     * Column names shared by CREATE_TABLE, insertOrUpdate, fillFromCursor and the cursor getters;
     * the LAT constant names the column "lan".
     */
    public static final class COLUMNS {

        public static final String ID = "_id";
        public static final String EVENT_NAME = "event_name";
        public static final String TIMESTAMP = "timestamp";
        public static final String TRANSACTION_ID = "transaction_id";
        public static final String PARAMETERS = "parameters";
        public static final String LON = "lon";
        public static final String LAT = "lan";
        public static final String TRIES = "tries";
        public static final String IS_SENT = "is_sent";
    }

    /**
     * SQLite cursor whose getters each read one column of the current row by its COLUMNS name.
     */
    public static class R1EmitterDbCursor extends SQLiteCursor {

        public R1EmitterDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        /**
         * Passed to rawQueryWithFactory so that the database builds this subclass in place of a
         * plain SQLiteCursor.
         */
        public static class R1EmitterDbCursorFactory implements SQLiteDatabase.CursorFactory {

            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                return new R1EmitterDbCursor(db, driver, editTable, query);
            }
        }

        public long getColId() {
            return getLong(getColumnIndex(COLUMNS.ID));
        }

        public String getColEventName() {
            return getString(getColumnIndex(COLUMNS.EVENT_NAME));
        }

        public long getColTimeStamp() {
            return getLong(getColumnIndex(COLUMNS.TIMESTAMP));
        }

        /**
         * Returns the stored flag as a number, 1 for true, not as a boolean.
         */
        public long getColIsSent() {
            return getLong(getColumnIndex(COLUMNS.IS_SENT));
        }

        public long getColLon() {
            return getLong(getColumnIndex(COLUMNS.LON));
        }

        public long getColLat() {
            return getLong(getColumnIndex(COLUMNS.LAT));
        }

        public HashMap<String, Object> getColParameters() {
            // Goes through getObject, so a NULL or unreadable blob returns an empty map.
            return getObject(getBlob(getColumnIndex(COLUMNS.PARAMETERS)));
        }

        public byte[] getColTransactionId() {
            return getBlob(getColumnIndex(COLUMNS.TRANSACTION_ID));
        }

        public long getColTries() {
            return getLong(getColumnIndex(COLUMNS.TRIES));
        }

    }
}
