/*
 * Runs a web app inside a WebView with a bottom navigation bar. Each tab maps to a URL string
 * resource, and startup and deep-link URLs also get the device's Google advertising id appended.
 * Tracking and push SDK setup is done once in onCreate, and every lifecycle callback is forwarded
 * to them. The page reaches two JavaScript interfaces: it can hide the bar or request a camera
 * photo or gallery image. That request goes through a permission check, then an activity result,
 * then storage in WebAppInterface, then a pictureSelectedEvent fired in the page. currentPhotoPath
 * links the file creation to the camera result and survives recreation through instance state.
 */
package com.zalvavex.casino;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.bridge.AdjustBridge;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import ie.nordavex.extremepush.DeeplinkListener;
import ie.nordavex.extremepush.PushConnector;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class FullscreenActivity extends AppCompatActivity implements DeeplinkListener {
    /**
     * The two PICK codes are matched in onActivityResult and the two STORAGE codes in
     * onRequestPermissionsResult; each only has to differ from the others in its group.
     */
    private final int PICK_IMAGE_FROM_GALLERY = 7717;
    private final int PICK_IMAGE_FROM_CAMERA = 7718;
    private final int READ_STORAGE_CODE = 1123;
    private final int WRITE_STORAGE_CODE = 1121;

    /**
     * Set by createImageFile just before the camera is launched and read back in onActivityResult,
     * so it must outlive the activity being recreated while the camera app is open.
     */
    private String currentPhotoPath;

    private WebView mWebView;

    private BottomNavigationView mBottomNavigationView;

    private PushConnector mPushConnector;

    /**
     * Shared with the page: this activity writes the picked bitmap and name into it, and
     * JavaScript reads them back through it.
     */
    private WebAppInterface wInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        // Restores the pending photo path so a camera result that arrives after recreation still
        // finds its file.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }

        // Start on the home page
        String url = getString(R.string.link_home);


        mWebView = findViewById(R.id.wv_casino);

        mBottomNavigationView = findViewById(R.id.bnv_casino);
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return isNavigationItemSelected(item.getItemId());
            }
        });

        // Must be built before initWebView, which hands mPushConnector to the JavaScript
        // interface.
        mPushConnector = new PushConnector.Builder("YOUR_XTREMEPUSH_APP_KEY", "YOUR_FCM_SENDER_ID")
                .setDeeplinkListener(this)
                .create(this);

        // Runs after mWebView is assigned, because AdjustBridge.setWebView receives the view here.
        initAdjustConfig();

        initWebView();

        // The page loads only when the advertising id callback fires, not synchronously here.
        loadMenuUrl(url);
    }

    /**
     * Unlike loadMenuUrl, the URL returned here has no advertising id appended.
     */
    private String getNavigationMenuUrl(int id) {
        int urlId = 0;

        // Find url resource by id
        switch (id) {
            case R.id.action_home:
                urlId = R.string.link_home;
                break;
            case R.id.action_promotions:
                urlId = R.string.link_promotions;
                break;
            case R.id.action_tournaments:
                urlId = R.string.link_tournaments;
                break;
            case R.id.action_vip_club:
                urlId = R.string.link_vip;
                break;
        }

        return getString(urlId);
    }

    /**
     * Returning false when the tapped tab is already selected skips a reload; returning true lets
     * the bar mark the new item selected.
     */
    private boolean isNavigationItemSelected(int id) {
        // Check if selected item is be currently selected
        int currentItemId = mBottomNavigationView.getSelectedItemId();
        if (currentItemId == id) {
            return false;
        }

        // Find url by id
        String navigationUrl = getNavigationMenuUrl(id);
        mWebView.loadUrl(navigationUrl);
        return true;
    }

    /**
     * This method initializes adjust configuration and starts Adjust SDK.
     */
    private void initAdjustConfig() {
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);

        // Initialize AdjustBridge with our app context and a web view from us.
        AdjustBridge.setApplicationContext(getApplication());
        AdjustBridge.setWebView(mWebView);
    }

    /**
     * This method initializes web view and adds a several interfaces for AdjustBridge and Android.
     */
    private void initWebView() {
        // Initialize web view with javascript interfaces.
        wInterface = new WebAppInterface(this);
        wInterface.setPushConnector(mPushConnector);
        // JavaScript interface calls arrive off the UI thread, so the visibility change is posted
        // to it.
        wInterface.setOnHideBottomBarListener(new WebAppInterface.OnHideBottomBarListener() {
            @Override
            public void onHideBottomBarListener(final boolean isHideBar) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBottomNavigationView.setVisibility(isHideBar ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });
        wInterface.setOnGetImageListener(new WebAppInterface.OnGetImageListener() {
            @Override
            public void getPhotoFromCamera() {
                takePhoto();
            }

            @Override
            public void getImageFromGallery() {
                takePhotoFromGallery();
            }
        });

        // Enable javascript, dom storage and set new web chrome client.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());

        // These names become window.AdjustBridge and window.Android in the page.
        mWebView.addJavascriptInterface(AdjustBridge.getDefaultInstance(), "AdjustBridge");
        mWebView.addJavascriptInterface(wInterface, "Android");
    }

    private void loadMenuUrl(final String menuUrl) {
        Adjust.getGoogleAdId(this, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                String url = menuUrl;
                // For example, a menuUrl of M and an ad id of G load M-G; a null or empty id
                // leaves M unchanged.
                if (googleAdId != null && !googleAdId.isEmpty()) {
                    url = String.format("%s-%s", menuUrl, googleAdId);
                }

                mWebView.loadUrl(url);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            // Back first walks the WebView history and only leaves the activity when there is
            // none.
            mWebView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = createImageFile();
        // If the file could not be created or no camera app resolves, nothing is launched and the
        // page gets no event.
        if (photoFile != null && takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // The authority must match the FileProvider authority the app declares, or
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(this.getApplicationContext(), "com.zalvavex.casino.provider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, PICK_IMAGE_FROM_CAMERA);
        }
    }

    /**
     * Returns null on IOException. On success it also sets currentPhotoPath as a side effect, in
     * the app-specific Pictures folder, with a name like JPEG_<yyyyMMdd_HHmmss>_<random
     * digits>.jpg.
     */
    private File createImageFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        File storageDir =
                getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(
                    "JPEG_" + timeStamp + "_",  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            currentPhotoPath = image.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    private void sendEventToJS(Intent data, File photoFile) {
        // The image is stored first so the page's event handler can already read it through
        // getEncodedImage.
        sendImageToWebView(data, photoFile);
        // Below KitKat the image is stored but the page is never notified.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Relies on the page having defined a global pictureSelectedEvent.
            mWebView.evaluateJavascript("(function() { window.dispatchEvent(pictureSelectedEvent); })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }

    private void sendImageToWebView(Intent data, File photoFile) {
        Bitmap bitmap = ImagePicker.getImageFromResult(this, data, photoFile);

        File file;
        // A camera shot is named after its temp file; a gallery pick prefers the content
        // provider's display name, falling back to the last segment of the URI path.
        if (photoFile != null) {
            file = photoFile;
        } else {
            file = new File(data.getData().getPath());
            // Try-with-resources closes the cursor; a null cursor or empty result keeps the
            // path-based name.
            try (Cursor cursor = getContentResolver().query(data.getData(), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getName() below keeps only the part after the last slash, so a display name
                    // like cat.png stays cat.png.
                    file = new File(cursor.getString(0));
                }
            }
        }
        wInterface.setBitmap(bitmap);
        wInterface.setName(file.getName());
    }

    public void takePhotoFromGallery() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // android.Manifest is written in full because this package's own Manifest class
            // shadows the simple name.
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                getImageFromGallery();
            } else {
                // The gallery is then opened from onRequestPermissionsResult if the user grants
                // access.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_CODE);
            }
        } else {
            getImageFromGallery();
        }
    }

    public void takePhoto() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                // The camera is then launched from onRequestPermissionsResult if the user grants
                // access.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_CODE);
            }
        } else {
            dispatchTakePictureIntent();
        }
    }

    private void getImageFromGallery() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, PICK_IMAGE_FROM_GALLERY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes whichever action asked for the permission; a denial does nothing further, so the
        // page gets no event.
        switch (requestCode) {
            case READ_STORAGE_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImageFromGallery();
                }
            }
            break;

            case WRITE_STORAGE_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The push connector sees every result before this activity's own handling.
        mPushConnector.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed pickers are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE_FROM_GALLERY: {
                    sendEventToJS(data, null);
                }
                break;

                case PICK_IMAGE_FROM_CAMERA: {
                    // Depends on currentPhotoPath set by createImageFile before the camera was
                    // launched.
                    File photoFile = new File(currentPhotoPath);
                    sendEventToJS(data, photoFile);
                }
                break;
            }

        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhotoPath", currentPhotoPath);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPushConnector.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPushConnector.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adjust's onResume and onPause are paired to track sessions.
        Adjust.onResume();
        mPushConnector.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        mPushConnector.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPushConnector.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPushConnector.onDestroy(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only called for configuration changes this activity declares it handles itself.
        mPushConnector.onRotation(this);
    }

    @Override
    public void deeplinkReceived(String url, WeakReference<Context> contextWeakReference) {
        // Deep-link URLs also get the advertising id appended; the bottom bar's selected tab is
        // left as it was.
        loadMenuUrl(url);
    }
}
