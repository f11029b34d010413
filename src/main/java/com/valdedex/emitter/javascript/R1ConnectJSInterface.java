/*
 * Exposes emit methods to JavaScript running in a WebView and forwards event names to R1Emitter.
 * Parameters arrive as a JSON string and are parsed into a map. String, number and boolean values
 * are kept, and nested objects become nested maps. Any other value, such as an array or JSON null,
 * is dropped.
 */
package com.valdedex.emitter.javascript;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.valdedex.emitter.R1Emitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class R1ConnectJSInterface {

    /**
     * Interface method to emit this event and its parameters
     *
     * @param eventName  event name
     * @param parameters map of parameters converted into String format like JSONObject
     */
    @JavascriptInterface
    public void emit(final String eventName, final String parameters) {
        // When parameters are empty or are not valid JSON, the map stays null and the event is
        // still emitted, with a null map.
        Map eventParametersMap = null;
        if (!TextUtils.isEmpty(parameters)) {
            eventParametersMap = convertToMap(parameters);
        }
        // An empty event name emits nothing, even if the parameters were parsed.
        if (!TextUtils.isEmpty(eventName)) {
            R1Emitter.getInstance().emitEvent(eventName, eventParametersMap);
        }
    }

    /**
     * Interface method to emit this event
     *
     * @param eventName event name
     */
    @JavascriptInterface
    public void emit(final String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            R1Emitter.getInstance().emitEvent(eventName);
        }
    }

    private Map<String, Object> convertToMap(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        JSONObject jsonObject;
        Map<String, Object> parameters = null;
        try {
            jsonObject = new JSONObject(jsonString);
            parameters = processConvertFromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameters;
    }

    private Map<String, Object> processConvertFromJson(final JSONObject jsonObject) throws JSONException {
        final Iterator<String> keysIterator = jsonObject.keys();
        Map<String, Object> content = new HashMap<>();
        Object value;
        String key;
        while (keysIterator.hasNext()) {
            key = keysIterator.next();
            value = jsonObject.get(key);
            // For example, {"a":1,"b":[2],"c":{"d":true}} becomes {a=1, c={d=true}}: the array
            // under "b" fails every check and is skipped.
            if (value instanceof String || value instanceof Double || value instanceof Float ||
                    value instanceof Integer || value instanceof Long || value instanceof Boolean) {
                content.put(key, value);
            } else if (value instanceof JSONObject) {
                // The recursion goes as deep as the objects are nested.
                content.put(key, processConvertFromJson((JSONObject) value));
            }
        }
        return content;
    }
}
