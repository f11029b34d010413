package com.valdedex.android.volley;

import com.android.volley.VolleyError;

/**
 * Indicates that the connection or the socket timed out.
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
