package com.valdedex.emitter.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.NetworkUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates data for sending to the server
 * Application dont access directly to this class
 */
public class Request {

    public final static String PUT = "PUT";
    public final static String POST = "POST";
    public final static String GET = "GET";

    private OnRequestFinishListener listener;
    private Executor executor;
    private Context applicationContext;

    private static class RequestHolder {
        private String method;
        private String url;
        private String entity;

        public RequestHolder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }
    }

    private RequestHolder request;

    /**
     * Constructs request object
     * @param context Application context
     * @param method GET, PUT, POST
     * @param url Url to send request to
     * @param listener OnReqestFinishListener
     */
    public Request(Context context, String method, String url, OnRequestFinishListener listener) {
        this(context, method, url);
        this.listener = listener;

    }

    /**
     * Constructs request object
     * @param context Application context
     * @param method GET, PUT, POST
     * @param url Url to send request to
     */
    public Request(Context context, String method, String url) {
        // Only the application context is kept, so a request that runs later on a background
        // thread does not hold on to the caller's Activity.
        this.applicationContext = context.getApplicationContext();
        request = new RequestHolder(method, url);
    }

    /**
     * Sets OnReqestFinishListener
     * @param listener OnReqestFinishListener object
     */
    public void setOnRequestFinishListener(OnRequestFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Sends data to the server.
     * First checks for internet connection.
     */
    public  void execute() {

        // Each check below reports failure through onFinsihError, if a listener is set, and
        // returns before any connection is opened.
        if (!NetworkUtils.checkInternetConnection(applicationContext)) {
            if (listener != null) {
                listener.onFinsihError();
            }
            return;
        }

        // A non-empty entity is required for every method, GET included.
        if (request == null || request.method == null || TextUtils.isEmpty(request.entity)) {
            if (listener != null) {
                listener.onFinsihError();
            }

            return;
        }

        // The app ID and client key must both be non-empty because together they form the Basic
        // auth credentials.
        String r1AppId = R1PushConfig.getInstance(applicationContext).getAppId();
        if (TextUtils.isEmpty(r1AppId)) {
            if (listener != null) {
                listener.onFinsihError();
            }
            return;

        }

        String r1UserAPIKey = R1PushConfig.getInstance(applicationContext).getClientKey();

        if (TextUtils.isEmpty(r1UserAPIKey)) {
            if (listener != null) {
                listener.onFinsihError();
            }
            return;
        }

        if (request.url == null) {
            if (listener != null) {
                listener.onFinsihError();
            }
            return;
        }

        URL url = null;
        try {
            url = new URL(request.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFinsihError();
            }
            return;
        }


        HttpURLConnection urlConnection = null;
        OutputStreamWriter out = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setDoInput(true);

            // Methods other than GET stream the body in chunks. A length of 0 selects the default
            // chunk size, so the body length need not be known.
            if (request.method != null && !request.method.equals(GET)) {
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoOutput(true);
            }

            // Timeouts are in milliseconds: 20 s to read and 25 s to connect.
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(25000);

            urlConnection.setRequestMethod(request.method);
            // Redirects are not followed, so a 3xx response falls into the error branch below.
            urlConnection.setInstanceFollowRedirects(false);

            // For example, app ID "a" and key "k" give "a:k", which becomes "Basic YTpr". NO_WRAP
            // keeps the header value on one line.
            String userpass = r1AppId + ":" + r1UserAPIKey;
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

            urlConnection.setRequestProperty("Authorization", basicAuth);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/vnd.valdedex-v1+json");

            if (request.method != null && !request.method.equals(GET)) {
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setDoOutput(true);
            }

            // Method, headers and streaming mode must all be set above, because opening the output
            // stream starts the connection. A GET sends no body.
            if (!request.method.equals(GET)) {
                out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(request.entity);
                out.flush();
            }

            int rc = 0;
            try {
                rc = urlConnection.getResponseCode();
            }
            catch (IOException e) {
                rc = urlConnection.getResponseCode();
            }

            // Only codes 200..299 count as success.
            if (rc > 199 && rc < 300) {
                if (listener != null) {
                    listener.onFinsihOk();
                }
            } else {
                if (listener != null) {
                    listener.onFinsihError();
                }
            }
        } catch (Throwable e) {
            // Any failure after the connection is opened, runtime errors included, is turned into
            // onFinsihError, so no exception escapes execute.
            if (listener != null) {
                listener.onFinsihError();
            }

        } finally {
            // This runs on every path, so the connection is released and the writer closed even
            // after an error.
            if (urlConnection != null) {
                urlConnection.disconnect();

            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends data to the server in separate thread.
     * First checks for internet connection.
     */
    public void executeAsync() {
        // The executor is created once per Request, so repeated executeAsync calls on the same
        // object run one after another on a single thread, which ends when none is waiting.
        if (executor == null) {
            executor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        executor.execute(new Runnable() {

            @Override
            public void run() {
                execute();
            }
        });
    }

    /**
     * Sets serialized request data
     * @param entity String that contains serialized data, preferble in JSON
     */
    public void setEntity(String entity) {
        // The entity must be set before execute, otherwise execute reports an error.
        if(request != null) {
            request.setEntity(entity);
        }
    }
}
