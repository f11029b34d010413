/*
 * Stores rich push messages in one SQLite table through a process-wide helper built on the
 * application context. Static lookups each run a raw query through a custom cursor factory, fill
 * message objects from the rows, and always close the cursor in finally. Failures are swallowed:
 * lookups return null or an empty array, and the unread count returns 0. trimToLimit keeps only
 * the newest rows by datetime.
 */
package com.valdedex.emitter.richpush;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class R1InboxDBHelper extends SQLiteOpenHelper {

	private static final int DB_VER = 1;
	static final String DB_NAME = "r1_rich_mobile_connect.db";

	/**
	 * Upper bound that trimToLimit enforces on stored rows.
	 */
	private static final int MAX_NUMBER_OF_MESSAGES = 300;
	
	/**
	 * Lazily created singleton. getDBHelper is synchronized so only one instance is built.
	 */
	private static R1InboxDBHelper mobileConnectDBHelper = null; 

	private R1InboxDBHelper(final Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		try {
			if (db != null) {
				StringBuilder dbBuilder = new StringBuilder();
				// The task id column is NOT NULL UNIQUE, so each task has at most one row.
				// Messages shown in the inbox default to show_in_inbox = 1.
				dbBuilder.append("CREATE TABLE IF NOT EXISTS ").append(R1RichPushMessage.TABLE)
						.append(" (").append(BaseColumns._ID)
						.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE , ")
						.append("url VARCHAR").append(" , ")
						.append(R1RichPushMessage.COLUMNS.TASK_ID).append(" VARCHAR NOT NULL UNIQUE").append(", ")
						.append(R1RichPushMessage.COLUMNS.ALERT).append(" VARCHAR").append(", ")
						.append(R1RichPushMessage.COLUMNS.TITLE).append(" VARCHAR").append(", ")
						.append(R1RichPushMessage.COLUMNS.READ_STATE).append(" INTEGER NOT NULL").append(", ")
						.append(R1RichPushMessage.COLUMNS.STATUS).append(" INTEGER NOT NULL").append(", ")
						
						.append(R1RichPushMessage.COLUMNS.SHOW_IN_INBOX).append(" BOOLEAN DEFAULT 1").append(", ")
						.append(R1RichPushMessage.COLUMNS.DATA1).append(" VARCHAR").append(", ")
						.append(R1RichPushMessage.COLUMNS.DATA2).append(" VARCHAR").append(", ")
						.append(R1RichPushMessage.COLUMNS.EXPIRATION_DATE).append(" INTEGER").append(", ")
						
						.append(R1RichPushMessage.COLUMNS.DATETIME).append(" INTEGER NOT NULL").append(");");
				
				db.execSQL(dbBuilder.toString());

			}
		} catch (SQLException e) {
		}
	}

	/**
	 * There is only schema version 1, so no migration steps exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized static R1InboxDBHelper getDBHelper(final Context context) {
		// Returns null when no helper exists yet and the context is null; callers pass the result
		// on, and the static methods check for null.
		if (mobileConnectDBHelper == null && context != null) {
			mobileConnectDBHelper = new R1InboxDBHelper(context.getApplicationContext());
		}
		return mobileConnectDBHelper;
	}

	/**
	 * Keeps the newest MAX_NUMBER_OF_MESSAGES rows and deletes the rest. It selects up to 300
	 * newest ids, then deletes every row whose _id is not in that list. With no rows at all it
	 * returns before deleting anything.
	 */
	public void trimToLimit() {
		Cursor c = null;
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(R1RichPushMessage.TABLE);
		builder.append(" ORDER BY ").append(R1RichPushMessage.COLUMNS.DATETIME).append(" DESC LIMIT ")
			   .append(MAX_NUMBER_OF_MESSAGES);
		try {
			SQLiteDatabase db = getWritableDatabase();
			c = db.rawQueryWithFactory(new R1InboxDbCursor.R1richPushMessageDbCursorFactory(), builder.toString(),
					null, null);
			if (c != null) {
				int count = c.getCount();
				if (count == 0) {
					return;
				}
				StringBuilder ids = new StringBuilder();
				int i = 0;
				while (c.moveToNext()) {
					int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
					ids.append(id);
					i++;
					// The comma is added only while i < count, so no trailing comma is left. For
					// example, ids 9, 5 and 2 build "9,5,2".
					if (i < count) {
						ids.append(",");
					}
				}
				if (ids.length() > 0) {
					db.delete(R1RichPushMessage.TABLE, BaseColumns._ID + " NOT IN (" + ids.toString() + ")", null);
				}
			}
		} catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		
	}
	/**
	 * Looks up the single row for a task id, bound as a query argument. It returns null for a null
	 * helper, an empty id, no match or any failure.
	 */
	static R1RichPushMessage getR1RichPushDBMessage(final R1InboxDBHelper dbHalper, final String taskId) {
		if (dbHalper == null || TextUtils.isEmpty(taskId)) {
			return null;
		}

		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(R1RichPushMessage.TABLE);
		builder.append(" WHERE ").append(R1RichPushMessage.COLUMNS.TASK_ID).append(" = ?");
		
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHalper.getWritableDatabase();
			c = db.rawQueryWithFactory(new R1InboxDbCursor.R1richPushMessageDbCursorFactory(), builder.toString(),
					new String[] { taskId }, null);
			if (c != null) {
				int count = c.getCount();
				if (count == 0) {
					return null;
				}
				c.moveToFirst();
				// The empty task id is only a placeholder; fillFromCursor fills the object from
				// the row.
				R1RichPushMessage msg = new R1RichPushMessage("");
				msg.fillFromCursor(c);
				return msg;
			}
		} catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Same lookup as getR1RichPushDBMessage, but returns the inbox subtype.
	 */
	static R1InboxMessage getR1InboxDBMessage(final R1InboxDBHelper dbHalper, final String taskId) {
		if (dbHalper == null || TextUtils.isEmpty(taskId)) {
			return null;
		}

		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(R1RichPushMessage.TABLE);
		builder.append(" WHERE ").append(R1RichPushMessage.COLUMNS.TASK_ID).append(" = ?");
		
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHalper.getWritableDatabase();
			c = db.rawQueryWithFactory(new R1InboxDbCursor.R1richPushMessageDbCursorFactory(), builder.toString(),
					new String[] { taskId }, null);
			if (c != null) {
				int count = c.getCount();
				if (count == 0) {
					return null;
				}
				c.moveToFirst();
				R1InboxMessage msg = new R1InboxMessage("");
				msg.fillFromCursor(c);
				return msg;
			}
		} catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the row with the greatest datetime, or null when the table is empty or the query
	 * fails.
	 */
	public static R1InboxMessage getLastMessage(final R1InboxDBHelper dbHalper) {
		if (dbHalper == null) {
			return null;
		}

		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(R1RichPushMessage.TABLE);
		builder.append(" ORDER BY ").append(R1RichPushMessage.COLUMNS.DATETIME).append(" DESC LIMIT 1");
		
		Cursor c = null;
		try {
			SQLiteDatabase db = dbHalper.getWritableDatabase();
			c = db.rawQueryWithFactory(new R1InboxDbCursor.R1richPushMessageDbCursorFactory(), builder.toString(),
					null, null);
			if (c != null) {
				int count = c.getCount();
				if (count == 0) {
					return null;
				}
				R1InboxMessage msg = new R1InboxMessage("");
				if (c.moveToFirst()) {
					msg.fillFromCursor(c);
				}
				
				return msg;
			}
		} catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		
		return null;
	}
	
	/**
	 * The caller's selection is ANDed with show_in_inbox=1, and selectionArgs bind to its '?'
	 * placeholders. Rows come newest first. The array is sized from the cursor count, so it has
	 * one entry per matching row.
	 */
	static R1InboxMessage[] getR1InboxMessages(final R1InboxDBHelper dbHalper, final String selection,
			final String[] selectionArgs) {
		if (dbHalper == null) {
			return new R1InboxMessage[] {};
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ").append(R1RichPushMessage.TABLE);
		if (!TextUtils.isEmpty(selection)) {
			builder.append(" WHERE ").append(selection).append(" AND ").append(R1RichPushMessage.COLUMNS.SHOW_IN_INBOX).append("=1")
					.append(" ORDER BY ").append(R1RichPushMessage.COLUMNS.DATETIME).append(" DESC");
		} else {
			builder.append(" WHERE ").append(R1RichPushMessage.COLUMNS.SHOW_IN_INBOX).append("=1").append(" ORDER BY ").append(R1RichPushMessage.COLUMNS.DATETIME).append(" DESC");
		}
		Cursor c = null;
		
		try {
			SQLiteDatabase db = dbHalper.getWritableDatabase();
			c = db.rawQueryWithFactory(new R1InboxDbCursor.R1richPushMessageDbCursorFactory(), builder.toString(),
					selectionArgs, null);
			if (c != null) {
				int count = c.getCount();

				R1InboxMessage[] messages = new R1InboxMessage[count];
				int i=0;
				while(c.moveToNext()) {
					messages[i] = new R1InboxMessage("");
					messages[i].fillFromCursor(c);
					
					i++;
				}
				return messages;
			} 
		}catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return new R1InboxMessage[] {};
	}

	/**
	 * Counts inbox rows that are still unread. A null helper or any query failure ends in the
	 * catch and yields 0.
	 */
	public static int getUnreadCount(Context context) {

		Cursor c = null;
		try {
			R1InboxDBHelper dbHelper = R1InboxDBHelper.getDBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			c = db.rawQuery("SELECT count(*) FROM r1_rich_messages WHERE show_in_inbox=1 AND read_state=0", null);

			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) {
				int cc = c.getColumnCount();
				if (cc > 0) {
					// count(*) returns one row with one column, so column 0 holds the number.
					return c.getInt(0);
				}
			}
		} catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return 0;

	}
	
	/**
	 * Plain SQLiteCursor subclass. The factory below makes each rawQueryWithFactory call in this
	 * class return one.
	 */
	private static class R1InboxDbCursor extends SQLiteCursor {

		
		public static class R1richPushMessageDbCursorFactory implements SQLiteDatabase.CursorFactory {
		    @Override
		    public Cursor newCursor(SQLiteDatabase db,
		        SQLiteCursorDriver masterQuery, String editTable,
		        SQLiteQuery query) {
		        return new R1InboxDbCursor(db, masterQuery, editTable, query);
		    }
		}
		
		public R1InboxDbCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}
	}
}
