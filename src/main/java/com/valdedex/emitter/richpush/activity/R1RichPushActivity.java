/*
 * Shows one rich push message, chosen by the id in the launching intent's extras, in a full-screen
 * R1RichPushWebView. onCreate only reads the id, and the first onResume, with no web view yet,
 * calls loadRichPush. onNewIntent replaces the id and loads again. loadRichPush asks
 * R1RichPushManager for the message and passes this activity as its listener. onPause removes that
 * listener for the current id, and the manager's callbacks onResult and onError either reload or
 * close the activity.
 */
package com.valdedex.emitter.richpush.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.valdedex.emitter.R1Emitter;
import com.valdedex.emitter.richpush.R1RichPush;
import com.valdedex.emitter.richpush.R1RichPushManager;
import com.valdedex.emitter.richpush.R1RichPushMessage;
import com.valdedex.emitter.richpush.R1RichPushWebView;

public class R1RichPushActivity extends Activity implements R1RichPushManager.OnMessageReceivedListener {
    private String richPushId;
    private R1RichPushWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "Wrong parameters for " + R1RichPushActivity.class.getSimpleName());
            finish();
            return;
        }
        // Nothing is loaded here. onResume always follows onCreate while webView is still null, so
        // the load happens there.
        richPushId = extras.getString(R1RichPush.R1_RICH_PUSH_ID);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return these extras instead of the
        // ones from the original launch.
        setIntent(intent);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "Wrong parameters for " + R1RichPushActivity.class.getSimpleName());
            finish();
            return;
        }
        richPushId = extras.getString(R1RichPush.R1_RICH_PUSH_ID);
        loadRichPush();
    }

    private void loadRichPush() {
        if (TextUtils.isEmpty(richPushId)) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "No rich_push_id in extras");
            finish();
            return;
        }
        // When this returns null nothing is shown. The activity stays open until onResult or
        // onError reports on this id.
        R1RichPushMessage message = R1RichPushManager.getR1RichPushManager().getR1RichPushMessage(this, richPushId, this);
        if (message != null) {
            // Each successful lookup builds a new web view and replaces the content view, so
            // loading again after onNewIntent drops the previous page.
            webView = new R1RichPushWebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(webView);

            // RESULT_OK is the only state treated as success, both here and in onResult.
            if (message.getStatus() == R1RichPushMessage.RESULT_OK) {
                webView.loadR1RichPush(message);
            } else {
                Log.i(R1RichPushActivity.class.getSimpleName(), "Error while getting rich push message");
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView!=null) {
            webView.onPause();
        }

        // Callbacks stop while paused. onResume only reloads if no web view was created, so a
        // result missed while paused is not fetched again once a view exists.
        if (!TextUtils.isEmpty(richPushId)) {
            R1RichPushManager.getR1RichPushManager().removeListener(richPushId, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        R1Emitter.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        R1Emitter.getInstance().onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView!=null) {
            webView.onResume();
        } else {
            // The first resume after onCreate lands here, as does any resume while an earlier
            // lookup returned null.
            loadRichPush();
        }
    }

    @Override
    public void onResult(R1RichPushMessage message) {
        if (message != null && message.getStatus() == R1RichPushMessage.RESULT_OK) {
            // Results for other ids are ignored. The reload is posted with runOnUiThread so the
            // web view is created on the UI thread, whichever thread delivers the callback.
            if (richPushId != null && richPushId.equals(message.getTaskId())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadRichPush();
                    }
                });
            }
        } else if (message == null || TextUtils.equals(richPushId, message.getTaskId())) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "No Connection while getting rich push message");
            finish();
        }
    }

    @Override
    public void onError(R1RichPushMessage message) {
        // Errors close the activity under the same rule as failed results in onResult.
        if (message == null || TextUtils.equals(richPushId, message.getTaskId())) {
            Log.i(R1RichPushActivity.class.getSimpleName(), "Error while getting rich push message");
            finish();
        }
    }
}
