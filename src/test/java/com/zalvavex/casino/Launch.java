/*
 * Takes the activity the manifest marks as launcher, builds it through setup() so it is created,
 * started and resumed, and waits for its WebView to report a loaded URL before the bar's menu and
 * the window are read. Native graphics mode is what lets draw() put real pixels into the bitmap.
 */
package com.zalvavex.casino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: mvn -B test -Dtest=Launch. Prints the loaded page and the bar's items, and
 * saves a picture of the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cast throws ClassCastException if the launcher activity is not FullscreenActivity.
        FullscreenActivity activity = (FullscreenActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        WebView webView = activity.findViewById(R.id.wv_casino);
        // Until idles the main looper every 25 ms for up to 400 rounds, about 10 seconds, then
        // fails the test if no URL was loaded.
        Until.holds(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bnv_casino)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("bar item: " + menu.getItem(i).getTitle());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist; PNG ignores
        // the quality argument of 100.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
