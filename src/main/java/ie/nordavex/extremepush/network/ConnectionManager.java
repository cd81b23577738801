/*
 * Reports to the push server. Each public call builds a JSON body on the caller's thread, with the
 * app key, the device id and name/value pairs. It then queues the POST on one background thread,
 * so requests go out one at a time in the order they were made. Only checkInboxBadge passes a
 * callback; for the other calls the response body is read and then dropped. Every failure, from
 * building the body to the HTTP status or a JSON parse, is logged and not retried.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.pm.PackageManager;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the library's reports to the push server as JSON over HTTP, one at a time, off the main
 * thread. The server's base address is the app's meta-data "ie.nordavex.extremepush.server".
 */
public class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();

    /**
     * Created on first use; getInstance is synchronized, so concurrent first calls still share one
     * instance.
     */
    private static ConnectionManager instance;

    /**
     * A single thread, so requests never overlap and keep their queue order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    interface OnResponse {
        void onResponse(JSONObject response);
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void hitAction(Context context, String messageId, String actionId, Integer decline, Integer dismiss) {
        // decline and dismiss are Integer, so a null can be passed; org.json's put with a null
        // value removes the key, which leaves it out of the body.
        send(context, "action", null, "id", messageId, "action", actionId, "decline", decline, "dismiss", dismiss);
    }

    public void setExternalId(Context context, String externalId) {
        send(context, "external_id", null, "external_id", externalId);
    }

    public void hitEvent(Context context, String messageId, String type, String event, String actionId) {
        send(context, "event", null, "id", messageId, "type", type, "event", event, "action", actionId);
    }

    /** Reads the inbox badge and keeps it in SharedPrefUtils. */
    public void checkInboxBadge(final Context context) {
        send(context, "badge", new OnResponse() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs on the background thread. optInt stores 0 when the response has no badge
                // field.
                SharedPrefUtils.setInboxBadge(context, response.optInt("badge"));
            }
        });
    }

    /** Posts the app key, the device id and the given names and values to the server's path. */
    private void send(Context context, final String path, final OnResponse onResponse, Object... fields) {
        // The application context is captured, so a queued request does not keep an activity
        // alive.
        final Context app = context.getApplicationContext();
        final JSONObject body = new JSONObject();
        try {
            body.put("appkey", SharedPrefUtils.getAppKey(app));
            body.put("device_id", SharedPrefUtils.getDeviceId(app));
            // Fields are name/value pairs. Example: ("id", "12", "type", "push") puts
            // {"id":"12","type":"push"}. An odd count throws at fields[i + 1]; the catch below
            // logs it and sends nothing.
            for (int i = 0; i < fields.length; i += 2) {
                body.put((String) fields[i], fields[i + 1]);
            }
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read again for each request. A missing meta-data bundle or key throws inside
                    // the try and is only logged.
                    String server = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.getString("ie.nordavex.extremepush.server");
                    HttpURLConnection connection = (HttpURLConnection) new URL(new URL(server), path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // For a non-200 status the body is not read and the callback is not called.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        LogEventsUtils.sendLogErrorMessage(TAG, path + ": HTTP " + connection.getResponseCode());
                        return;
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // Reads until read returns -1, appending only the bytes actually read.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            answer.write(buffer, 0, n);
                        }
                    }
                    if (onResponse != null) {
                        // The response must be a JSON object in UTF-8; anything else throws and is
                        // logged.
                        onResponse.onResponse(new JSONObject(answer.toString("UTF-8")));
                    }
                } catch (Exception e) {
                    LogEventsUtils.sendLogErrorMessage(TAG, e);
                }
            }
        });
    }
}
