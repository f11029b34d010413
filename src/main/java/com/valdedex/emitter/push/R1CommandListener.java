package com.valdedex.emitter.push;

import android.webkit.WebView;

import com.valdedex.emitter.richpush.R1Command;

/**
 * The app's listener for the r1connect:// commands of a rich message that the SDK does not handle
 * itself; set through R1RichPushManager.addCommandListener.
 */
public interface R1CommandListener {
    void onCommand(WebView webView, R1Command command);
}
