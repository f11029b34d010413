package com.valdedex.android.volley;

import com.android.volley.NetworkError;

/**
 * Indicates that there was no connection when performing a {@link Request}.
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {

    public NoConnectionError() {
        super();
    }

    /**
     * Keeps the underlying cause so callers can see why connecting failed.
     */
    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
