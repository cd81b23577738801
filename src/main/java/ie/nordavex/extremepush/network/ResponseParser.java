/*
 * Turns one push payload into a Message. Optional url and deeplink fields, and those of actions
 * and carousel items, default to the text "null", which PushConnector.isSet treats as unset. Any
 * missing required field or wrong type raises a JSONException, which is logged, and the method
 * then returns null instead of a partial message.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the push server's JSON into the library's models.
 */
public class ResponseParser {
    private static final String TAG = ResponseParser.class.getSimpleName();

    /**
     * Returns the push message of the given JSON, or null when the text is no message.
     */
    public static Message parsePushMessage(String json, WeakReference<Context> contextWeakReference, boolean fromInbox) {
        try {
            JSONObject o = new JSONObject(json);
            Message message = new Message();
            // id is required and numeric. Example: {"id":7} gives id "7"; a missing or non-numeric
            // id makes the whole message null.
            message.id = String.valueOf(o.getInt("id"));
            message.title = o.optString("title");
            // The body text comes from the "alert" key.
            message.text = o.optString("alert");
            message.url = o.optString("url", "null");
            message.deeplink = o.optString("deeplink", "null");
            message.channel = o.optString("channel");
            message.priority = o.optInt("priority");
            JSONObject data = o.optJSONObject("data");
            if (data != null) {
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns non-string values into text, so a data value of 3 is stored
                    // as "3".
                    message.data.put(key, data.getString(key));
                }
            }
            JSONArray actions = o.optJSONArray("actions");
            // The null check in the loop condition covers an absent actions array without a
            // separate if.
            for (int i = 0; actions != null && i < actions.length(); i++) {
                JSONObject a = actions.getJSONObject(i);
                MessageAction action = new MessageAction();
                action.id = a.getString("id");
                // A button without a title shows its id.
                action.title = a.optString("title", action.id);
                action.dismiss = a.optString("dismiss", "null");
                action.url = a.optString("url", "null");
                // optString without a default gives "" for an absent mode, not "null".
                action.mode = a.optString("mode");
                action.deeplink = a.optString("deeplink", "null");
                action.intent = a.optJSONObject("intent");
                message.actions.add(action);
            }
            JSONArray carousel = o.optJSONArray("carousel");
            for (int i = 0; carousel != null && i < carousel.length(); i++) {
                JSONObject item = carousel.getJSONObject(i);
                // image is required: one carousel item without it makes the whole message null.
                // Both lists grow together, which keeps each deeplink at its image's index.
                message.carouselImages.add(item.getString("image"));
                message.carouselDeeplinks.add(item.optString("deeplink", "null"));
            }
            return message;
        } catch (JSONException e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Not a push message: " + e.getMessage());
            return null;
        }
    }
}
