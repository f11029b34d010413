/*
 * Singleton that coordinates rich push messages. It stores them through R1InboxDBHelper, tells
 * per-task listeners about results, fires a single inbox listener on changes, forwards unknown web
 * commands, and opens the display activity. Results enter through putR1RichPushMessage(s) and
 * notifyListener, which route to notifyUpdateMessage. lock serializes the database work done here,
 * and mapLock guards the listener map.
 */
package com.valdedex.emitter.richpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.valdedex.emitter.push.R1CommandListener;
import com.valdedex.emitter.richpush.R1InboxManager.OnInboxUpdateListener;
import com.valdedex.emitter.richpush.activity.R1RichPushActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class R1RichPushManager {

	public static interface OnMessageReceivedListener {
		public void onResult(R1RichPushMessage message);
		public void onError(R1RichPushMessage message);
	}
	
	/**
	 * One listener per task id, held weakly so a registered listener can still be collected.
	 * Registering again for the same id replaces the earlier one.
	 */
	private final Map<String, WeakReference<OnMessageReceivedListener>> listenersMap = new HashMap<String, WeakReference<OnMessageReceivedListener>>();
	
	/**
	 * Fired after list puts, deletes and read marks, and by notifyRichPushUpdated.
	 */
	private OnInboxUpdateListener inboxUpdateListener;
	
	private static R1RichPushManager instance = new R1RichPushManager();
	
	private WeakReference<R1CommandListener> commandListenerRef;
	
	private Class<?> richPushActivity;
	
	private final Object lock = new Object();
	private final Object mapLock = new Object();

	private R1RichPushManager() {
	}

	public static R1RichPushManager getR1RichPushManager() {
		return instance;
	}

	/**
	 * Returns whatever is stored right away. When the row is missing or marked no-connection, the
	 * listener is registered and the service is asked for the message, so the result arrives later
	 * through notifyUpdateMessage.
	 */
	public R1RichPushMessage getR1RichPushMessage(Context context, String richPushId, OnMessageReceivedListener receiveListener) {
		R1RichPushMessage message = null;
		synchronized(lock) {
			R1InboxDBHelper dbHelper = R1InboxDBHelper.getDBHelper(context);
			message = R1InboxDBHelper.getR1RichPushDBMessage(dbHelper, richPushId);
		}
		// No connection is treated like a missing message: the listener is registered and the
		// message is requested again, while the current row, if any, is still returned.
		if (message == null || message.getStatus() == R1RichPushMessage.RESULT_NO_CONNECTION) {
			addListener(richPushId, receiveListener);
			R1RichPushService.inboxRequest(context, richPushId);
		}
		return message;
		
	}
	
	/**
	 * Synchronous lookup only: it makes no request and registers no listener, and returns null for
	 * a null context.
	 */
	public R1RichPushMessage getR1RichPushMessage(Context context, String richPushId) {
		synchronized(lock) {
			if (context != null) {
				R1InboxDBHelper dbHelper = R1InboxDBHelper.getDBHelper(context.getApplicationContext());
				return R1InboxDBHelper.getR1RichPushDBMessage(dbHelper, richPushId);
			}

		}
		return null;
		
	}
	
	/**
	 * A null list counts as a failed update and only fires inboxUpdateError. Otherwise each
	 * message is stored, the task id of the newest row by datetime is saved as "last_rich_id", and
	 * inboxUpdated fires only if the list was non-empty.
	 */
	public void putR1RichPushMessagesList(Context context, List<R1RichPushMessage> messagesList) {
		if (messagesList != null) {
			synchronized(lock) {
				for (R1RichPushMessage message : messagesList) {
					putR1RichPushMessage(context, message);
				}
				R1InboxDBHelper dbHelper = R1InboxDBHelper.getDBHelper(context);
				R1InboxMessage last = R1InboxDBHelper.getLastMessage(dbHelper);
				SharedPreferences pref = context.getSharedPreferences("r1_emitter_pref",
						Activity.MODE_PRIVATE);
				if (pref != null && last != null) {
					String lastId = last.getTaskId();
					if (!TextUtils.isEmpty(lastId)) {
						Editor editor = pref.edit();
						editor.putString("last_rich_id", lastId);
						editor.commit();
					}
				}
				if (inboxUpdateListener != null && messagesList.size() > 0) {
					inboxUpdateListener.inboxUpdated();
				}
			}
		} else {
			if (inboxUpdateListener != null) {
				inboxUpdateListener.inboxUpdateError();
			}
		}
	}
	
	public void deleteR1RichPushMessage(Context context, R1RichPushMessage richPushMessage) {
		if (richPushMessage != null) {
			richPushMessage.delete(R1InboxDBHelper.getDBHelper(context));
			if (inboxUpdateListener != null) {
				inboxUpdateListener.inboxUpdated();
			}
		}
	}
	public void markR1RichPushMessageAsRead(Context context, R1RichPushMessage richPushMessage) {
		if (richPushMessage != null) {
			// The read state is persisted with insertOrUpdate, not only set on the object.
			richPushMessage.setReadState(R1RichPushMessage.READ);
			richPushMessage.insertOrUpdate(R1InboxDBHelper.getDBHelper(context));
			if (inboxUpdateListener != null) {
				inboxUpdateListener.inboxUpdated();
			}
		}
	}
	
	public void putR1RichPushMessage(Context context, R1RichPushMessage richPushMessage) {
		if (richPushMessage != null) {
			R1InboxDBHelper dbHelper = R1InboxDBHelper.getDBHelper(context);
			// Storing comes first, then any listener waiting on this task id is notified with the
			// stored object.
			richPushMessage.insertOrUpdate(dbHelper);	
			notifyUpdateMessage(richPushMessage);
		}
	}
	
	private void notifyUpdateMessage(R1RichPushMessage message) {
		WeakReference<OnMessageReceivedListener> listenerRef;
		// Only the map lookup is locked; the callback runs outside mapLock.
		synchronized (mapLock) {
			listenerRef = listenersMap.get(message.getTaskId());
		}
		if (listenerRef != null) {
			OnMessageReceivedListener listener = listenerRef.get();
			if (listener != null) {
				// Both OK statuses count as results, error and no connection as errors; any other
				// status notifies nobody.
				if (message.getStatus() == R1RichPushMessage.RESULT_OK ||
						message.getStatus() == R1RichPushMessage.RESULT_OK_WRONG_URL){
					
					listener.onResult(message);
					
				} else if (message.getStatus() == R1RichPushMessage.RESULT_ERROR ||
						message.getStatus() == R1RichPushMessage.RESULT_NO_CONNECTION) {
					listener.onError(message);
				}
			}
		}
		
	}

	public void addListener(String taskId, OnMessageReceivedListener listener) {
		if (listener != null) {
			synchronized (mapLock) {
				listenersMap.put(taskId, new WeakReference<OnMessageReceivedListener>(listener));
			}
		}
	}
	
	/**
	 * Removes the entry only when its referent was collected or is the same listener. This keeps a
	 * newer registration by another caller in place.
	 */
	public void removeListener(String taskId, OnMessageReceivedListener listener) {
		synchronized(mapLock) {
			if (listenersMap.containsKey(taskId)) {
				WeakReference<OnMessageReceivedListener> listenerRef = listenersMap.get(taskId);
				if (listenerRef != null) {
					OnMessageReceivedListener currentListener = listenerRef.get();
					if (currentListener == null || currentListener == listener) {
						listenersMap.remove(taskId);
					}
				}
			}
		}
	}
	
	/**
	 * The stored row's status wins when a row exists. Otherwise a placeholder carrying the given
	 * status is built, so a waiting listener still gets onResult or onError. For example,
	 * RESULT_ERROR with no row leads to onError.
	 */
	public void notifyListener(Context context, String richPushId, int status) {
		R1RichPushMessage msg = getR1RichPushManager().getR1RichPushMessage(context, richPushId);
		if (msg == null) {
			msg = new R1RichPushMessage(richPushId);
			msg.setTaskId(richPushId);
			msg.setStatus(status);
		}
		notifyUpdateMessage(msg);
	}

	/**
	 * Only one command listener is kept, held weakly; each call replaces the last.
	 */
	public void addCommandListener(R1CommandListener listener) {
		this.commandListenerRef = new WeakReference<R1CommandListener>(listener);
	}

	/**
	 * Unrecognized in-app commands go to the command listener, if it is still alive.
	 */
	public void unknownCommand(WebView wv, R1Command r1Command) {
		if (commandListenerRef != null) {
			R1CommandListener listener = commandListenerRef.get();
			if (listener != null) {
				listener.onCommand(wv, r1Command);
			}
		}
	}
	
	/**
	 * Falls back to R1RichPushActivity until setRichPushActivity supplies another class.
	 */
	public Class<?> getRichPushActivity() {
		if (richPushActivity == null) {
			return R1RichPushActivity.class;
		} 
		
		return richPushActivity;
		
		
	}
	public void setRichPushActivity(Class<?> clazz) {
		this.richPushActivity = clazz;
	}

	public synchronized void setInboxUpdateListener(OnInboxUpdateListener inboxUpdateListener) {
		this.inboxUpdateListener = inboxUpdateListener;
	}
	public void showR1RichPushMessage(Context context, R1RichPushMessage richMessage) {
		if (richMessage != null && !TextUtils.isEmpty(richMessage.getTaskId())) {
			final String id = richMessage.getTaskId();

			// Nothing opens for an empty URL or a RESULT_OK_WRONG_URL status, and no log is
			// written in those cases.
			if (!TextUtils.isEmpty(richMessage.getUrl())
					&& richMessage.getStatus() != R1RichPushMessage.RESULT_OK_WRONG_URL) {

				Intent intent = new Intent(context, getRichPushActivity());

				// The launch is skipped when no activity resolves for the intent.
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					intent.putExtra(R1RichPush.R1_RICH_PUSH_ID, id);
					// A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
					// activity.
					if (!(context instanceof Activity)) {
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					context.startActivity(intent);
				}

			}
		} else {
			Log.i("{R1Connect}", "Wrong rich message");
		}
	}
	
	public void notifyRichPushUpdated() {
		if (inboxUpdateListener != null) {
			inboxUpdateListener.inboxUpdated();
		}
	}
	
}
