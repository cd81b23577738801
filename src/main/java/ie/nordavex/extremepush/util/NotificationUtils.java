/*
 * Sets up two Android notification channels, one at default and one at high importance, with the
 * same red light and vibration pattern, and picks a channel for a notification builder. Channel
 * names come from a stored preference or, when that is empty, from the app's label.
 * addChannelToNotification checks whether the requested channel is registered and otherwise falls
 * back to the priority or default ID. Those fallback IDs only refer to real channels once
 * createNotificationChannel has run.
 */
package ie.nordavex.extremepush.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

/**
 * Creates the default and priority notification channels and assigns them to notifications.
 */
public class NotificationUtils {

    public static void createNotificationChannel(Context context) {
        if(context != null){
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String defaultId = DEFAULT_CHANNEL_ID;
            String priorityId = PRIORITY_CHANNEL_ID;

            // An empty stored name falls back to the app label, and the priority name adds a
            // prefix, so "MyApp" gives "priority_MyApp".
            String defaultName = SharedPrefUtils.getNotificationChannelName(context);
            if(defaultName.equals("")){
                defaultName = attemptToGetAppName(context);
            }
            String priorityName = "priority_"+defaultName;

            String defaultDescription = "The default notification channel used by this app";
            String priorityDescription = "The priority notification channel used by this app";

            int defaultImportance = NotificationManager.IMPORTANCE_DEFAULT;
            int priorityImportance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(defaultId, defaultName, defaultImportance);
            NotificationChannel pChannel =new NotificationChannel(priorityId, priorityName, priorityImportance);

            mChannel.setDescription(defaultDescription);
            pChannel.setDescription(priorityDescription);



            mChannel.enableLights(true);
            pChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            pChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            pChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            pChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // Both channels are registered under fixed IDs, so calling this again does not add
            // further channels; Android keeps one channel per ID.
            mNotificationManager.createNotificationChannel(mChannel);
            mNotificationManager.createNotificationChannel(pChannel);
        }
    }

    /**
     * Resolves the label resource when labelRes is non-zero, otherwise uses nonLocalizedLabel; any
     * exception, such as a null nonLocalizedLabel, makes it return "default_channel".
     */
    public static String attemptToGetAppName(Context context){
        String defaultValue = "default_channel";

        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }catch (Exception e){

        }

        return defaultValue;
    }

    /**
     * Returns true only when a channel with this ID is registered; a null context or an unknown ID
     * gives false.
     */
    public static boolean getXPNotificationChannel(Context context, String channelId) {
        if(context != null){
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            if(channel != null){
                return true;
            }

            return false;
        }

        return false;
    }


    // Uses the requested channel if it exists, otherwise falls back to the priority or default channel
    public static NotificationCompat.Builder addChannelToNotification(Context context, NotificationCompat.Builder builder, String channelId, int priority){
        if(getXPNotificationChannel(context, channelId)){
            builder.setChannelId(channelId);
        }else{
            // For example, an unregistered ID with priority 2 gets the priority channel, while
            // priority 0 or a negative value gets the default one.
            if(priority >= 1){
                builder.setChannelId(PRIORITY_CHANNEL_ID);
            }else {
                builder.setChannelId(DEFAULT_CHANNEL_ID);
            }
        }

        return builder;
    }

    public static final String DEFAULT_CHANNEL_ID = "xp_default_channel";
    /**
     * Being private, outside code can name only the default channel directly; the priority channel
     * is reachable only through the fallback above.
     */
    private static final String PRIORITY_CHANNEL_ID = "xp_priority_channel";
}
