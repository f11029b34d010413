/*
 * A thin inbox API over R1RichPushManager and R1InboxDBHelper. Opening a message marks it read,
 * emits an "Inbox Message Open" event, then displays it. Deleting emits an "Inbox Message Deleted"
 * event, then removes the row. Listing and unread counts read straight from the database.
 */
package com.valdedex.emitter.richpush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.utils.Utils;

import java.util.HashMap;

public class R1InboxManager {

	/**
	 * Created eagerly, so getInboxManager never returns null.
	 */
	private static R1InboxManager inboxManager = new R1InboxManager();
	
	public interface OnInboxUpdateListener {
		public void inboxUpdated();
		public void inboxUpdateError();
	}
	
	public static R1InboxManager getInboxManager(){
		return inboxManager;
	}
	
	public void inboxMessageOpen(Context context, R1InboxMessage inboxMessage) {
		if (inboxMessage != null) {
			// Marking read also saves the row and fires the inbox listener before the message is
			// shown.
			R1RichPushManager.getR1RichPushManager().markR1RichPushMessageAsRead(
					context, inboxMessage);

			HashMap<String, Object> customParams = new HashMap<String, Object>();

			final String msg = inboxMessage.getAlert();
			// The alert text is sent only as an MD5 hash under "push". The key is left out when
			// the hash comes back empty.
			String hashedMsg = Utils.md5(msg);
			if (!TextUtils.isEmpty(hashedMsg)) {
				customParams.put("push", hashedMsg);
			}
			R1Emitter.getInstance().emitEvent("Inbox Message Open",customParams);
			
			R1RichPushManager.getR1RichPushManager().showR1RichPushMessage(context, inboxMessage);
			
		} else {
			Log.i("{R1Connect}", "Wrong R1RichPushMessage");
		}
	}
	public void inboxMessageDelete(Context context, R1InboxMessage inboxMessage) {
		if (inboxMessage != null) {
			HashMap<String, Object> customParams = new HashMap<String, Object>();

			final String msg = inboxMessage.getAlert();
			String hashedMsg = Utils.md5(msg);
			if (!TextUtils.isEmpty(hashedMsg)) {
				customParams.put("push", hashedMsg);
			}
			R1Emitter.getInstance().emitEvent("Inbox Message Deleted",customParams);

			R1RichPushManager.getR1RichPushManager().deleteR1RichPushMessage(context, inboxMessage);
		} else {
			Log.i("{R1Connect}", "Wrong R1RichPushMessage");
		}
	}
	
	public R1InboxMessage[] getR1InboxMessages(Context context) {
		// Null selection, so this lists every message shown in the inbox, newest first.
		return R1InboxDBHelper.getR1InboxMessages(R1InboxDBHelper.getDBHelper(context), null, null);
	}
	
	public void setInboxUpdateListener(OnInboxUpdateListener listener) {
		R1RichPushManager.getR1RichPushManager().setInboxUpdateListener(listener);
	}
	
	public int getInboxUnreadCount(Context context) {
		return R1InboxDBHelper.getUnreadCount(context);
	}
}
