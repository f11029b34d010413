/*
 * Background IntentService that downloads a user's rich push inbox and hands it to
 * R1RichPushManager. inboxRequest starts the service with the inbox action, and onHandleIntent
 * routes that action to handleInboxRequest on the worker thread. handleInboxRequest builds an
 * authenticated GET URL from the push configuration, tries up to three times with growing pauses,
 * and turns the JSON array into R1RichPushMessage objects. On success it passes the list to the
 * manager and returns. When the device is offline, the configuration is incomplete or every
 * attempt fails, it passes null instead and reports RESULT_ERROR for the requesting task id, if
 * one was given.
 */
package com.valdedex.emitter.richpush;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class R1RichPushService extends IntentService {

        public static final String TASK_ID = "task_id";

        private static final String ACTION_REQUEST_PAGE = "com.valdedex.emitter.richpush.action.REQUEST_PAGE";
        private static final String ACTION_REQUEST_INBOX = "com.valdedex.emitter.richpush.action.REQUEST_INBOX";

        private static final String PAGE_ID = "com.valdedex.emitter.richpush.extra.RICH_PAGE_ID";

        private static final String PATH_INBOX = "/inbox/%s";

        /**
         * Returns false without starting anything when context is null, the package manager is
         * missing, or the service is not declared for this package. An empty requestTaskId is left
         * out of the intent, so no error is reported for it later.
         */
        public static boolean inboxRequest(Context context, String requestTaskId) {
            if (context == null) {
                return false;
            }
            Intent intent = new Intent(context, R1RichPushService.class);
            intent.setAction(ACTION_REQUEST_INBOX);
            if(!TextUtils.isEmpty(requestTaskId)) {
                intent.putExtra(TASK_ID, requestTaskId);
            }
            try {
                PackageManager packageManager = context.getPackageManager();
                String contextPackName = context.getPackageName();
                // The component name is built from the caller's package and this class's canonical
                // name, so the lookup checks that package's manifest.
                ComponentName componentName = new ComponentName(contextPackName, R1RichPushService.class.getCanonicalName());
                if (packageManager == null) {
                    return false;
                }
                // throws if the service is not declared in the manifest
                packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
                context.startService(intent);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public R1RichPushService() {
            super("R1RichPushService");
        }

        /**
         * Runs on the IntentService worker thread; any action other than the inbox request is
         * ignored.
         */
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_REQUEST_INBOX.equals(action)) {
                    handleInboxRequest(intent);
                }
            }
        }

        /**
         * The task id from the starting intent is only used to report a failure at the end; the
         * success paths return before reaching that code.
         */
        private void handleInboxRequest(Intent intent) {
            String requestTaskId = null;
            if (intent != null) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    requestTaskId = bundle.getString(TASK_ID);
                }
            }


            // When offline, no request is made and control falls through to the failure reporting
            // at the end.
            if (NetworkUtils.checkInternetConnection(this)) {
                Context context = getApplicationContext();
                String clientID = R1Emitter.getInstance().getApplicationId();
                String clientKEY = R1PushConfig.getInstance(context).getClientKey();
                String identifier = R1PushConfig.getInstance(context).getIdentifier();

                // These early returns send a null list but skip the RESULT_ERROR notification made
                // on the final failure path.
                if (TextUtils.isEmpty(identifier)) {
                    R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, null);
                    return;
                }
                if (TextUtils.isEmpty(clientID) || TextUtils.isEmpty(clientKEY)) {
                    R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, null);
                    return;
                }

                StringBuilder requestUrl = new StringBuilder();

                String rich_push_api = R1PushConfig.getInstance(context).getApiUrl();
                // The identifier is inserted into "/inbox/%s" and appended to the configured API
                // base URL.
                requestUrl.append(rich_push_api + String.format(PATH_INBOX, identifier));

                SharedPreferences pref = getSharedPreferences("r1_emitter_pref", MODE_PRIVATE);
                String lastRichPushId = null;
                if (pref != null) {
                    lastRichPushId = pref.getString("last_rich_id", null);
                }
                // The stored last rich id is sent as the task_id query parameter; when none is
                // stored, the request has no query string.
                if (!TextUtils.isEmpty(lastRichPushId)) {
                    requestUrl.append("?" + TASK_ID + "=" + lastRichPushId);
                }

                URL pageUri = null;
                try {
                    pageUri = new URL(requestUrl.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // HTTP Basic credentials are "clientID:clientKEY" in Base64. NO_WRAP keeps line
                // breaks out of the header value.
                if (pageUri != null) {
                    String credentials = clientID + ":" + clientKEY;
                    String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    // sleepTime is doubled before each pause, so the three attempts are followed
                    // by waits of 4, 8 and 16 seconds unless an attempt returns.
                    int sleepTime = 2000;
                    for (int i = 0; i < 3; i++) {
                        // Connectivity is checked again before each attempt; losing it ends the
                        // retries early and leads to the failure path.
                        if (!NetworkUtils.checkInternetConnection(this)) {
                            break;
                        }
                        BufferedReader reader = null;
                        HttpURLConnection urlConnection = null;
                        try {
                            urlConnection = getHttpURLConnectionAndConnect(pageUri, basicAuth);

                            int responseCode = urlConnection.getResponseCode();
                            // Only a 2xx status reads the body; any other status falls through to
                            // the pause and the next attempt.
                            if (responseCode >= 200 && responseCode < 300) {
                                InputStream inputStream = urlConnection.getInputStream();
                                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                String line = null;
                                StringBuilder buffer = new StringBuilder();
                                while ((line = reader.readLine()) != null) {
                                    buffer.append(line);
                                }

                                String response = buffer.toString();
                                // The whole body must parse as a JSON array. An object or
                                // malformed text throws JSONException, which is caught below and
                                // counts as a failed attempt.
                                JSONArray inboxArray = new JSONArray(response);
                                if (inboxArray.length() > 0) {
                                    String taskId;
                                    JSONObject o;
                                    R1InboxMessage richPushMessage;

                                    int length = inboxArray.length();
                                    List<R1RichPushMessage> richPushMessageList = new ArrayList<R1RichPushMessage>(length);

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    // Entries that are not objects or have an empty task_id are
                                    // skipped, so the list can be shorter than the array.
                                    for (int j = 0; j < length; j++) {
                                        o = inboxArray.optJSONObject(j);
                                        if (o != null) {
                                            taskId = o.optString(TASK_ID);
                                            if (!TextUtils.isEmpty(taskId)) {
                                                // A message returned by the helper for this task id
                                                // is updated in place. A null result creates a new
                                                // one, whose _id of -1 marks it as not yet stored.
                                                richPushMessage = R1InboxDBHelper.getR1InboxDBMessage(R1InboxDBHelper
                                                        .getDBHelper(this), taskId);
                                                if (richPushMessage == null) {
                                                    // not stored yet, create a new message
                                                    richPushMessage = new R1InboxMessage(taskId);
                                                }

                                                // created_at is parsed as UTC in the pattern
                                                // yyyy-MM-dd HH:mm:ss followed by the literal text
                                                // UTC. A missing value or one that does not parse
                                                // gets the current time instead.
                                                String dateTime = o.optString("created_at");
                                                if(!TextUtils.isEmpty(dateTime)) {
                                                    try {
                                                        Date parsed = sdf.parse(dateTime);
                                                        richPushMessage.setDateTime(parsed.getTime());
                                                    } catch (ParseException pe) {
                                                        richPushMessage.setDateTime(System.currentTimeMillis());
                                                    }
                                                } else {
                                                    richPushMessage.setDateTime(System.currentTimeMillis());
                                                }

                                                richPushMessage.setTitle(o.optString("title"));
                                                richPushMessage.setAlert(o.optString("alert"));
                                                // A missing "inbox" flag shows the message in the
                                                // inbox.
                                                richPushMessage.setShowInInbox(o.optBoolean("inbox", true));
                                                String richPageUrl = o.optString("url");
                                                if (!TextUtils.isEmpty(richPageUrl) && Patterns.WEB_URL.matcher
                                                        (richPageUrl).matches()) {
                                                    Uri uri = Uri.parse(richPageUrl);
                                                    if (uri.getScheme() == null) {
                                                        richPageUrl = "http://" + richPageUrl;
                                                    }
                                                    richPushMessage.setStatus(R1InboxMessage.RESULT_OK);
                                                } else {
                                                    richPageUrl = "about:blank";
                                                    richPushMessage.setStatus(R1InboxMessage.RESULT_OK_WRONG_URL);
                                                }

                                                richPushMessage.setUrl(richPageUrl);
                                                richPushMessageList.add(richPushMessage);
                                            }
                                        }
                                    }
                                    // A successful fetch ends the service call here; no listener
                                    // is notified for requestTaskId on this path.
                                    R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, richPushMessageList);
                                    return;
                                }
                                // A 2xx response with an empty array is reported as an empty list,
                                // not as a failure.
                                R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, new ArrayList<R1RichPushMessage>());
                                return;
                            }
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after success returns too, so the reader and connection are
                            // released on every attempt.
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                        sleepTime = sleepTime * 2;
                        SystemClock.sleep(sleepTime);
                    }
                }
            }
            // Reached when offline or after all attempts fail or stop early; a null list, unlike
            // an empty list, marks the fetch as failed.
            R1RichPushManager.getR1RichPushManager().putR1RichPushMessagesList(this, null);
            if(!TextUtils.isEmpty(requestTaskId)) {
                R1RichPushManager.getR1RichPushManager().notifyListener(this, requestTaskId, R1RichPushMessage.RESULT_ERROR);
            }
        }

        /**
         * Opens and connects a GET request with 15-second connect and read timeouts and the given
         * Authorization header; connect errors surface as IOException to the retry loop.
         */
        private HttpURLConnection getHttpURLConnectionAndConnect(URL pageUri, String
                basicAuth) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) pageUri.openConnection();
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setReadTimeout(15 * 1000);
            urlConnection.setRequestMethod("GET");
            // authorization
            urlConnection.setRequestProperty("Authorization", basicAuth);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            return urlConnection;
        }
    }
