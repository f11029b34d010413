package com.valdedex.android.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * An interface for performing requests.
 */
public interface Network {
    /**
     * Performs the specified request network.
     *
     * @param request Request to process
     * @return A {@link NetworkResponse} with data and caching metadata;
     * (content not modified)
     * @throws VolleyError on errors
     */
    public NetworkResponse performRequest(Request<?> request) throws VolleyError;

}
