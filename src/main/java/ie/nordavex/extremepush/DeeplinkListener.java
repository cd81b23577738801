package ie.nordavex.extremepush;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Receives the deeplinks of opened pushes and of their action buttons.
 */
public interface DeeplinkListener {
    /**
     * The context is weakly held, so it may already be gone when the listener reads it.
     */
    void deeplinkReceived(String url, WeakReference<Context> contextWeakReference);
}
