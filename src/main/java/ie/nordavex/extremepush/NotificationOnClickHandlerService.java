/*
 * Handles taps on a pushed notification, starting from the Message carried in the start intent. A
 * carousel button steps that message's shared index in UrlUtils.currentIndexes and rebuilds the
 * notification. A tap on the body opens an app activity. A tap on an action button cancels the
 * notification, may open a URL, deeplink or JSON-described intent, and reports the tap through
 * ConnectionManager.hitAction. Activity launches go through the intentToSave field: the caller
 * fills it, then startActivity() caches it and starts OnclickPushActivity with it.
 */
package ie.nordavex.extremepush;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.google.GCMListenerService;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.UrlUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOnClickHandlerService extends Service {

    private static String TAG = NotificationOnClickHandlerService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The start intent must carry extras, since getExtras() is dereferenced directly; a
        // missing message just ends the command.
        Message pm = intent.getExtras().getParcelable(GCMListenerService.EXTRAS_PUSH_MESSAGE);
        if (pm == null)
            return START_NOT_STICKY;
        // Any carouselButton value other than "leftButton" (case-insensitive) moves the carousel
        // right.
        if (intent.hasExtra("carouselButton")) {
            if (intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")) {
                carouselLeft(pm);
            } else {
                carouselRight(pm);
            }
        } else {
            // the clicked id is either the message itself or one of its action buttons
            String action = (intent.hasExtra(GCMListenerService.EXTRAS_PUSH_CLICKED)) ? intent.getStringExtra(GCMListenerService.EXTRAS_PUSH_CLICKED) : pm.id;
            // With no clicked extra, action falls back to pm.id, so a plain notification tap takes
            // this branch.
            if (action.equalsIgnoreCase(pm.id)) {
                String packageName = getApplicationContext().getPackageName();
                String defaultActivityName = SharedPrefUtils.getMainActivityName(this);
                // A "notifyintent" entry replaces the main activity only if Class.forName finds
                // the class; otherwise the main activity is kept and a log line is sent.
                if (pm.data.containsKey("notifyintent")) {
                    String activityName = pm.data.get("notifyintent");
                    if (!TextUtils.isEmpty(activityName)) {
                        try {
                            Class.forName(activityName);
                            defaultActivityName = activityName;
                        } catch (ClassNotFoundException e) {
                            LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + activityName);
                        }
                    }
                }
                // If neither source yields a name, nothing is launched.
                if (!TextUtils.isEmpty(defaultActivityName)) {
                    try {
                        Set<String> filter = SharedPrefUtils.getNotificationWhitelist(this);
                        String defaultActivity = SharedPrefUtils.getNotificationDefaultActivity(this);
                        // A null or empty whitelist allows any activity; otherwise a name outside
                        // it is swapped for the stored default activity, if one is set. Errors
                        // reading preferences are logged and the current name is kept.
                        if (filter != null && filter.size() > 0 && !filter.contains(defaultActivityName)) {
                            if (!TextUtils.isEmpty(defaultActivity)) {
                                defaultActivityName = defaultActivity;
                            }
                        }
                    } catch (Exception e) {
                        LogEventsUtils.sendLogErrorMessage(TAG, e);
                    }
                    // intentToSave must be assigned before startActivity(), which reads it. The
                    // action string ends with pm.id, so intents for different messages differ in
                    // action.
                    intentToSave = new Intent();
                    intentToSave.putExtra(GCMListenerService.EXTRAS_PUSH_MESSAGE, pm);
                    intentToSave.putExtra(GCMListenerService.EXTRAS_FROM_NOTIFICATION, true);
                    intentToSave.setClassName(packageName, defaultActivityName);
                    intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentToSave.setAction("open activity" + pm.id);
                    startActivity();
                }
            } else if (pm.actions != null) {
                // The loop has no break, so every action whose id matches the clicked id (ignoring
                // case) is handled.
                ArrayList<MessageAction> actions = pm.actions;
                for (int i = 0; i < actions.size(); i++) {
                    if (actions.get(i).id.equalsIgnoreCase(action)) {
                        // Both values go to hitAction. dismiss stays 1 only when the action's
                        // dismiss is "1" and neither the URL, deeplink nor foreground branch runs.
                        Integer decline = null;
                        Integer dismiss = 1;
                        Intent intentUrl = null;
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                        // pm.id must parse as an integer here, since it is also the notification
                        // id.
                        notificationManager.cancel(Integer.valueOf(pm.id));
                        if (!actions.get(i).dismiss.equals("1")) {
                            dismiss = null;
                        }
                        if (!actions.get(i).url.equals("null") && !actions.get(i).mode.equals("foreground")) {
                            LogEventsUtils.sendLogTextMessage(TAG, "type = url");
                            String url = actions.get(i).url;
                            intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(URLDecoder.decode(url))));
                            intentUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            decline = 1;
                            dismiss = null;
                        }
                        // A deeplink takes priority: the custom intent runs only when deeplink is
                        // "null". PushConnector.mPushConnector must be set for this call.
                        if (!actions.get(i).deeplink.equals("null")) {
                            LogEventsUtils.sendLogTextMessage(TAG, "type = deeplink");
                            PushConnector.mPushConnector.handleDeeplink(actions.get(i).deeplink);
                            decline = 1;
                            dismiss = null;
                        } else if (actions.get(i).intent != null) {
                            try {
                                JSONObject json = actions.get(i).intent;
                                // A missing "action" key throws JSONException, which is logged,
                                // and no intent is started.
                                Intent actionIntent = new Intent(json.getString("action"));
                                if (json.has("data")) {
                                    actionIntent.setData(Uri.parse(json.getString("data")));
                                }

                                // Each array element is an object whose keys become extras; for
                                // example [{"count": 3}] adds extra "count" as the long 3.
                                if (json.has("extraLong")) {
                                    JSONArray extras = json.getJSONArray("extraLong");
                                    for (int j = 0; j < extras.length(); j++) {
                                        Iterator<String> keys = ((JSONObject) extras.get(j)).keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            actionIntent.putExtra(key, ((JSONObject) extras.get(j)).getLong(key));
                                        }
                                    }
                                }
                                if (json.has("extraString")) {
                                    JSONArray extras = json.getJSONArray("extraString");
                                    for (int j = 0; j < extras.length(); j++) {
                                        Iterator<String> keys = ((JSONObject) extras.get(j)).keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            actionIntent.putExtra(key, ((JSONObject) extras.get(j)).getString(key));
                                        }
                                    }
                                }
                                if (json.has("type")) {
                                    actionIntent.setType(json.getString("type"));
                                }
                                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Share intents are wrapped in a chooser, which needs its own
                                // NEW_TASK flag because it is started from a Service.
                                if (json.getString("action").equals("android.intent.action.SEND")) {
                                    Intent sendIntent=Intent.createChooser(actionIntent,"Share Url");
                                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(sendIntent);
                                }else{
                                    startActivity(actionIntent);
                                }
                            } catch (JSONException e) {
                                LogEventsUtils.sendLogErrorMessage(TAG, e.getMessage());
                            }
                        }
                        // The decoded URL is copied onto the message unless it is "null"; the
                        // deeplink is copied as is, even "null". Unlike a body tap, the whitelist
                        // is not consulted here. The clicked id is added so the opened activity
                        // can see which button was used.
                        if (actions.get(i).mode.equals("foreground")) {
                            String packageName = getApplicationContext().getPackageName();
                            String defaultActivityName = SharedPrefUtils.getMainActivityName(this);
                            if (!(URLDecoder.decode(URLDecoder.decode(actions.get(i).url))).equals("null")) {
                                pm.url = (URLDecoder.decode(URLDecoder.decode(actions.get(i).url)));
                            }
                            pm.deeplink = actions.get(i).deeplink;
                            if (pm.data.containsKey("notifyintent")) {
                                String activityName = pm.data.get("notifyintent");
                                if (!TextUtils.isEmpty(activityName)) {
                                    try {
                                        Class.forName(activityName);
                                        defaultActivityName = activityName;
                                    } catch (ClassNotFoundException e) {
                                        LogEventsUtils.sendLogTextMessage(TAG, "Activity class not found: " + activityName);
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(defaultActivityName)) {
                                intentToSave = new Intent();
                                intentToSave.putExtra(GCMListenerService.EXTRAS_PUSH_CLICKED, action);
                                intentToSave.putExtra(GCMListenerService.EXTRAS_PUSH_MESSAGE, pm);
                                intentToSave.putExtra(GCMListenerService.EXTRAS_FROM_NOTIFICATION, true);
                                intentToSave.setClassName(packageName, defaultActivityName);
                                intentToSave.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intentToSave.setAction("open activity" + pm.id);
                                startActivity();
                            }
                            decline = 1;
                            dismiss = null;
                        }

                        // Only a pure dismiss reports a null action. For example, dismiss "1", url
                        // "null", deeplink "null" and mode "background" sends action null, decline
                        // null and dismiss 1.
                        if (dismiss != null && dismiss == 1) {
                            action = null;
                        }
                        ConnectionManager.getInstance().hitAction(this, pm.id, action, decline, dismiss);

                        if (intentUrl != null) {
                            startActivity(intentUrl);
                        }

                        // This broadcast closes the notification shade after the tap.
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Holds the last target intent built by onStartCommand for startActivity() to read.
     */
    Intent intentToSave;

    /**
     * Overload with no parameters that wraps intentToSave in an "mIntent" extra. NEW_TASK is
     * required when starting from a Service, and CLEAR_TASK replaces any existing task with
     * OnclickPushActivity, which calls Context.startActivity(Intent).
     */
    public void startActivity() {
        //将intent存入缓存
        SharedPrefUtils.setNewIntent(intentToSave);

        //启动用于启动首个Activity的Activity
        Intent i = new Intent(this, OnclickPushActivity.class);
        i.putExtra("mIntent", intentToSave);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * An absent index starts at 0, so the first left tap stores -1; no clamping is done here.
     */
    public void carouselLeft(Message pm) {
        if (UrlUtils.currentIndexes.get(pm.id) == null)
            UrlUtils.currentIndexes.put(pm.id, 0);
        UrlUtils.currentIndexes.put(pm.id, (UrlUtils.currentIndexes.get(pm.id) - 1));
        Message message = UrlUtils.setCarouselDeeplink(pm);
        UrlUtils.generateNotification(getApplicationContext(), message, null, true);
    }

    /**
     * Mirrors carouselLeft: an absent index becomes 0 and then 1 on the first right tap.
     */
    public void carouselRight(Message pm) {
        if (UrlUtils.currentIndexes.get(pm.id) == null)
            UrlUtils.currentIndexes.put(pm.id, 0);
        UrlUtils.currentIndexes.put(pm.id, (UrlUtils.currentIndexes.get(pm.id) + 1));
        Message message = UrlUtils.setCarouselDeeplink(pm);
        UrlUtils.generateNotification(getApplicationContext(), message, null, true);
    }

    /**
     * Returning null allows only started use, not binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
