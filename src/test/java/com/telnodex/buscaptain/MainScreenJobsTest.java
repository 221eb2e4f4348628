/*
 * Robolectric tests that drive MainActivity through its main-screen jobs: bottom-tab navigation
 * and the back stack, sign-in bookkeeping, the announcement banner and list, the rating prompt,
 * push notifications, token refresh, arrival-error logging and the ad view. The static helpers at
 * the top write announcements into the Firebase database, lay out list rows and simulate taps and
 * touches, and the tests combine them with the inherited helpers for starting, idling and reading
 * database nodes. Tests that must not see the first-launch flow set that preference to false
 * before building the activity, because the activity reads it during setup.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.shared.MyFirebaseInstanceIDService;
import com.telnodex.buscaptain.shared.MyFirebaseMessagingService;
import com.telnodex.buscaptain.shared.NotificationStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainScreenJobsTest extends AppRunner {

    /** Writes an announcement made this many minutes ago, keyed yyyyMMddHHmm local time. */
    static void announce(int minutesAgo, String message) {
        // The key has minute resolution, so two calls with the same minutesAgo in the same minute
        // write the same node and the later message replaces the earlier one. The L suffix makes
        // the product long: eight days is 11520 minutes, or 691,200,000 ms, and larger offsets
        // would overflow an int.
        String key = new SimpleDateFormat("yyyyMMddHHmm", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        Map<String, Object> value = new HashMap<>();
        value.put("message", message);
        value.put("type", "bus");
        // setValue writes both fields under Announcement/<key> in one call, so a reader never sees
        // a message without its type.
        FirebaseDatabase.getInstance().getReference().child("Announcement").child(key).setValue(value);
    }

    /** The child view shown at this position, once the list is laid out. */
    static View row(AbsListView list, int position) {
        // A ListView has no child views until it is measured and laid out, so without these two
        // calls getChildAt would return null. The exact 1080 by 4000 spec is tall enough that the
        // first rows all fit on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Children are indexed from the first visible position, not from the adapter start; with
        // this tall layout that is normally 0, so the child index equals the position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on a list row, as the user makes it. */
    static void tapRow(AbsListView list, int position) {
        // performItemClick calls the list's item-click listener with the real row view and its id,
        // as a tap would. The idle afterwards runs the fragment transaction the click posts, so
        // the caller can assert on the new screen.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A finger put down on the view and lifted again. */
    static void touch(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // Both events share the down time t, and the up event comes 50 ms later at the same point
        // (5,5) inside the view. Sending them through dispatchTouchEvent runs the view's own touch
        // handling rather than calling its click listener directly.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.topbar_text)).getText().toString();
    }

    @Test
    public void bottomTabsKeepTheirOwnStacksAndBackWalksHome() {
        AppPreferences.getInstance().setAppFirstLaunch(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView nav = main.findViewById(R.id.btm_nav_bar);
        // The bar holds five tabs and the app opens on Bus Arrivals, with the status bar and the
        // top bar in the same colour.
        assertEquals(5, nav.getMenu().size());
        assertEquals("Bus Arrivals", title(main));
        assertEquals(Color.parseColor("#2379AB"), main.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#2379AB"),
                ((ColorDrawable) main.findViewById(R.id.topbar).getBackground()).getColor());

        tapTab(main, R.id.tab_settings);
        assertTrue(shownFragment(main) instanceof SettingsFragment);
        assertEquals("Settings", title(main));
        // Settings row 3 opens the default-views screen inside the settings tab, replacing the
        // settings list.
        tapRow((ListView) main.findViewById(R.id.settingsList), 3);
        assertTrue(shownFragment(main) instanceof DefaultViewsFragment);
        assertEquals("Set Default Views", title(main));

        tapTab(main, R.id.tab_search);
        assertTrue(shownFragment(main) instanceof SearchFragment);
        assertEquals("Search", title(main));
        tapTab(main, R.id.tab_notifications);
        assertTrue(shownFragment(main) instanceof NotificationsFragment);
        assertEquals("Notifications", title(main));
        tapTab(main, R.id.tab_favourites);
        assertTrue(shownFragment(main) instanceof FavouritesFragment);
        assertEquals("Favourites", title(main));
        // Left and opened again, the app keeps the favourites' own tab.
        ((TabHost) shownFragment(main).getView()).setCurrentTab(1);
        // This cycle stops and restarts the same activity instance without recreating it, so the
        // TabHost found afterwards is the one whose tab was set to 1.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, ((TabHost) shownFragment(main).getView()).getCurrentTab());

        tapTab(main, R.id.tab_settings);
        // Settings row 6 opens the colour-theme screen. The back presses that follow walk from it
        // to the settings list, then to the home tab with its menu item selected, and then finish
        // the activity.
        tapRow((ListView) main.findViewById(R.id.settingsList), 6);
        assertTrue(shownFragment(main) instanceof ColorThemeFragment);
        main.onBackPressed();
        assertTrue(shownFragment(main) instanceof SettingsFragment);
        assertEquals("Settings", title(main));
        main.onBackPressed();
        assertTrue(shownFragment(main) instanceof BusArrivalsFragment);
        assertEquals(R.id.tab_bus_arrivals, nav.getSelectedItemId());
        assertEquals("Bus Arrivals", title(main));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void signInWritesLastLoginAndFillsAMissingToken() {
        // The token is stored before the activity starts, so sign-in finds it and copies it into
        // the user's node.
        AppPreferences.getInstance().setFirebaseToken("stored-token");
        startMain(null);
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(((String) readNode("UserInfo/" + uid + "/lastLogin"))
                .matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
        assertEquals("stored-token", readNode("UserInfo/" + uid + "/token"));
    }

    @Test
    public void freshAnnouncementShowsAsBannerAndOpensTheList() {
        MainActivity main = startMain(null);
        TextView banner = main.findViewById(R.id.announcement_view);
        idle();
        // The seed's announcements are older than the banner's time to live.
        assertEquals(View.GONE, banner.getVisibility());
        announce(300, "Older news");
        announce(30, "Lift at Paya Lebar closed");
        // Of the two writes, only the 30-minute one may appear. The 300-minute one is past the
        // banner's time to live, and the text check below proves which message won.
        idleUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
        // The time prefix allows one or two hour digits in 12-hour form, so both 9:05 AM and 11:45
        // PM match.
        assertTrue(banner.getText().toString().matches("\\d\\d?:\\d\\d [AP]M: Lift at Paya Lebar closed"));

        tapTab(main, R.id.tab_favourites);
        idleUntil("the banner on favourites", () -> banner.getVisibility() == View.VISIBLE);
        // A click on the banner opens the announcement list and hides the banner again; it stays
        // visible across the tab switch before that.
        banner.performClick();
        assertTrue(shownFragment(main) instanceof AnnouncementsFragment);
        assertEquals("Announcements", title(main));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void announcementListShowsRecentOnesNewestFirstOrTheEmptyText() {
        AppPreferences.getInstance().setAppFirstLaunch(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tapTab(main, R.id.tab_settings);
        // Settings row 1 opens the announcement list.
        tapRow((ListView) main.findViewById(R.id.settingsList), 1);
        assertTrue(shownFragment(main) instanceof AnnouncementsFragment);
        idle();
        // The seed's announcements are all old.
        assertEquals(View.VISIBLE, main.findViewById(R.id.announcement_empty_view).getVisibility());
        // The progress bar must be hidden once loading ends, even when the result is empty.
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());

        announce(60 * 24 * 8, "Too old");
        announce(60 * 3, "Earlier");
        announce(5, "Latest");
        // Left and opened again, the screen loads them.
        controller.pause().stop().restart().start().resume();
        idle();
        ListView list = main.findViewById(R.id.listView);
        // row() is called only for its layout side effect, so the list has children before
        // visibleTexts reads them.
        row(list, 0);
        List<String> texts = visibleTexts(list);
        // Four texts mean two rows of two texts each, an age and then the message. The
        // eight-day-old announcement is filtered out, and the rows run newest first.
        assertEquals(4, texts.size());
        assertEquals("Latest", texts.get(1));
        assertEquals("Earlier", texts.get(3));
        // Five minutes old renders either as "moments ago" or as a minute count, depending on how
        // the list words it. The assertion message shows the actual text when it fails.
        assertTrue(texts.get(0), texts.get(0).matches("(moments|\\d+ minutes) ago"));
        assertEquals("3 hours ago", texts.get(2));
        assertEquals(View.GONE, main.findViewById(R.id.announcement_empty_view).getVisibility());
    }

    private DialogFragment resumeUntilRatePrompt(ActivityController<MainActivity> controller) {
        // Each pause and resume counts as one launch. Ten rounds is more than enough to reach the
        // prompt, so a null return means the prompt is no longer shown at all.
        for (int i = 0; i < 10; i++) {
            controller.pause().resume();
            idle();
            DialogFragment d = (DialogFragment) controller.get().getSupportFragmentManager()
                    .findFragmentByTag("RateAppDialog");
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void ratingPromptAfterEnoughResumesStoresTheAnswers() {
        AppPreferences.getInstance().setAppFirstLaunch(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // setup counts one launch. Four resumes then bring the counter to 5, which is where the
        // prompt appears.
        assertEquals(1, AppPreferences.getInstance().getAppLaunchCounter());
        DialogFragment dialog = resumeUntilRatePrompt(controller);
        assertNotNull(dialog);
        assertEquals(5, AppPreferences.getInstance().getAppLaunchCounter());
        touch(dialog.getView().findViewById(R.id.btn_later));
        // "Later" resets the counter to 0 and leaves the rating state at 0, so the prompt returns
        // after more launches.
        assertEquals(0, AppPreferences.getInstance().getAppLaunchCounter());
        assertEquals(0, AppPreferences.getInstance().getAppHasRate());

        dialog = resumeUntilRatePrompt(controller);
        touch(dialog.getView().findViewById(R.id.btn_dismiss));
        // "Dismiss" sets the rating state to 1. After that, ten more resumes never show the
        // prompt.
        assertEquals(1, AppPreferences.getInstance().getAppHasRate());
        assertNull(resumeUntilRatePrompt(controller));

        // A new version asks again.
        AppPreferences.getInstance().setAppVersionName("0.9");
        dialog = resumeUntilRatePrompt(controller);
        touch(dialog.getView().findViewById(R.id.btn_rate));
        // After the version name changes, the prompt shows again. "Rate" sets state 2 and starts a
        // market intent for the app's own package.
        assertEquals(2, AppPreferences.getInstance().getAppHasRate());
        Intent market = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.telnodex.buscaptain", market.getDataString());
    }

    /** A message from the sender, shown under its tag: the notification's tap action. */
    private PendingIntent push(String from, Map<String, String> data) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(from, "Service 12", "Diverted", data));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the sender as tag and 3001 as id. Two messages from
        // different senders therefore have distinct tags and both stay shown, instead of the
        // second replacing the first.
        Notification shown = shadowOf(nm).getNotification(from, 3001);
        assertEquals("Service 12", shadowOf(shown).getContentTitle().toString());
        assertEquals("Diverted", shadowOf(shown).getContentText().toString());
        // The content intent is what a tap on the notification would send, so the callers treat it
        // as the tap.
        return shown.contentIntent;
    }

    private Intent pushAndTap(Map<String, String> data) {
        // Messages sent through this helper come from the trainAlert topic. getSavedIntent returns
        // the intent the pending intent wraps, which the caller can start MainActivity with.
        return shadowOf(push("/topics/trainAlert", data)).getSavedIntent();
    }

    @Test
    public void pushMessageWithAStopOpensItsArrivals() {
        Map<String, String> data = new HashMap<>();
        data.put("stopCode", "80341");
        PendingIntent stopMessage = push("123456789", data);
        // A message on a topic stacks beside it; each notification opens its own message.
        pushAndTap(Collections.singletonMap("announcementType", "train"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The stop message and the topic message both remain, because their tags differ.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // Starting from the stop message's intent must open the arrivals for stop 80341. Its name
        // is filled in asynchronously, so the test waits for the text instead of asserting at
        // once.
        MainActivity main = startMain(shadowOf(stopMessage).getSavedIntent());
        idleUntil("the stop's name", () -> main.findViewById(R.id.bus_arrivals_bus_stop_description) != null
                && "Dakota Stn".equals(((TextView) main.findViewById(R.id.bus_arrivals_bus_stop_description)).getText().toString()));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("trainAlert"));

        // A plain message opens the app as a launch does, and back leaves it.
        MainActivity plain = startMain(pushAndTap(Collections.emptyMap()));
        // A message with no data starts the activity on the home tab with nothing stacked above
        // it, so one back press finishes it.
        assertTrue(shownFragment(plain) instanceof BusArrivalsFragment);
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void pushAnnouncementOpensTheAnnouncements() {
        Map<String, String> data = new HashMap<>();
        data.put("announcementType", "train");
        AppPreferences.getInstance().setAppFirstLaunch(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, pushAndTap(data)).setup();
        MainActivity main = controller.get();
        // The announcementType extra sends a cold start straight to the announcement list. Back
        // then lands on Bus Arrivals instead of closing the app.
        assertTrue(shownFragment(main) instanceof AnnouncementsFragment);
        assertEquals("Announcements", title(main));
        main.onBackPressed();
        assertTrue(shownFragment(main) instanceof BusArrivalsFragment);
        assertEquals("Bus Arrivals", title(main));
        // Tapped again while the app is open: the running screen takes it.
        controller.newIntent(pushAndTap(data));
        assertTrue(shownFragment(main) instanceof AnnouncementsFragment);
    }

    @Test
    public void tokenRefreshStoresTheFirstTokenThenSavesLaterOnesThroughTheStore() {
        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        service.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The first refresh only stores the token in preferences.
        assertEquals(token, AppPreferences.getInstance().getFirebaseToken());

        // Later, with a scheduled trip saved under the older token.
        AppPreferences.getInstance().setFirebaseToken("older-token");
        FirebaseAuth.getInstance().signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The alarm is saved while the user is signed in and the older token is stored. The
        // refresh must then replace that token in preferences, in UserInfo and in the job node
        // whose key joins the trip's first two values with the uid.
        NotificationStore.getInstance().saveAlarm(new BusTrip("12", "1", 3, 0, "sd3", "0830", "001"));
        service.onTokenRefresh();
        idle();
        assertEquals(token, AppPreferences.getInstance().getFirebaseToken());
        assertEquals(token, readNode("UserInfo/" + uid + "/token"));
        assertEquals(token, readNode("NotificationJob/sd/wed/0830/12-1-" + uid));
    }

    @Test
    public void unparsableArrivalIsLoggedWhenLoggingIsOn() throws Exception {
        // The arrival API answers with a page that is not JSON.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "<html>Service unavailable</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        // The package metadata URL template is pointed at the local server, and %s takes the stop
        // code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("BusArrivalURL", "http://127.0.0.1:18081/BusArrivalv2?BusStopCode=%s");
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The remote-config values map is reached by reflection so the test can flip
        // enable_logging in place without a fetch.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        try {
            MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", "80341"));
            View error = main.findViewById(R.id.data_feed_error_layout);
            idleUntil("the feed error", () -> error.getVisibility() == View.VISIBLE);
            assertFalse(config.getBoolean("enable_logging"));
            // With logging off, the parse failure shows the feed error but writes nothing under
            // ErrorLog.
            assertNull(readNode("ErrorLog"));

            // Remote config turns logging on; the next refresh is logged.
            ((Map<String, String>) values.get(config)).put("enable_logging", "true");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            main.findViewById(R.id.bus_arrivals_button_refresh).performClick();
            idleUntil("the error log", () -> readNode("ErrorLog") != null);
        } finally {
            // Stopping the server and turning the flag back off in finally keep a failed assertion
            // from leaving a live port or logging enabled for later tests.
            bad.stop(0);
            ((Map<String, String>) values.get(config)).put("enable_logging", "false");
        }
        Map<?, ?> log = (Map<?, ?>) readNode("ErrorLog");
        assertEquals(1, log.size());
        // Exactly one entry is written, and its value is the stop code, a colon and space, then
        // the raw response body.
        assertEquals("80341: <html>Service unavailable</html>", log.values().iterator().next());
    }

    @Test
    public void bannerAdNeverFillsAndStaysHidden() {
        AppPreferences.getInstance().setAppFirstLaunch(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.adView).getVisibility());
        controller.pause().resume();
        idle();
        // The ad view stays hidden both after the first load and after a resume.
        assertEquals(View.GONE, controller.get().findViewById(R.id.adView).getVisibility());
        // The activity is torn down and the looper idled so that work posted during destroy runs
        // inside this test.
        controller.pause().stop().destroy();
        idle();
    }
}
