/*
 * Robolectric tests of FullscreenActivity. They cover the start page, the bottom bar, the back
 * key, the JavaScript interface, deeplinks, user tagging on a local PushServer, and camera and
 * gallery pictures reaching the page. Each test starts from an activity that setup has driven to
 * resumed, after the first page load has been seen. Steps that end on a background thread or a
 * later load are checked with Until.holds. The picture tests use native graphics, so PNG bytes
 * really encode and decode.
 */
package com.zalvavex.casino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * Kept so the camera test can recreate the activity in the middle of a capture.
     */
    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;
    private ShadowWebView webView;
    private BottomNavigationView bar;
    private WebAppInterface page;

    @Before
    public void open() throws Exception {
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        WebView view = activity.findViewById(R.id.wv_casino);
        webView = shadowOf(view);
        bar = activity.findViewById(R.id.bnv_casino);
        // "Android" is the interface name the page's JavaScript uses; the tests call its methods
        // directly, as the page would.
        page = (WebAppInterface) webView.getJavascriptInterface("Android");
        // Every test assumes the home page has already loaded.
        Until.holds(() -> webView.getLastLoadedUrl() != null);
    }

    @Test
    public void opensHomeWithFourBarItems() {
        assertEquals(activity.getString(R.string.link_home), webView.getLastLoadedUrl());
        // The bar must show exactly four items.
        assertEquals(4, bar.getMenu().size());
    }

    @Test
    public void barItemLoadsItsPageOnce() throws Exception {
        bar.setSelectedItemId(R.id.action_vip_club);
        Until.holds(() -> activity.getString(R.string.link_vip).equals(webView.getLastLoadedUrl()));
        ((WebView) activity.findViewById(R.id.wv_casino)).loadUrl("about:blank");
        // Selecting the already selected item again must not reload: the manual about:blank load
        // stays the last loaded url.
        bar.setSelectedItemId(R.id.action_vip_club);
        assertEquals("about:blank", webView.getLastLoadedUrl());
        bar.setSelectedItemId(R.id.action_tournaments);
        // Selecting a different item loads its page.
        assertEquals(activity.getString(R.string.link_tournaments), webView.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewOnlyWhenItCan() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        webView.setCanGoBack(true);
        // With history, back is consumed and goes back once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        webView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Exactly one goBack means the second press, made without history, did not call it.
        assertEquals(1, webView.getGoBackInvocations());
    }

    @Test
    public void pageHidesAndShowsTheBar() {
        page.hideBottomBar(true);
        // Hidden means GONE, not INVISIBLE.
        assertEquals(View.GONE, bar.getVisibility());
        page.hideBottomBar(false);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void deeplinkIsLoaded() throws Exception {
        // The activity itself is the DeeplinkListener.
        activity.deeplinkReceived("https://casino.example.com/games/7", new WeakReference<>(activity));
        Until.holds(() -> "https://casino.example.com/games/7".equals(webView.getLastLoadedUrl()));
    }

    @Test
    public void pageTagsTheUserOnThePushServer() throws Exception {
        HttpServer server = PushServer.start(8462); // the manifest's push server
        try {
            page.callHitTagFromJS("player-7");
            // PushServer keys devices by the app key and the device id joined with "/".
            String device = SharedPrefUtils.getAppKey(activity) + "/" + SharedPrefUtils.getDeviceId(activity);
            // The external id reaches the server on ConnectionManager's background thread, so the
            // test waits for it.
            Until.holds(() -> PushServer.devices.containsKey(device) && "player-7".equals(PushServer.devices.get(device).externalId));
        } finally {
            // The finally block frees the port even when the check fails.
            server.stop(0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoReachesThePage() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity is registered with a capture intent filter, so the capture intent
        // resolves to something.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        ShadowActivity shadow = shadowOf(activity);

        page.DispatchPhotoEvent();
        // The first call only requests write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as an activity started for a result.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted result is fed back, which lets the activity go on to launch the capture.
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                shadow.getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's file provider authority.
        assertEquals("com.zalvavex.casino.provider", output.getAuthority());
        // The test expects the photo file under the external pictures directory, named by the
        // Uri's last segment.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 40x30 PNG there, as the camera would.
            out.write(png(40, 30));
        }
        activity = controller.recreate().get(); // the system may recreate the app while the camera is open
        // Recreation builds a new WebView and interface, so page is looked up again.
        page = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.wv_casino)).getJavascriptInterface("Android");
        // The result carries no data intent, so the picture must come from the remembered file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The page gets the photo file's name together with the image.
        assertPicture(photo.getName(), 40, 30);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureReachesThePage() throws Exception {
        // Granted beforehand, so the gallery opens without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page.DispatchGalleryEvent();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri picture = Uri.parse("content://media/external/images/media/42");
        // The content resolver returns a 16x12 PNG for this Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(16, 12)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        // The name is the Uri's last segment, "42".
        assertPicture("42", 16, 12);
    }

    private void assertPicture(String name, int width, int height) {
        // The encoded image is the name and the Base64 data joined by " separate ".
        String[] encoded = page.getEncodedImage().split(" separate ");
        assertEquals(name, encoded[0]);
        // Decoded with NO_WRAP, the same flag the check expects the activity to use when encoding.
        Bitmap image = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(encoded[1], Base64.NO_WRAP)));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The fill colour does not matter; only the size is checked.
        bitmap.eraseColor(0xff2060c0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded picture keeps the exact width and height.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
