/*
 * Static getters and setters over one private SharedPreferences file, so every caller with any
 * Context sees the same values. Writes use apply: the new value is readable at once in this
 * process and is saved to disk in the background. Some keys are only read here and fall back to
 * fixed defaults when nothing set them. The intent kept for OnclickPushActivity lives in a static
 * field, not in the file, so it does not survive the process.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * The push library's settings, kept in one SharedPreferences file.
 */
public class SharedPrefUtils {
    /**
     * Public so other code can open the same file by name.
     */
    public static final String PREFS_NAME = "ie.nordavex.extremepush.prefs";

    private static final String APP_KEY = "app_key";
    private static final String SENDER_ID = "sender_id";
    private static final String DEVICE_ID = "device_id";
    private static final String EXTERNAL_ID = "external_id";
    private static final String INBOX_BADGE = "inbox_badge";
    private static final String MAIN_ACTIVITY_NAME = "main_activity_name";
    private static final String ACTIVITY_VISIBLE = "activity_visible";
    private static final String NOTIFICATION_WHITELIST = "notification_whitelist";
    private static final String NOTIFICATION_DEFAULT_ACTIVITY = "notification_default_activity";
    private static final String SHOW_FOREGROUND_NOTIFICATIONS = "show_foreground_notifications";
    private static final String IMMEDIATE_PUSH_PROCESSING = "immediate_push_processing";
    private static final String NOTIFICATION_CHANNEL_NAME = "notification_channel_name";

    /**
     * Memory only; null again after the process restarts.
     */
    private static Intent newIntent;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setKeys(Context context, String appKey, String senderId) {
        // Both keys go in one edit, so they are saved together.
        prefs(context).edit().putString(APP_KEY, appKey).putString(SENDER_ID, senderId).apply();
    }

    public static String getAppKey(Context context) {
        // Null until setKeys runs; restore and ConnectionManager both depend on this.
        return prefs(context).getString(APP_KEY, null);
    }

    /** The id of this device, made once and kept. */
    public static synchronized String getDeviceId(Context context) {
        // Synchronized, so two threads calling for the first time cannot create and store two
        // different ids. Example: the first call makes a random UUID, and every later call returns
        // that same value.
        String id = prefs(context).getString(DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // Because apply updates memory at once, the next call in this process reads the stored
            // id and does not make a new one.
            prefs(context).edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    public static void setExternalId(Context context, String externalId) {
        prefs(context).edit().putString(EXTERNAL_ID, externalId).apply();
    }

    public static void setInboxBadge(Context context, int badge) {
        prefs(context).edit().putInt(INBOX_BADGE, badge).apply();
    }

    public static String getMainActivityName(Context context) {
        return prefs(context).getString(MAIN_ACTIVITY_NAME, null);
    }

    public static void setMainActivityName(Context context, String name) {
        prefs(context).edit().putString(MAIN_ACTIVITY_NAME, name).apply();
    }

    public static boolean getActivityVisible(Context context) {
        // Defaults to false when nothing has been stored.
        return prefs(context).getBoolean(ACTIVITY_VISIBLE, false);
    }

    public static void setActivityVisible(Context context, boolean visible) {
        prefs(context).edit().putBoolean(ACTIVITY_VISIBLE, visible).apply();
    }

    public static Set<String> getNotificationWhitelist(Context context) {
        // Defaults to an empty set. Callers must not modify the returned set, per the
        // SharedPreferences contract.
        return prefs(context).getStringSet(NOTIFICATION_WHITELIST, Collections.<String>emptySet());
    }

    public static String getNotificationDefaultActivity(Context context) {
        return prefs(context).getString(NOTIFICATION_DEFAULT_ACTIVITY, null);
    }

    public static boolean getShowForegroundNotifications(Context context) {
        return prefs(context).getBoolean(SHOW_FOREGROUND_NOTIFICATIONS, false);
    }

    public static boolean getImmediatePushProcessing(Context context) {
        // Defaults to true, unlike the other flags, which default to false.
        return prefs(context).getBoolean(IMMEDIATE_PUSH_PROCESSING, true);
    }

    public static String getNotificationChannelName(Context context) {
        // Defaults to "" rather than null.
        return prefs(context).getString(NOTIFICATION_CHANNEL_NAME, "");
    }

    /** Keeps the intent that a tapped notification opens, for OnclickPushActivity. */
    public static void setNewIntent(Intent intent) {
        // Not persisted, so OnclickPushActivity finds null here after a process restart and starts
        // nothing.
        newIntent = intent;
    }

    public static Intent getNewIntent() {
        return newIntent;
    }
}
