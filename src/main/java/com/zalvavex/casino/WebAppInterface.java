/*
 * Bridge object the activity exposes to the page as window.Android. Page calls either set the push
 * external id, toggle the bottom bar, or ask for a camera or gallery image, and each is handed to
 * a listener or connector set by the host. After a pick, the host stores the bitmap and name here
 * and the page pulls them back with getEncodedImage. The setters need to run before the page calls
 * in.
 */
package com.zalvavex.casino;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import ie.nordavex.extremepush.PushConnector;

import java.io.ByteArrayOutputStream;

/**
 * This class represents JavaScript interface for our web app.
 */
public class WebAppInterface {
    private Context mContext;

    private PushConnector mPushConnector;

    private OnHideBottomBarListener mOnHideBottomBarListener;

    private OnGetImageListener onGetImageListener;

    private Bitmap bitmap;

    private String name;

    WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Only methods annotated with JavascriptInterface are callable from the page; the setters
     * below are not.
     */
    @JavascriptInterface
    public void callHitTagFromJS(String id) {
        Log.i(WebAppInterface.class.getSimpleName(), id);
        // The page-supplied id becomes this device's external id in the push connector.
        mPushConnector.setExternalId(mContext, id);
    }

    @JavascriptInterface
    public void hideBottomBar(boolean isHide) {
        Log.i(WebAppInterface.class.getSimpleName(), String.valueOf(isHide));
        // Called on the bridge thread, so the listener has to switch to the UI thread itself, as
        // the activity does.
        mOnHideBottomBarListener.onHideBottomBarListener(isHide);
    }

    @JavascriptInterface
    public void DispatchPhotoEvent() {
        Log.i(WebAppInterface.class.getSimpleName(), "DispatchPhotoEvent");
        onGetImageListener.getPhotoFromCamera();
    }

    @JavascriptInterface
    public void DispatchGalleryEvent() {
        Log.i(WebAppInterface.class.getSimpleName(), "DispatchGalleryEvent");
        onGetImageListener.getImageFromGallery();
    }

    /**
     * Re-encodes the last stored bitmap on every call. A name of cat.png yields cat.png separate
     * <base64 PNG>, which the page can split at that marker.
     */
    @JavascriptInterface
    public String getEncodedImage() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return name + " separate " + Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }

    public void setPushConnector(PushConnector pushConnector) {
        mPushConnector = pushConnector;
    }

    public void setOnHideBottomBarListener(OnHideBottomBarListener onHideBottomBarListener) {
        mOnHideBottomBarListener = onHideBottomBarListener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnGetImageListener(OnGetImageListener onGetImageListener) {
        this.onGetImageListener = onGetImageListener;
    }

    /**
     * Notified when the web app asks to hide or show the bottom bar.
     */
    public interface OnHideBottomBarListener {
        void onHideBottomBarListener(boolean isHideBar);
    }

    public interface OnGetImageListener {
        void getPhotoFromCamera();

        void getImageFromGallery();
    }
}
