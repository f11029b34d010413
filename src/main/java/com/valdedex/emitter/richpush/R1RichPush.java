package com.valdedex.emitter.richpush;

public class R1RichPush {
	
	/**
	 * @brief this string can be used as a key to access data from startActivity intent extras
	 */
	public static final String R1_RICH_PUSH_ID="rich_push_id";
	
}
