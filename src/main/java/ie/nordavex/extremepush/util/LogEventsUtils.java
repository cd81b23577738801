package ie.nordavex.extremepush.util;

import android.util.Log;

/**
 * Writes the library's events and errors to the Android log.
 */
public class LogEventsUtils {

    public static void sendLogTextMessage(String tag, String message) {
        Log.i(tag, message);
    }

    public static void sendLogErrorMessage(String tag, String message) {
        Log.e(tag, message);
    }

    public static void sendLogErrorMessage(String tag, Exception e) {
        // Logs the exception's stack trace along with its message, under the given tag.
        Log.e(tag, e.getMessage(), e);
    }
}
