package com.valdedex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's back end, which can't be had here: a small server on this machine only.
 * It keeps what the SDK sends (device parameters per device, push events, emitter events,
 * geofence events) and shows it back at GET /received; it serves each device the inbox messages
 * posted to it for that device; its geofence batch answer carries the regions and policies that it
 * was started with or that were put to it. It takes the Basic credentials of the app id and client
 * key that it was started with, and answers 401 to others; a batch for another app id gets 400.
 *
 * Start: java com.valdedex.backend.BackendStandIn PORT APP_ID CLIENT_KEY [GEOFENCES.json]
 *
 * GET  /inbox/DEVICE[?task_id=ID]  the device's messages, after the message ID where it is given
 * POST /inbox/DEVICE               a message for the device: {"task_id", "title", "alert", "url", "created_at", "inbox"}
 * PUT  /devices/DEVICE             the device's changed parameters
 * POST /devices/DEVICE/events      a push event of the device
 * POST /events                     emitter events: {"app_id", "device_id", "events": [...]}
 * POST /api/batch.json             geofence events: {"application_id", "device_info", "events": [...]}
 * PUT  /geofences                  the batch answer from now on: {"regions": [...], "policies": {...}}
 * GET  /received                   what was kept
 */
public class BackendStandIn implements HttpHandler {

    private final HttpServer server;
    private final String authorization;
    private final String appId;
    private JSONObject geofences;
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> inboxes = new LinkedHashMap<String, List<JSONObject>>();
    private final JSONArray pushEvents = new JSONArray();
    private final JSONArray events = new JSONArray();
    private final JSONArray geofenceEvents = new JSONArray();

    public BackendStandIn(int port, String appId, String clientKey, JSONObject geofences) throws IOException {
        this.appId = appId;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((appId + ":" + clientKey).getBytes(StandardCharsets.UTF_8));
        this.geofences = geofences;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException, JSONException {
        JSONObject geofences = args.length > 3
                ? new JSONObject(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8))
                : new JSONObject();
        new BackendStandIn(Integer.parseInt(args[0]), args[1], args[2], geofences);
        System.out.println("Back end stand-in on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String query = exchange.getRequestURI().getQuery();
        int status = 404;
        String answer = "";
        try {
            String body = read(exchange.getRequestBody());
            if ("POST".equals(method) && exchange.getRequestURI().getPath().equals("/api/batch.json")) {
                JSONObject batch = new JSONObject(body);
                if (appId.equals(batch.optString("application_id"))) {
                    answer = batch(batch).toString();
                    status = 200;
                } else {
                    status = 400;
                    answer = "{\"error\":\"unknown application\"}";
                }
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.length == 2 && path[0].equals("inbox") && "GET".equals(method)) {
                answer = inbox(path[1], query != null && query.startsWith("task_id=") ? query.substring(8) : null).toString();
                status = 200;
            } else if (path.length == 2 && path[0].equals("inbox") && "POST".equals(method)) {
                postMessage(path[1], new JSONObject(body));
                status = 201;
            } else if (path.length == 2 && path[0].equals("devices") && "PUT".equals(method)) {
                putParameters(path[1], new JSONObject(body));
                status = 200;
            } else if (path.length == 3 && path[0].equals("devices") && path[2].equals("events") && "POST".equals(method)) {
                addEvent(pushEvents, new JSONObject(body).put("device_id", path[1]));
                status = 201;
            } else if (path.length == 1 && path[0].equals("events") && "POST".equals(method)) {
                JSONObject posted = new JSONObject(body);
                JSONArray postedEvents = posted.getJSONArray("events");
                for (int i = 0; i < postedEvents.length(); i++) {
                    addEvent(events, postedEvents.getJSONObject(i).put("device_id", posted.optString("device_id")));
                }
                status = 200;
            } else if (path.length == 1 && path[0].equals("geofences") && "PUT".equals(method)) {
                setGeofences(new JSONObject(body));
                status = 200;
            } else if (path.length == 1 && path[0].equals("received") && "GET".equals(method)) {
                answer = received().toString(2);
                status = 200;
            }
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private synchronized void addEvent(JSONArray kept, JSONObject event) {
        kept.put(event);
    }

    private synchronized JSONObject batch(JSONObject batch) throws JSONException {
        JSONArray posted = batch.optJSONArray("events");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            geofenceEvents.put(posted.getJSONObject(i));
        }
        JSONObject answer = new JSONObject();
        answer.put("regions", geofences.has("regions") ? geofences.getJSONArray("regions") : new JSONArray());
        if (geofences.has("policies")) {
            answer.put("policies", geofences.getJSONObject("policies"));
        }
        return answer;
    }

    public synchronized void setGeofences(JSONObject geofences) {
        this.geofences = geofences;
    }

    public synchronized void postMessage(String device, JSONObject message) {
        List<JSONObject> inbox = inboxes.get(device);
        if (inbox == null) {
            inbox = new ArrayList<JSONObject>();
            inboxes.put(device, inbox);
        }
        inbox.add(message);
    }

    private synchronized JSONArray inbox(String device, String afterTaskId) {
        JSONArray answer = new JSONArray();
        List<JSONObject> inbox = inboxes.containsKey(device) ? inboxes.get(device) : new ArrayList<JSONObject>();
        int first = 0;
        for (int i = 0; afterTaskId != null && i < inbox.size(); i++) {
            if (afterTaskId.equals(inbox.get(i).optString("task_id"))) {
                first = i + 1;
            }
        }
        for (int i = first; i < inbox.size(); i++) {
            answer.put(inbox.get(i));
        }
        return answer;
    }

    private synchronized void putParameters(String device, JSONObject parameters) throws JSONException {
        JSONObject kept = devices.get(device);
        if (kept == null) {
            kept = new JSONObject();
            devices.put(device, kept);
        }
        for (Iterator<String> names = parameters.keys(); names.hasNext(); ) {
            String name = names.next();
            kept.put(name, parameters.get(name));
        }
    }

    /**
     * What was kept: {"devices": {DEVICE: parameters}, "push_events", "events", "geofence_events"}.
     */
    public synchronized JSONObject received() throws JSONException {
        JSONObject received = new JSONObject();
        received.put("devices", new JSONObject(devices));
        received.put("push_events", new JSONArray(pushEvents.toString()));
        received.put("events", new JSONArray(events.toString()));
        received.put("geofence_events", new JSONArray(geofenceEvents.toString()));
        return received;
    }
}
