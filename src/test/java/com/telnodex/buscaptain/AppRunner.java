/*
 * Base class for the app's Robolectric tests. Before each test it resets the Firebase database,
 * auth and messaging, and clears the static instance field of four singletons by reflection. It
 * then starts the arrival server, pins its timetable to Wednesday 10:00 and initialises
 * preferences on a fresh instance. Subclasses use the static helpers to set the device location,
 * launch activities, run the main looper until a condition holds and read database nodes. All
 * waiting runs through the main looper, so callbacks execute on the test thread.
 */
package com.telnodex.buscaptain;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NotificationStore;
import com.telnodex.buscaptain.shared.RequestManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BusArrivalServer;

/** Shared set-up for the app's tests: a fresh database, user, preferences and singletons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRunner.RealTabHost.class, AppRunner.RealTabSpec.class})
public abstract class AppRunner {

    /** Robolectric's TabHost shadow can't build the favourites and notifications tabs: use the real one. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Shadows with no @Implementation methods leave every call to the framework's own code.
    // TabSpec is shadowed the same way as its host.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Near Paya Lebar station in the seed network: three stops within 300 m. */
    public static final double DEVICE_LAT = 1.31820, DEVICE_LNG = 103.89300;

    // Set afresh before every test from Robolectric's application.
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        FirebaseMessaging.resetForTests();
        for (Class<?> c : new Class<?>[] {AppPreferences.class, NotificationStore.class,
                LocationTracker.class, RequestManager.class}) {
            // Each listed class must declare a static field named exactly "instance". Otherwise
            // getDeclaredField throws NoSuchFieldException and set-up fails. Setting it to null
            // makes the next getInstance build a new object.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BusArrivalServer.start(18080);
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 0);
        // Preferences are initialised only after their singleton has been cleared, so init runs on
        // a fresh instance.
        AppPreferences.getInstance().init(app);
    }

    /**
     * Moves the arrival server's timetable to this local (+08:00) day and time, so that arrivals
     * don't depend on when the tests run. The app's own clock is not moved.
     */
    public static void setNetworkTime(DayOfWeek day, int hour, int minute) {
        // nextOrSame keeps today if it is already that day, and otherwise moves forward, e.g. on a
        // Thursday it picks the following Wednesday.
        ZonedDateTime at = ZonedDateTime.now(ZoneOffset.ofHours(8))
                .with(TemporalAdjusters.nextOrSame(day)).withHour(hour).withMinute(minute)
                .withSecond(0).withNano(0);
        // The offset can be negative, e.g. on a Wednesday at 15:00 the target is 10:00 the same
        // day, five hours earlier.
        BusArrivalServer.clockOffsetMs = at.toInstant().toEpochMilli() - System.currentTimeMillis();
    }

    /** Location on, permission granted and the device at (lat, lng). */
    public void allowLocation(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setDeviceLocation(app, lat, lng);
    }

    /** Opens MainActivity as a later launch does (tutorial already seen), with the extras given. */
    public MainActivity startMain(Intent intent) {
        // Turning the first-launch flag off before the launch is what makes Main skip the
        // tutorial.
        AppPreferences.getInstance().setAppFirstLaunch(false);
        return launch(MainActivity.class, intent);
    }

    /** The fragment shown in MainActivity's container, once pending transactions have run. */
    public static Fragment shownFragment(MainActivity main) {
        // Idling first lets pending fragment transactions and posted work run before the container
        // is read.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** A tap on a bottom navigation tab. */
    public static void tapTab(MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds; fails after the time-out. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // A 15-second wall-clock limit. The condition is tested before each idle, so one that
        // already holds returns without running the looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives work off the main thread, such as the arrival server and network
                // replies, time to post its results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapping the interrupt as an AssertionError spares callers from declaring
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setDeviceLocation(Context context, double lat, double lng) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated, so the fix comes from an
        // enabled provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Only wall-clock time is set here; AlightJobsTest.move also sets elapsed realtime.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Every shown text below the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree, so texts inside invisible or gone
        // groups are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Starts the activity the way Android does: created, started, resumed and shown. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, resume and visible in order; the idle afterwards runs anything
        // those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Reads one database node at once, through the database's own listener. */
    public static Object readNode(String path) {
        // One-element arrays let the anonymous listener hand its result and completion back to
        // this method.
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        value[0] = dataSnapshot.getValue();
                        done[0] = true;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read also ends the wait, and null is returned.
                        done[0] = true;
                    }
                });
        // Fails with a time-out after 15 seconds if the listener is never called.
        idleUntil("database read of " + path, () -> done[0]);
        return value[0];
    }
}
