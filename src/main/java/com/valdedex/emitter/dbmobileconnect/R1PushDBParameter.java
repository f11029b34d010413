/*
 * Keeps named parameter values in the "parameters" table, one instance per row, each with an
 * is-changed flag, and an _id of -1 marks an unsaved row. insertOrUpdate writes the row and, when
 * the flag is set, tells each listener. Static queries return a map keyed by parameter name or the
 * first matching row. The listener list and an on/off switch are static and shared by all
 * instances. The switch starts off, so enableListeners must be called before any save notifies
 * listeners.
 */
package com.valdedex.emitter.dbmobileconnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class R1PushDBParameter {

    public static final String TABLE = "parameters";
    public static final int LIMIT = 50;
    /**
     * The changed flag goes in through ContentValues as a boolean. fillFromCursor reads it back as
     * an int and treats only 1 as true.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , "
            + COLUMNS.KEY + " VARCHAR NOT NULL , "
            + COLUMNS.VALUE + " VARCHAR , "
            + COLUMNS.IS_CHANGED + " BOOL"
            + ")";
    private static List<OnChangeListener> listeners;
    /**
     * Defaults to false, so listeners added with addChangeListener receive nothing until
     * enableListeners is called.
     */
    private static boolean enableListeners;

    public long _id = -1;
    private String parameterName;
    private String parameterValue;
    private boolean isChanged;

    /**
     * Returns 1 or 0 after an insert, the update count otherwise, and 0 when the helper or its
     * database is null. A failed insert leaves _id at -1, so the next call inserts again.
     */
    public synchronized int insertOrUpdate(R1PushDBHelper dbHelper) {
        int count = 0;
        if (dbHelper != null) {
            ContentValues appMapValues = new ContentValues();

            appMapValues.put(R1PushDBParameter.COLUMNS.KEY, parameterName);
            appMapValues.put(COLUMNS.VALUE, parameterValue);
            appMapValues.put(COLUMNS.IS_CHANGED, isChanged);
            if (_id == -1) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db != null) {
                    _id = db.insert(TABLE, null, appMapValues);
                    count = _id != -1 ? 1 : 0;
                }
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db != null) {
                    count = db.update(TABLE, appMapValues, "_id=?", new String[]{String.valueOf(_id)});

                }
            }

            // All three conditions must hold: the switch is on, the list exists, and this
            // parameter is flagged as changed. count is not checked, so a failed write still
            // notifies, with _id -1 after a failed insert.
            if (enableListeners && listeners != null && isChanged) {
                for (OnChangeListener listener : listeners) {
                    listener.onParameterChanged(_id, parameterName, parameterValue);
                }
            }
        }
        return count;
    }

    /**
     * Deletes nothing and returns 0 for a row that was never saved (_id -1).
     */
    public synchronized int delete(R1PushDBHelper dbHelper) {
        int count = 0;
        if (dbHelper != null && _id != -1) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db != null) {
                count = db.delete(TABLE, "_id=?", new String[]{String.valueOf(_id)});
            }
        }
        return count;
    }

    /**
     * Reads the cursor's current row into the given object, or into a new one when it is null. The
     * result is null only when the cursor is null.
     */
    public static R1PushDBParameter fillFromCursor(Cursor cursor, R1PushDBParameter mobileConnectDBParameter) {
        if (cursor != null) {
            if (mobileConnectDBParameter == null) mobileConnectDBParameter = new R1PushDBParameter();
            mobileConnectDBParameter._id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
            mobileConnectDBParameter.parameterName = cursor.getString(cursor.getColumnIndex(R1PushDBParameter.COLUMNS.KEY));
            mobileConnectDBParameter.parameterValue = cursor.getString(cursor.getColumnIndex(COLUMNS.VALUE));
            // Any stored value other than 1, for example 0, reads as not changed.
            mobileConnectDBParameter.isChanged = cursor.getInt(cursor.getColumnIndex(COLUMNS.IS_CHANGED)) == 1;
        }
        return mobileConnectDBParameter;
    }

    /**
     * Example: whereQuery "is_cahaged=?", args {"1"} and LIMIT 20 give "SELECT * FROM parameters
     * WHERE is_cahaged=? LIMIT 20". Duplicate parameter names keep the later row. Unlike the event
     * queries, this method is not synchronized. A null helper gives an empty map, while a null
     * database or any exception gives null.
     */
    public static Map<String, R1PushDBParameter> getMobileConnectDBParameters(R1PushDBHelper dbHelper, String whereQuery, String[] whereQueryArgs, int LIMIT) {
        if (dbHelper != null) {

            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(TABLE);
            if (whereQuery != null) {
                sb.append(" WHERE ").append(whereQuery);
            }
            if (LIMIT > 0) {
                sb.append(" LIMIT ").append(LIMIT);
            }

            MobileConnectDbCursor c = null;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db != null) {
                    c = (MobileConnectDbCursor) db.rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory(), sb.toString(), whereQueryArgs, null);
                    if (c != null) {
                        int count = c.getCount();
                        Map<String, R1PushDBParameter> objects = new HashMap<String, R1PushDBParameter>(count);
                        R1PushDBParameter item;
                        while (c.moveToNext()) {
                            item = fillFromCursor(c, null);
                            if (item != null && item.parameterName != null) {
                                objects.put(item.parameterName, item);
                            }
                        }
                        return objects;
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (c != null) c.close();
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Returns the first matching row, or null when there are no rows, the helper is null, or the
     * query throws. There is no database null check here, so a null database raises an exception
     * that the catch below turns into null.
     */
    public static R1PushDBParameter getMobileConnectDBParameter(R1PushDBHelper dbHelper, String whereQuery, String[] whereQueryArgs, int LIMIT) {
        if (dbHelper != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(TABLE);
            if (whereQuery != null) {
                sb.append(" WHERE ").append(whereQuery);
            }
            if (LIMIT > 0) {
                sb.append(" LIMIT ").append(LIMIT);
            }
            MobileConnectDbCursor c = null;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                c = (MobileConnectDbCursor) db.rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory(), sb.toString(), whereQueryArgs, null);
                if (c != null && c.getCount() > 0) {
                    R1PushDBParameter object = new R1PushDBParameter();
                    if (c.moveToNext()) {
                        fillFromCursor(c, object);
                    }
                    return object;
                }
            } catch (Exception ignore) {
            } finally {
                if (c != null) c.close();
            }
        }

        return null;
    }

    /**
     * The switch is static, so it silences listeners for every instance at once.
     */
    public static void disableListeners() {
        enableListeners = false;
    }

    public static void enableListeners() {
        enableListeners = true;
    }

    public static final class COLUMNS {
        public static final String ID = "_id";
        public static final String KEY = "parameter_name";
        public static final String VALUE = "parameter_value";
        public static final String IS_CHANGED = "is_cahaged";
    }

    public static class MobileConnectDbCursor extends SQLiteCursor {

        public MobileConnectDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                     SQLiteQuery query) {
            super(db, driver, editTable, query);
        }

        public static class MobileConnectDbCursorFactory implements SQLiteDatabase.CursorFactory {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                return new MobileConnectDbCursor(db, driver, editTable, query);
            }
        }

    }

    /**
     * Not synchronized, unlike the event version, so the lazy creation of the list is unguarded. A
     * listener added twice is called twice per save.
     */
    public static void addChangeListener(OnChangeListener changeListener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<OnChangeListener>();
        }
        listeners.add(changeListener);
    }

    public static void removeChangeListener(OnChangeListener changeListener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(changeListener);
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Receives the row's _id, the parameter name and the value that was just written.
     */
    public static interface OnChangeListener {
        public void onParameterChanged(long mobileId, String key, String value);
    }
}
