/*
 * Receives GCM downstream messages and parses the "message" payload into a Message. When
 * PushConnector.mPushConnector exists, it is told to check the inbox and to record a "present"
 * event. Depending on app visibility and stored settings, it then shows a notification or sends a
 * local broadcast to the running app. onCreate restores PushConnector before messages are handled;
 * the other callbacks only log.
 */
package ie.nordavex.extremepush.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.lang.ref.WeakReference;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = GCMListenerService.class.getSimpleName();

    /**
     * The extra keys below are shared with NotificationOnClickHandlerService and the app's
     * receivers, so changing a value breaks intents already built with the old one.
     */
    public static final String ACTION_REGISTER_ON_SERVER = "ie.nordavex.extremepush.register_on_server_please";
    public static final String ACTION_MESSAGE = "ie.nordavex.extremepush.action_message";
    public static final String EXTRAS_IMMEDIATE_PROCESSING = "ie.nordavex.extremepush.extras_immediate_processing";
    public static final String EXTRAS_PUSH_MESSAGE = "ie.nordavex.extremepush.GCMIntenService.extras_push_message";
    public static final String EXTRAS_FROM_NOTIFICATION = "ie.nordavex.extremepush.extras_from_notification";
    public static final String EXTRAS_PUSH_CLICKED = "ie.nordavex.extremepush.GCMIntenService.extras_push_clicked";

    @Override
    public void onCreate() {
        super.onCreate();
        // Restores the connector so mPushConnector can be available when messages arrive.
        PushConnector.Builder.restore(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        LogEventsUtils.sendLogTextMessage(TAG, "Received GCM message");
        // Messages without a non-empty "message" field are ignored, as are payloads the parser
        // returns as null.
        if (!TextUtils.isEmpty(data.getString("message"))) {
            String message = data.getString("message");
            Message pm = ResponseParser.parsePushMessage(message, new WeakReference<Context>(getApplication().getApplicationContext()), false);
            if (pm == null)
                return;

            // When no connector exists, reporting is skipped but the notification or broadcast
            // still happens.
            if (PushConnector.mPushConnector != null) {
                PushConnector.mPushConnector.checkInboxUpdate();
                PushConnector.mPushConnector.pushOpened("push", pm, "present", null);
            }

            // Hidden app means a notification; visible with foreground notifications on also means
            // one. Visible with those off and immediate processing on sends the local broadcast.
            // Visible with both off does nothing.
            if (!SharedPrefUtils.getActivityVisible(this) || SharedPrefUtils.getShowForegroundNotifications(this)) {
                UrlUtils.checkCarousel(pm, null, getApplicationContext());
                LogEventsUtils.sendLogTextMessage(TAG, "Local broadcast not sent. Notification generated");
            } else if (SharedPrefUtils.getActivityVisible(this) && SharedPrefUtils.getImmediatePushProcessing(this)) {
                LogEventsUtils.sendLogTextMessage(TAG, "Immediate push processing selected");
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ACTION_MESSAGE)
                                .putExtra(EXTRAS_PUSH_MESSAGE, pm)
                                .putExtra(EXTRAS_IMMEDIATE_PROCESSING, true));
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        LogEventsUtils.sendLogTextMessage(TAG, "Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        LogEventsUtils.sendLogTextMessage(TAG, "Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        LogEventsUtils.sendLogTextMessage(TAG, "Upstream message send error. Id=" + msgId + ", error" + error);
    }
}
