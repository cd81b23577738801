package ie.nordavex.extremepush.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ie.nordavex.extremepush.NotificationOnClickHandlerService;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;
import ie.nordavex.extremepush.google.GCMListenerService;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Builds and posts push notifications, and keeps the item that each carousel shows.
 */
public class UrlUtils {
    private static final String TAG = UrlUtils.class.getSimpleName();

    /** Message id to the index of the carousel item that its notification shows. */
    public static final HashMap<String, Integer> currentIndexes = new HashMap<>();

    /** Posts the notification of a received push; a carousel starts at its first item. */
    public static void checkCarousel(Message message, Bitmap picture, Context context) {
        if (!message.carouselImages.isEmpty()) {
            // Resets to the first item, even when the same message arrives again. Indexes live
            // only as long as the process.
            currentIndexes.put(message.id, 0);
            setCarouselDeeplink(message);
        }
        generateNotification(context, message, picture, false);
    }

    /** Wraps the carousel's index into its items and makes that item's deeplink the message's. */
    public static Message setCarouselDeeplink(Message message) {
        int size = message.carouselDeeplinks.size();
        Integer index = currentIndexes.get(message.id);
        // Wraps both ways: with 3 items, index 3 gives 0 and index -1 gives 2. With no deeplinks,
        // size is 0 and % throws ArithmeticException, so the carousel needs at least one item.
        index = ((index == null ? 0 : index) % size + size) % size;
        currentIndexes.put(message.id, index);
        message.deeplink = message.carouselDeeplinks.get(index);
        return message;
    }

    /**
     * Posts the message's notification under its id, with a button per action and, for a
     * carousel, left/right buttons and the current item's picture. An update alerts no more.
     */
    public static void generateNotification(Context context, Message message, Bitmap picture, boolean update) {
        // On Android 8 and later the channel must exist before a notification is posted to it.
        NotificationUtils.createNotificationChannel(context);
        // With update set, a carousel step redraws the notification without alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.DEFAULT_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setAutoCancel(true)
                .setOnlyAlertOnce(update)
                .setContentIntent(clickIntent(context, message, null, null));
        for (MessageAction action : message.actions) {
            // Each button's request code includes its action id, so buttons do not overwrite each
            // other's extras.
            builder.addAction(0, action.title, clickIntent(context, message, GCMListenerService.EXTRAS_PUSH_CLICKED, action.id));
        }
        if (!message.carouselImages.isEmpty()) {
            builder.addAction(0, "<", clickIntent(context, message, "carouselButton", "leftButton"));
            builder.addAction(0, ">", clickIntent(context, message, "carouselButton", "rightButton"));
            if (picture == null) {
                // The download blocks the calling thread. A failed load leaves the notification
                // without a picture.
                picture = loadPicture(message.carouselImages.get(currentIndexes.get(message.id)));
            }
        }
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        }
        NotificationUtils.addChannelToNotification(context, builder, message.channel, message.priority);
        // The id must be integer text, or valueOf throws. Posting again under the same id replaces
        // the notification instead of adding one.
        NotificationManagerCompat.from(context).notify(Integer.valueOf(message.id), builder.build());
    }

    private static PendingIntent clickIntent(Context context, Message message, String extra, String value) {
        Intent intent = new Intent(context, NotificationOnClickHandlerService.class)
                .putExtra(GCMListenerService.EXTRAS_PUSH_MESSAGE, message);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // Distinct request codes keep these PendingIntents apart; otherwise FLAG_UPDATE_CURRENT
        // would make one replace another's extras. For example, id "7" with no extra hashes
        // "7nullnull". Different strings can still share a hash.
        int requestCode = (message.id + extra + value).hashCode();
        // Android 12 and later require a mutability flag on every PendingIntent.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Bitmap loadPicture(String url) {
        // Any failure, a malformed url included, gives null instead of an exception.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, e);
            return null;
        }
    }
}
