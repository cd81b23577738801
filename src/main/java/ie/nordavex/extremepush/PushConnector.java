/*
 * Connects the app's main activity to push handling. Builder.create saves the app key, the sender
 * id and the activity's class name, then sets the static instance. restore can rebuild that
 * instance without a listener when the process starts without the activity. While the activity is
 * started, a local receiver feeds push broadcasts into openPush, and onNewIntent and onResume feed
 * intents into it too. openPush reports the click to the server through ConnectionManager, then
 * gives the deeplink to the listener or opens the plain url. The activity must forward its
 * lifecycle calls, since onStart registers the receiver that onStop unregisters.
 */
package ie.nordavex.extremepush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.google.GCMListenerService;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;

/**
 * The app's connection to the push library: follows the main activity's lifecycle, opens the
 * pushes that reach it and reports to the push server.
 */
public class PushConnector {

    /** The running instance. */
    public static PushConnector mPushConnector;

    /**
     * Application context, so an instance built from an activity keeps no reference to that
     * activity.
     */
    private final Context context;

    /**
     * Not final: onDestroy can clear it, and restore leaves it null, so deeplinks are dropped
     * until create runs again.
     */
    private DeeplinkListener deeplinkListener;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast intent goes through the same flag checks as a launch intent.
            openPush(intent);
        }
    };

    private PushConnector(Context context, DeeplinkListener deeplinkListener) {
        this.context = context.getApplicationContext();
        this.deeplinkListener = deeplinkListener;
    }

    public static class Builder {
        private final String appKey;

        private final String senderId;

        private DeeplinkListener deeplinkListener;

        public Builder(String appKey, String senderId) {
            this.appKey = appKey;
            this.senderId = senderId;
        }

        public Builder setDeeplinkListener(DeeplinkListener deeplinkListener) {
            this.deeplinkListener = deeplinkListener;
            return this;
        }

        public PushConnector create(Activity activity) {
            // Saved before the instance exists, because ConnectionManager reads the app key for
            // every request body and restore needs it to find an earlier setup.
            SharedPrefUtils.setKeys(activity, appKey, senderId);
            SharedPrefUtils.setMainActivityName(activity, activity.getClass().getName());
            // Each create replaces the static instance, so the last activity to build one wins.
            mPushConnector = new PushConnector(activity, deeplinkListener);
            return mPushConnector;
        }

        /** Rebuilds the running instance from the kept settings when a push started the process. */
        public static void restore(Context context) {
            // Does nothing when an instance already exists, or when create never ran and no app
            // key is saved.
            if (mPushConnector == null && SharedPrefUtils.getAppKey(context) != null) {
                mPushConnector = new PushConnector(context, null);
            }
        }
    }

    public void handleDeeplink(String url) {
        if (deeplinkListener != null) {
            deeplinkListener.deeplinkReceived(url, new WeakReference<>(context));
        }
    }

    public void setExternalId(Context context, String externalId) {
        // Stored locally at once; the server call runs later on ConnectionManager's single
        // background thread.
        SharedPrefUtils.setExternalId(context, externalId);
        ConnectionManager.getInstance().setExternalId(context, externalId);
    }

    public void checkInboxUpdate() {
        ConnectionManager.getInstance().checkInboxBadge(context);
    }

    public void pushOpened(String type, Message message, String event, String actionId) {
        // message must not be null; its id becomes the event's id field.
        ConnectionManager.getInstance().hitEvent(context, message.id, type, event, actionId);
    }

    /** Opens, once, the push that a tapped notification or an immediate-processing broadcast carries. */
    private void openPush(Intent intent) {
        // A plain app launch has neither flag and returns here, which is why onResume can call
        // this on every resume.
        if (intent == null || !(intent.getBooleanExtra(GCMListenerService.EXTRAS_FROM_NOTIFICATION, false)
                || intent.getBooleanExtra(GCMListenerService.EXTRAS_IMMEDIATE_PROCESSING, false))) {
            return;
        }
        // After this removal, a later onResume with the same activity intent fails the check
        // above, so a notification tap is reported and opened only once.
        intent.removeExtra(GCMListenerService.EXTRAS_FROM_NOTIFICATION);
        Message message = intent.getParcelableExtra(GCMListenerService.EXTRAS_PUSH_MESSAGE);
        if (message == null) {
            return;
        }
        // The action id is null for a tap on the notification body, and the button's id when an
        // action button sent the intent.
        pushOpened("push", message, "click", intent.getStringExtra(GCMListenerService.EXTRAS_PUSH_CLICKED));
        // The deeplink takes precedence over the url when both are set.
        if (isSet(message.deeplink)) {
            handleDeeplink(message.deeplink);
        } else if (isSet(message.url)) {
            // NEW_TASK is required because an application context, not an activity, starts the
            // viewer.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static boolean isSet(String value) {
        return !TextUtils.isEmpty(value) && !value.equals("null");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request of the library's waits for an activity result.
    }

    public void onNewIntent(Intent intent) {
        // The new intent is handled here directly, because the activity's getIntent keeps
        // returning the old intent unless the activity calls setIntent.
        openPush(intent);
    }

    public void onStart(Activity activity) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver, new IntentFilter(GCMListenerService.ACTION_MESSAGE));
    }

    public void onResume(Activity activity) {
        // Kept in preferences so other code can read through getActivityVisible whether the
        // activity is in front.
        SharedPrefUtils.setActivityVisible(activity, true);
        openPush(activity.getIntent());
    }

    public void onPause(Activity activity) {
        SharedPrefUtils.setActivityVisible(activity, false);
    }

    public void onStop(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
    }

    public void onDestroy(Activity activity) {
        // Reference comparison: the listener is cleared only when the activity being destroyed is
        // itself the listener that was given.
        if (deeplinkListener == activity) {
            deeplinkListener = null;
        }
    }

    public void onRotation(Activity activity) {
        // Nothing of the library's depends on the screen's orientation.
    }
}
