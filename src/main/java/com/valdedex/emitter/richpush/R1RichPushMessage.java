/*
 * Models one rich push inbox message and maps it onto the r1_rich_messages SQLite table. Fields
 * are filled either through the setters, by code that builds messages from the server response, or
 * from a query row through fillFromCursor. insertOrUpdate then writes the fields back, and delete
 * removes the row. The _id field links the object to its row: -1 means no row is known yet, so the
 * next write inserts one and stores the new row id; any other value makes writes and deletes
 * target that row.
 */
package com.valdedex.emitter.richpush;

import android.content.ContentValues;
import android.database.Cursor;

    public class R1RichPushMessage {

        /**
         * Column names used in ContentValues and cursor lookups; each must match a column name in
         * CREATE_TABLE.
         */
        public static final class COLUMNS
        {
            public static final String ID               = "_id";
            public static final String URL              = "url";
            public static final String ALERT            = "alert";
            public static final String TITLE            = "title";
            public static final String DATETIME         = "date_time";
            public static final String STATUS           = "status";
            public static final String READ_STATE       = "read_state";
            public static final String EXPIRATION_DATE  = "expiration_date";
            public static final String DATA1            = "data1";
            public static final String DATA2            = "data2";
            public static final String SHOW_IN_INBOX    = "show_in_inbox";
            public static final String TASK_ID          = "task_id";
        }

        /**
         * Values kept in status: RESULT_OK for a usable page URL, RESULT_OK_WRONG_URL when the URL
         * was replaced by about:blank, and the others for failed fetches.
         */
        public static final int RESULT_OK = 0;
        public static final int RESULT_OK_WRONG_URL = 1;
        public static final int RESULT_ERROR = 2;
        public static final int RESULT_NO_CONNECTION = 3;

        /**
         * Values kept in readState.
         */
        public static final int UNREAD = 0;
        public static final int READ = 1;

        /**
         * task_id is NOT NULL UNIQUE, so two rows can never share a task id. show_in_inbox
         * defaults to 1 when a row is written without it.
         */
        static final String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS r1_rich_messages (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , " +
                        "url VARCHAR , " +
                        "task_id VARCHAR NOT NULL UNIQUE, " +
                        "alert VARCHAR, " +
                        "title VARCHAR, " +
                        "read_state INTEGER NOT NULL, " +
                        "status INTEGER NOT NULL, " +
                        "show_in_inbox BOOLEAN DEFAULT 1, " +

                        "data1 VARCHAR, " +
                        "data2 VARCHAR, " +

                        "expiration_date INTEGER, " +
                        "date_time INTEGER NOT NULL" +
                        ");";

        /**
         * Row id of this message; -1 until an insert succeeds or fillFromCursor reads a stored
         * row.
         */
        protected long _id = -1;

        protected String url;
        protected String taskId;
        protected String alert;
        protected String title;

        protected int readState;
        protected int status;

        protected boolean showInInbox;

        protected long expirationDate;
        protected long dateTime;

        public static final String TABLE = "r1_rich_messages";

        public String getTaskId() {
            return taskId;
        }

        public R1RichPushMessage(String taskId) {
            this.taskId = taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getId() {
            return _id;
        }

        public long getDateTime() {
            return dateTime;
        }

        public void setDateTime(long dateTime) {
            this.dateTime = dateTime;
        }

        public String getAlert() {
            return alert;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getReadState() {
            return readState;
        }

        public void setReadState(int state) {
            this.readState = state;
        }

        public boolean isShowInInbox() {
            return showInInbox;
        }

        public void setShowInInbox(boolean showInInbox) {
            this.showInInbox = showInInbox;
        }

        /**
         * Writes every mapped field as one ContentValues and returns the number of rows written.
         * That is 1 for a successful insert, the update count for an existing row, and 0 when
         * dbHelper is null or any exception is thrown. The lock is on this object only, so it
         * serialises calls on one message, not across messages.
         */
        synchronized int insertOrUpdate(R1InboxDBHelper dbHelper) {
            int rows = 0;
            try {
                if (dbHelper != null) {
                    ContentValues appMapValues = new ContentValues();
                    appMapValues.put(COLUMNS.DATETIME, dateTime);
                    appMapValues.put(COLUMNS.EXPIRATION_DATE, expirationDate);
                    appMapValues.put(COLUMNS.ALERT, alert);
                    appMapValues.put(COLUMNS.TASK_ID, taskId);
                    appMapValues.put(COLUMNS.READ_STATE, readState);
                    appMapValues.put(COLUMNS.STATUS, status);
                    appMapValues.put(COLUMNS.TITLE, title);
                    appMapValues.put(COLUMNS.URL, url);
                    appMapValues.put(COLUMNS.SHOW_IN_INBOX, showInInbox);
                    // SQLiteDatabase.insert returns -1 on failure, for example when task_id
                    // repeats an existing row. _id then stays -1 and rows stays 0; on success the
                    // returned row id is kept, so a second call updates that row instead of
                    // inserting again.
                    if (_id == -1) {
                        _id = dbHelper.getWritableDatabase().insert(TABLE, null, appMapValues);
                        if (_id != -1) {
                            // inserted
                            rows = 1;
                        }
                    } else {
                        // Matches on the primary key, so at most one row changes.
                        rows = dbHelper.getWritableDatabase().update(TABLE, appMapValues, COLUMNS.ID + "=?", new
                                String[]{String.valueOf(_id)});
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                rows = 0;
            }
            return rows;
        }

        /**
         * Returns the number of deleted rows; 0 when the message has no row id, dbHelper is null,
         * or the delete throws. _id keeps its old value after a successful delete.
         */
        synchronized int delete(R1InboxDBHelper dbHelper) {
            try {
                if (dbHelper != null) {
                    if (_id != -1) {
                        return dbHelper.getWritableDatabase().delete(TABLE, COLUMNS.ID + "=?", new String[]{String.valueOf(_id)});
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        /**
         * The cursor must already be positioned on a row that contains every column read here; a
         * null cursor leaves the object unchanged.
         */
        protected void fillFromCursor(Cursor cursor) {
            if (cursor != null) {
                _id = cursor.getLong(cursor.getColumnIndex(COLUMNS.ID));
                taskId = cursor.getString(cursor.getColumnIndex(COLUMNS.TASK_ID));
                alert = cursor.getString(cursor.getColumnIndex(COLUMNS.ALERT));
                title = cursor.getString(cursor.getColumnIndex(COLUMNS.TITLE));
                url = cursor.getString(cursor.getColumnIndex(COLUMNS.URL));
                status = cursor.getInt(cursor.getColumnIndex(COLUMNS.STATUS));
                readState = cursor.getInt(cursor.getColumnIndex(COLUMNS.READ_STATE));
                dateTime = cursor.getLong(cursor.getColumnIndex(COLUMNS.DATETIME));
                expirationDate = cursor.getLong(cursor.getColumnIndex(COLUMNS.EXPIRATION_DATE));
                // The boolean is stored as an integer, so only a stored 1 reads back as true.
                showInInbox = cursor.getLong(cursor.getColumnIndex(COLUMNS.SHOW_IN_INBOX)) == 1;
            }
        }
    }
