/*
 * Inbox-facing subtype of R1RichPushMessage that only forwards its constructor.
 */
package com.valdedex.emitter.richpush;

public class R1InboxMessage extends R1RichPushMessage{
	public R1InboxMessage(String taskId) {
		super(taskId);
	}
}
