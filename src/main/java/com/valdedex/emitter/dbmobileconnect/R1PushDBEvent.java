/*
 * Keeps events in the SQLite "events" table, one instance per row, with a name, value, state, time
 * and local id. An _id of -1 marks a row not yet saved. insertOrUpdate inserts or updates by _id,
 * then tells every registered listener when the state is READY, and delete removes the row by _id.
 * The static queries build a SELECT from an optional WHERE clause and limit, read rows through the
 * custom cursor factory and fillFromCursor, and return either a map keyed by event name or the
 * first row. All instances share one static listener list.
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

public class R1PushDBEvent {

    public static final String TABLE = "events";
    public static final int LIMIT = 50;
    /**
     * IF NOT EXISTS makes the statement do nothing on a database that already has the table. _id
     * is the key that update and delete match on, and only event_name is NOT NULL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , "
            + COLUMNS.KEY + " VARCHAR NOT NULL , "
            + COLUMNS.VALUE + " VARCHAR , "
            + COLUMNS.LOCAL_ID + " VARCHAR , "
            + COLUMNS.TIME + " LONG , "
            + COLUMNS.STATE + " INTEGER"
            + ")";
    /**
     * Shared by all events and null until the first addChangeListener. A save notifies a
     * snapshot, so listeners may be added or removed meanwhile.
     */
    private static List<OnChangeListener> listeners;

    /**
     * -1 means unsaved. SQLiteDatabase.insert also returns -1 on failure, so after a failed insert
     * the event stays unsaved and the next insertOrUpdate tries to insert again.
     */
    public long _id = -1;
    private String eventName;
    private String eventValue;
    /**
     * Holds one of the State values. The default of 0 equals READY, so a new event counts as READY
     * until setState changes it.
     */
    private int state;
    private long eventTime;
    private String localId;

    /**
     * Returns the number of rows written: 1 or 0 after an insert, the update count otherwise, and
     * 0 when dbHelper is null. The lock is this instance only, so two different objects holding
     * the same _id are not serialised against each other.
     */
    public synchronized int insertOrUpdate(R1PushDBHelper dbHelper) {
        int count = 0;
        if (dbHelper != null) {
            ContentValues appMapValues = new ContentValues();

            appMapValues.put(COLUMNS.KEY, eventName);
            appMapValues.put(COLUMNS.VALUE, eventValue);
            appMapValues.put(COLUMNS.STATE, state);
            appMapValues.put(COLUMNS.TIME, eventTime);
            appMapValues.put(COLUMNS.LOCAL_ID, localId);
            if (_id == -1) {
                _id = dbHelper.getWritableDatabase().insert(TABLE, null, appMapValues);
                count = _id != -1 ? 1 : 0;
            } else {
                count = dbHelper.getWritableDatabase().update(TABLE, appMapValues, "_id=?", new String[]{String.valueOf(_id)});
            }

            // The check looks only at state, not at count, so listeners fire even when the write
            // changed nothing. For example, a READY event whose insert failed is reported with _id
            // -1, while an event saved as SENDING notifies no one.
            if (listeners != null && state == State.READY) {
                for (OnChangeListener listener : listeners) {
                    listener.onEventChanged(_id, eventName, eventValue);
                }
            }
        }
        return count;
    }

    public synchronized int delete(R1PushDBHelper dbHelper) {
        int count = 0;
        if (dbHelper != null && _id != -1) {
            count = dbHelper.getWritableDatabase().delete(TABLE, "_id=?", new String[]{String.valueOf(_id)});
        }
        return count;
    }

    /**
     * Reads the cursor's current row by column name into the given object, or into a new one when
     * it is null. The result is null only when the cursor is null. The caller must have moved the
     * cursor onto a row first.
     */
    public static R1PushDBEvent fillFromCursor(Cursor cursor, R1PushDBEvent mobileConnectDBEvent) {
        if (cursor != null) {
            if (mobileConnectDBEvent == null) mobileConnectDBEvent = new R1PushDBEvent();
            mobileConnectDBEvent._id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
            mobileConnectDBEvent.eventName = cursor.getString(cursor.getColumnIndex(COLUMNS.KEY));
            mobileConnectDBEvent.eventValue = cursor.getString(cursor.getColumnIndex(COLUMNS.VALUE));
            mobileConnectDBEvent.state = cursor.getInt(cursor.getColumnIndex(COLUMNS.STATE));
            mobileConnectDBEvent.eventTime = cursor.getLong(cursor.getColumnIndex(COLUMNS.TIME));
            mobileConnectDBEvent.localId = cursor.getString(cursor.getColumnIndex(COLUMNS.LOCAL_ID));
        }
        return mobileConnectDBEvent;
    }

    /**
     * Example: whereQuery "event_state=?", args {"0"} and LIMIT 50 build "SELECT * FROM events
     * WHERE event_state=? LIMIT 50". A LIMIT of 0 or less adds no limit. Rows that share an event
     * name overwrite one another, so the map can hold fewer entries than there are rows. A null
     * helper gives an empty map, while a failed query gives null, so callers must handle both.
     */
    public synchronized static Map<String, R1PushDBEvent> getMobileConnectDBEvents(R1PushDBHelper dbHelper, String whereQuery, String[] whereQueryArgs, int LIMIT) {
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
                SQLiteDatabase db =  dbHelper.getWritableDatabase();
                // The factory makes every cursor a MobileConnectDbCursor, which is what lets this
                // cast succeed. Any exception thrown here is caught below and turned into null.
                c = (MobileConnectDbCursor) db.rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory(), sb.toString(), whereQueryArgs, null);
                if (c != null) {
                    int count = c.getCount();
                    Map<String, R1PushDBEvent> objects = new HashMap<String, R1PushDBEvent>(count);
                    R1PushDBEvent item;
                    while (c.moveToNext()) {
                        item = fillFromCursor(c, null);
                        if (item != null && item.eventName != null) {
                            objects.put(item.eventName, item);
                        }
                    }
                    return objects;
                }
                return null;
            } catch (Exception e) {
                return null;
            } finally{
                // Runs on every path, including the early returns and the catch, so the cursor is
                // always released.
                if(c!=null) c.close();
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Builds the same query as getMobileConnectDBEvents but keeps only the first row. The getCount
     * check makes an empty result return null rather than a blank event. A null helper or any
     * exception also gives null.
     */
    public synchronized static R1PushDBEvent getMobileConnectDBEvent(R1PushDBHelper dbHelper, String whereQuery, String[] whereQueryArgs, int LIMIT) {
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
                SQLiteDatabase db =  dbHelper.getWritableDatabase();
                c = (MobileConnectDbCursor) db.rawQueryWithFactory(new MobileConnectDbCursor.MobileConnectDbCursorFactory(), sb.toString(), whereQueryArgs, null);
                if (c != null && c.getCount() > 0) {
                    R1PushDBEvent object = new R1PushDBEvent();
                    if (c.moveToNext()) {
                        fillFromCursor(c, object);
                    }
                    return object;
                }
            } catch (Exception e) {
            } finally{
                if(c!=null) c.close();
            }
        }

        return null;
    }

    public static final class COLUMNS {
        public static final String ID = "_id";
        public static final String KEY = "event_name";
        public static final String VALUE = "event_value";
        public static final String STATE = "event_state";
        public static final String TIME = "event_time";
        public static final String LOCAL_ID = "event_local_id";
    }

    /**
     * These values are stored in the event_state column. insertOrUpdate notifies listeners only
     * for READY.
     */
    public static final class State {
        public static final int READY = 0;
        public static final int SENDING = 1;
        public static final int SENT = 2;
    }

    /**
     * Adds no behaviour to SQLiteCursor. It gives the factory's cursors a concrete type that the
     * query methods can cast to.
     */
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
     * The list is created lazily on the first add. The static lock stops two first calls from each
     * creating a list. The same listener added twice is called twice per save.
     */
    public static synchronized void addChangeListener(OnChangeListener changeListener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<OnChangeListener>();
        }
        listeners.add(changeListener);
    }

    /**
     * Removes one occurrence. Nothing happens if no listener was ever added.
     */
    public static synchronized void removeChangeListener(OnChangeListener changeListener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(changeListener);
    }

    /**
     * Uses the same instance lock as insertOrUpdate, so a state change waits for a save in
     * progress on this object.
     */
    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public String geteventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Receives the row's _id, which may be -1 after a failed insert, along with the event name and
     * value.
     */
    public static interface OnChangeListener {
        public void onEventChanged(long mobileId, String key, String value);
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getLocalId() {
        return localId;
    }
}
