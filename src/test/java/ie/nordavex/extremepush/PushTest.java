/*
 * Drives the push library inside Robolectric: receive() hands a GCM intent to GCMListenerService,
 * posted() reads what landed in the shadow NotificationManager, tap() delivers a notification's
 * saved intent to NotificationOnClickHandlerService, and device() reads what the library reported
 * to a local PushServer. Each test gets a fresh server and a cleared connector first. Reports
 * reach the server from other threads, so server-side checks go through Until.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zalvavex.casino.FullscreenActivity;
import com.zalvavex.casino.R;
import com.zalvavex.casino.Until;

import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.google.GCMListenerService;
import ie.nordavex.extremepush.ui.OnclickPushActivity;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String PUSH = "{'id':'%d','title':'Bonus','alert':'Free spins','deeplink':'https://casino.example.com/spins',"
            + "'actions':[{'id':'open','title':'Open','url':'https%%3A%%2F%%2Fcasino.example.com%%2Fpromo'},"
            + "{'id':'games','title':'Games','deeplink':'https://casino.example.com/games'},"
            + "{'id':'play','title':'Play','mode':'foreground','url':'https://casino.example.com/play'}]%s}";

    private Application app;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The connector sits in a static field, which survives from one test to the next in a run;
        // clearing it keeps one test's connector from serving the next test's application.
        PushConnector.mPushConnector = null;
        // A second server on the same port could not bind, so stopServer has to run after every
        // test, which @After does even when a test fails.
        server = PushServer.start(8462); // the manifest's push server
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void pushInBackgroundIsNotifiedAndReported() throws Exception {
        openApp().pause().stop();
        receive(String.format(PUSH, 5, ""));
        Notification notification = posted(5);
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Free spins", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals("xp_default_channel", notification.getChannelId());

        receive(String.format(PUSH, 6, ",'priority':1"));
        assertEquals("xp_priority_channel", posted(6).getChannelId());
        // The server adds an id to its unread set on each present event, removes it on a click and
        // answers /badge with the set's size, so an inbox_badge of 1 matches one presented push
        // that was not clicked.
        Until.holds(() -> device() != null && device().events.size() == 2 && "present".equals(device().events.get(1).get("event")));
        Until.holds(() -> app.getSharedPreferences(SharedPrefUtils.PREFS_NAME, Context.MODE_PRIVATE).getInt("inbox_badge", 0) == 1);
    }

    @Test
    public void pushInForegroundIsOpenedByTheRunningApp() throws Exception {
        FullscreenActivity activity = openApp().get();
        receive(String.format(PUSH, 7, ""));
        assertNull(posted(7));
        Until.holds(() -> "https://casino.example.com/spins".equals(loaded(activity)));
    }

    @Test
    public void tappedNotificationOpensTheAppAtItsDeeplink() throws Exception {
        // Destroying the activity makes the tap a cold start: the content intent starts
        // OnclickPushActivity, and setting that up starts FullscreenActivity with the intent taken
        // next from the queue of started activities.
        openApp().pause().stop().destroy();
        receive(String.format(PUSH, 8, ""));
        tap(posted(8).contentIntent);
        Intent onclick = shadowOf(app).getNextStartedActivity();
        assertEquals(OnclickPushActivity.class.getName(), onclick.getComponent().getClassName());
        Robolectric.buildActivity(OnclickPushActivity.class, onclick).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        // The activity is only created until its WebView has loaded a first URL; the deeplink is
        // expected only after start and resume, so the last URL wait checks a later load, not the
        // first one.
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, main).create();
        Until.holds(() -> loaded(controller.get()) != null);
        controller.start().resume();
        Until.holds(() -> "https://casino.example.com/spins".equals(loaded(controller.get())));
        Until.holds(() -> device() != null && device().events.stream().anyMatch(e -> "click".equals(e.get("event")) && "8".equals(e.get("id"))));
    }

    @Test
    public void actionButtonsOpenTheirTargetsAndAreReported() throws Exception {
        FullscreenActivity activity = openApp().pause().get();
        receive(String.format(PUSH, 9, ""));
        Notification notification = posted(9);

        tap(notification.actions[0].actionIntent);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://casino.example.com/promo", browser.getDataString());
        // Tapping an action with a url also removes notification 9; its report carries decline "1"
        // and no dismiss field.
        assertNull(posted(9));
        // Exactly one hit is expected at this point; later taps add more, so index 0 is the open
        // action's report.
        Until.holds(() -> device() != null && device().hits.size() == 1);
        Map<String, String> hit = device().hits.get(0);
        assertEquals("9", hit.get("id"));
        assertEquals("open", hit.get("action"));
        assertEquals("1", hit.get("decline"));
        assertNull(hit.get("dismiss"));

        tap(notification.actions[1].actionIntent);
        Until.holds(() -> "https://casino.example.com/games".equals(loaded(activity)));

        tap(notification.actions[2].actionIntent);
        // The foreground action starts an activity whose intent wraps another under the mIntent
        // extra; that inner intent carries the clicked action id and the parsed Message with its
        // url.
        Intent opened = shadowOf(app).getNextStartedActivity().getParcelableExtra("mIntent");
        assertEquals("play", opened.getStringExtra(GCMListenerService.EXTRAS_PUSH_CLICKED));
        Message message = opened.getParcelableExtra(GCMListenerService.EXTRAS_PUSH_MESSAGE);
        assertEquals("https://casino.example.com/play", message.url);

        // A push with its own id and a 'dismiss':'0' action; its hit is looked up by id because
        // the list already holds the earlier ones.
        receive("{'id':'12','title':'Bonus','alert':'Free spins','actions':[{'id':'later','title':'Later','dismiss':'0'}]}");
        tap(posted(12).actions[0].actionIntent);
        Until.holds(() -> device().hits.stream().anyMatch(h -> "12".equals(h.get("id"))));
        Map<String, String> kept = device().hits.stream().filter(h -> "12".equals(h.get("id"))).findFirst().get();
        assertEquals("later", kept.get("action"));
        assertNull(kept.get("dismiss"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void carouselButtonsStepThroughItsItemsBothWays() throws Exception {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            File image = new File(app.getCacheDir(), "item" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                // Item i is 10 + i pixels wide, so 10, 11 and 12, the widths assertCarouselShows
                // compares against.
                Bitmap.createBitmap(10 + i, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            items.append(i == 0 ? "" : ",").append("{'image':'").append(image.toURI()).append("','deeplink':'https://casino.example.com/item").append(i).append("'}");
        }
        receive("{'id':'10','title':'Slots','alert':'New games','carousel':[" + items + "]}");
        assertCarouselShows(0);
        tap(button(">"));
        assertCarouselShows(1);
        tap(button("<"));
        // From item 1 the first < goes back to 0 and the second wraps around to the last item, 2,
        // whose picture is 12 pixels wide.
        tap(button("<"));
        assertCarouselShows(2);
    }

    @Test
    public void textThatIsNoMessageIsDropped() {
        receive("not a push");
        receive("{'title':'no id'}");
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void pushesAreShownWithoutAPushServer() throws Exception {
        // The title is checked right after receive, so posting must not wait on the server; only
        // then does the test wait for at least two ConnectionManager log lines.
        server.stop(0);
        openApp().pause().stop();
        receive(String.format(PUSH, 11, ""));
        assertEquals("Bonus", posted(11).extras.getString(Notification.EXTRA_TITLE));
        Until.holds(() -> ShadowLog.getLogsForTag("ConnectionManager").size() >= 2);
    }

    private void assertCarouselShows(int item) {
        Notification notification = posted(10);
        // The content intent holds the shown item's Message, so its deeplink and the picture's
        // width both identify the current item.
        Message message = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra(GCMListenerService.EXTRAS_PUSH_MESSAGE);
        assertEquals("https://casino.example.com/item" + item, message.deeplink);
        assertEquals(10 + item, ((Bitmap) notification.extras.get(Notification.EXTRA_PICTURE)).getWidth());
    }

    private PendingIntent button(String title) {
        // Reads notification 10 afresh on each call, so after a step the buttons come from the
        // notification that replaced the previous one.
        for (Notification.Action action : posted(10).actions) {
            if (action.title.equals(title)) {
                return action.actionIntent;
            }
        }
        throw new AssertionError("no button " + title);
    }

    private ActivityController<FullscreenActivity> openApp() throws InterruptedException {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        Until.holds(() -> loaded(controller.get()) != null);
        return controller;
    }

    private static String loaded(FullscreenActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wv_casino)).getLastLoadedUrl();
    }

    private void receive(String message) {
        // The GcmListenerService stub acts only on this action; it passes the extras, "message"
        // included, to onMessageReceived and stops itself, all synchronously on the test thread.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        Robolectric.buildService(GCMListenerService.class, gcm).create().startCommand(0, 1);
    }

    private void tap(PendingIntent pendingIntent) {
        // Sends the PendingIntent's saved intent straight to NotificationOnClickHandlerService as
        // if the system had fired it, so each tapped intent, content and action alike, has to
        // target that service.
        Robolectric.buildService(NotificationOnClickHandlerService.class, shadowOf(pendingIntent).getSavedIntent()).create().startCommand(0, 1);
    }

    private Notification posted(int id) {
        // Gives null when nothing is posted under that id, which the assertNull checks rely on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private PushServer.Device device() {
        // Uses the same "appkey/device_id" key the server builds; null until a request for this
        // device reaches the server.
        return PushServer.devices.get(SharedPrefUtils.getAppKey(app) + "/" + SharedPrefUtils.getDeviceId(app));
    }
}
