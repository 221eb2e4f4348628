/*
 * Drives the alight alert end to end under Robolectric. Each test starts Main with location
 * granted at the device point, searches a route and opens a row's alight dialog. It then confirms
 * with Yes and runs the NotificationAlightingService the app asked to start, with
 * runStartedService controlling the order of the service's start. move feeds timed GPS fixes,
 * which the service and the alighting tab react to. Assertions follow the stored alert in
 * AppPreferences, the row icons, the posted notifications and the toast, and the LoadingSoundPool
 * shadow records the tone preview.
 */
package com.telnodex.buscaptain;

import static com.telnodex.buscaptain.RouteJobsTest.arrivalsStop;
import static com.telnodex.buscaptain.RouteJobsTest.markers;
import static com.telnodex.buscaptain.RouteJobsTest.res;
import static com.telnodex.buscaptain.RouteJobsTest.resId;
import static com.telnodex.buscaptain.RouteJobsTest.routeShown;
import static com.telnodex.buscaptain.RouteJobsTest.row;
import static com.telnodex.buscaptain.RouteJobsTest.searchRoute;
import static com.telnodex.buscaptain.RouteJobsTest.tap;
import static com.telnodex.buscaptain.RouteJobsTest.tapRow;
import static com.telnodex.buscaptain.RouteJobsTest.text;
import static com.telnodex.buscaptain.RouteJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.NotificationAlightingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the sound pool shadow to every test in this class.
 */
@Config(shadows = AlightJobsTest.LoadingSoundPool.class)
public class AlightJobsTest extends AppRunner {

    /** A sound pool that, like a device's, reports its sound loaded; the pools made are kept. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        /**
         * Static and never cleared, so it keeps growing across the tests in one run. The tone
         * check reads only its last entry.
         */
        static final List<LoadingSoundPool> made = new ArrayList<>();

        @Implementation
        protected int load(Context context, int resId, int priority) {
            // The shadow's own load keeps its bookkeeping and returns the sound id.
            int id = super.load(context, resId, priority);
            made.add(this);
            // The loaded callback is posted to the main looper rather than called at once. It
            // therefore arrives after load has returned, on the next idle, the way an asynchronous
            // load completes.
            new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
            return id;
        }
    }

    /**
     * Starts at wall-clock time and grows by ten seconds per fix, so every fix is later than the
     * one before.
     */
    private long fixTime = System.currentTimeMillis();
    private ServiceController<NotificationAlightingService> service;

    /** The device reports a fix here, spaced (in elapsed realtime) past the location requests' intervals. */
    private void move(double lat, double lng) {
        fixTime += 10000;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(fixTime);
        // Elapsed realtime is the same millisecond value times 1,000,000, e.g. 10,000 ms later is
        // 10,000,000,000 ns later. The two clocks therefore advance together.
        fix.setElapsedRealtimeNanos(fixTime * 1000000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Running the main looper lets the listeners handle the fix before the test asserts.
        idle();
    }

    /** Main started with location on and the device at Paya Lebar, a fix the app's tracker has. */
    private MainActivity start() {
        // Permission and position are set before launch. The same point is then reported again
        // through move, so a listener registered while Main starts also receives a fix.
        allowLocation(DEVICE_LAT, DEVICE_LNG);
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        move(DEVICE_LAT, DEVICE_LNG);
        return main;
    }

    /** A tap on a stop's alight icon: the dialog's view. */
    private static View alightDialog(MainActivity main, ListView route, int position) {
        tap(row(route, position).findViewById(R.id.btnAlightAlert));
        // The dialog is found by the tag "Test". If no fragment has that tag, findFragmentByTag
        // returns null and getView throws NullPointerException.
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("Test")).getView();
    }

    private static String storedStop() {
        // The stored alert is a map, and its "alight_stop_code" entry holds the chosen stop.
        return AppPreferences.getInstance().getAlightBusStop().get("alight_stop_code");
    }

    /**
     * Runs the service the app last started, as the system does: its start command is queued
     * right behind its creation, ahead of the location client's connection (the controller's
     * create() would run the stand-in's connection first).
     */
    private void runStartedService() {
        // getNextStartedService takes the intent off the recorded list, so each start is checked
        // once. The assertion requires the latest start to be the alighting service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationAlightingService.class.getName(), started.getComponent().getClassName());
        // The controller is kept in the field so tests can later destroy the service or send it
        // further start commands.
        service = Robolectric.buildService(NotificationAlightingService.class, started);
        service.get().onCreate();
        // Flags 0 and start id 1, as for a first start.
        service.get().onStartCommand(started, 0, 1);
        idle();
    }

    private static Notification posted(int id) {
        // getNotification gives null when nothing was posted under that id, which is how "no alert
        // yet" is checked.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void alightDialogSetsReplacesRefusesAndRemovesTheAlertAndPreviewsTheTone() {
        MainActivity main = start();
        ListView route = searchRoute(main, "90");

        // Row 2 of route 90 is Dakota Stn, stored below as stop 80341.
        View dialog = alightDialog(main, route, 2);
        assertEquals("Set Alight Alert", text(dialog, R.id.alight_alert_dialog_title));
        assertEquals("Dakota Stn", text(dialog, R.id.stopDescription));
        tap(dialog.findViewById(R.id.btn_preview_notification_tone));
        // The preview must have loaded a sound pool, and the newest pool must have played
        // tri_tone.
        assertTrue(LoadingSoundPool.made.get(LoadingSoundPool.made.size() - 1).wasResourcePlayed(R.raw.tri_tone));
        touch(dialog.findViewById(R.id.btnYes));
        runStartedService();
        assertEquals("80341", storedStop());
        // Once the alert is stored, the row's icon switches to the selected drawable.
        assertEquals(res("alight_icon_selected"), resId(row(route, 2).findViewById(R.id.btnAlightAlert)));

        // A second stop while an alert is stored gives the Replace title. Confirming moves both
        // the stored stop and the selected icon from row 2 to row 3.
        dialog = alightDialog(main, route, 3);
        assertEquals("Replace Alight Alert", text(dialog, R.id.alight_alert_dialog_title));
        touch(dialog.findViewById(R.id.btnYes));
        assertEquals("81061", storedStop());
        assertEquals(res("alight_icon"), resId(row(route, 2).findViewById(R.id.btnAlightAlert)));
        assertEquals(res("alight_icon_selected"), resId(row(route, 3).findViewById(R.id.btnAlightAlert)));

        // Paya Lebar Stn Exit A is some 60 m from the device.
        touch(alightDialog(main, route, 5).findViewById(R.id.btnYes));
        // An alert at a stop already near the device is refused with a toast, and the stored stop
        // stays 81061.
        assertEquals("You are already near your alighting bus stop", ShadowToast.getTextOfLatestToast());
        assertEquals("81061", storedStop());
        // Drawn again after a stop's arrivals, the route shows the stored alert.
        route = leaveAndComeBack(main, route);
        assertEquals(res("alight_icon_selected"), resId(row(route, 3).findViewById(R.id.btnAlightAlert)));

        dialog = alightDialog(main, route, 3);
        assertEquals("Remove Alight Alert", text(dialog, R.id.alight_alert_dialog_title));
        touch(dialog.findViewById(R.id.btnYes));
        // Removing the alert asks the service to stop. The stop is only recorded, so destroy runs
        // the teardown, and the stored alert is checked after it.
        assertEquals(NotificationAlightingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(AppPreferences.getInstance().getAlightBusStop().isEmpty());
        // The icon resets both on the shown list and after the list is drawn again.
        assertEquals(res("alight_icon"), resId(row(route, 3).findViewById(R.id.btnAlightAlert)));
        route = leaveAndComeBack(main, route);
        assertEquals(res("alight_icon"), resId(row(route, 3).findViewById(R.id.btnAlightAlert)));

        // An alert on 43 at Eunos Int: route 12's Eunos Int offers to replace it, and Yes moves it to 12.
        touch(alightDialog(main, searchRoute(main, "43"), 8).findViewById(R.id.btnYes));
        route = searchRoute(main, "12");
        // routeDirection switches 12 to its other direction, and the wait ends once the origin
        // reads Kallang Stn.
        tap(main.findViewById(R.id.routeDirection));
        idleUntil("other direction", () -> "Kallang Stn".equals(text(main, R.id.busOrigin)));
        // The same stop on another service is not marked, so the selected icon depends on the
        // service as well as the stop code.
        assertEquals(res("alight_icon"), resId(row(route, 4).findViewById(R.id.btnAlightAlert)));
        dialog = alightDialog(main, route, 4);
        assertEquals("Replace Alight Alert", text(dialog, R.id.alight_alert_dialog_title));
        touch(dialog.findViewById(R.id.btnYes));
        assertEquals("83009", storedStop());
        // Replacing moves the service number too, not only the stop code.
        assertEquals("12", AppPreferences.getInstance().getAlightBusStop().get("alight_service_num"));
        assertEquals(res("alight_icon_selected"), resId(row(route, 4).findViewById(R.id.btnAlightAlert)));
    }

    private static ListView leaveAndComeBack(MainActivity main, ListView route) {
        // Opens row 0's arrivals and comes back. routeShown then returns the list actually shown,
        // which later asserts must use instead of the old one.
        tapRow(route, 0);
        main.onBackPressed();
        return routeShown(main);
    }

    @Test
    public void alightingServiceAlertsAfterThePriorStopAndItsCancelActionClearsTheAlert() {
        MainActivity main = start();
        touch(alightDialog(main, searchRoute(main, "90"), 2).findViewById(R.id.btnYes));
        runStartedService();
        // The service runs in the foreground, and its notification text ends with the chosen
        // stop's name.
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Alighting Notification", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Dakota Stn"));

        move(1.30640, 103.88370); // by Mountbatten, the first stop
        move(1.30780, 103.88770); // at Dakota before passing Old Airport Rd Food Ctr: no alert yet
        // Id 1002 is the alert. Being near Dakota before the prior stop has been passed posts
        // nothing.
        assertNull(posted(1002));
        move(1.30835, 103.88555); // Old Airport Rd Food Ctr, the prior stop
        // Passing the prior stop sets a stored trigger, and the next fix near Dakota acts on it.
        assertTrue(AppPreferences.getInstance().isAlightPriorStopTrigger());
        move(1.30800, 103.88700); // some 80 m before Dakota
        assertEquals("You are approaching your bus stop. Please get ready to alight.",
                posted(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After alerting, the service stops itself; destroy then runs its teardown as the system
        // would.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A second alert, on row 4 of the route list still shown.
        touch(alightDialog(main, (ListView) main.findViewById(R.id.busRouteListView), 4).findViewById(R.id.btnYes));
        runStartedService();
        // The first action of the foreground notification holds a PendingIntent. Its saved intent
        // is replayed below as a new start command with start id 2.
        Intent cancel = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        service.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The cancel action both stops the service and clears the stored alert.
        assertTrue(AppPreferences.getInstance().getAlightBusStop().isEmpty());
    }

    @Test
    public void alightingTabShowsTheAlertAndItsMinutesOpensTheStopAndTheMapAndDeletes() {
        MainActivity main = start();
        // Row 7 of route 90 is MacPherson Stn, stop 82069, as the tab shows below.
        touch(alightDialog(main, searchRoute(main, "90"), 7).findViewById(R.id.btnYes));
        runStartedService();
        // Refresh tapped before the route's stops have loaded.
        main.findViewById(R.id.tab_notifications).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Refresh is pressed right after the tab's transaction has run. The estimate must still
        // appear once loading has finished.
        main.findViewById(R.id.refresh).performClick();
        idleUntil("estimate", () -> text(main, R.id.alightingTime).length() > 0);
        assertEquals("90", text(main, R.id.bus_service_num));
        assertEquals("MacPherson Stn", text(main, R.id.bus_stop_description));
        assertEquals("82069  Paya Lebar Rd", text(main, R.id.bus_stop_code_road_name));
        // From Paya Lebar Stn Exit A: 1.2 and 1.3 km at 22.5 km/h.
        assertEquals("8 min", text(main, R.id.alightingTime));
        // A fix well away from the route replaces the estimate with the off-route message.
        move(1.35, 103.95);
        assertEquals("You are not on this bus route.", text(main, R.id.alightingTime));
        move(1.32600, 103.89000); // Paya Lebar Ind Est, the prior stop
        move(1.33195, 103.88893); // 400 m before MacPherson
        // The prior stop followed by a fix 400 m short of MacPherson gives "Arrived." in the tab.
        assertEquals("Arrived.", text(main, R.id.alightingTime));
        move(DEVICE_LAT, DEVICE_LNG);
        tap(main.findViewById(R.id.refresh));
        // Back at the device point, a refresh restores the 8 min estimate.
        assertEquals("8 min", text(main, R.id.alightingTime));

        tap(main.findViewById(R.id.bus_stop_layout));
        // Tapping the stop row opens that stop's arrivals.
        assertEquals("MacPherson Stn", arrivalsStop(main));
        tapTab(main, R.id.tab_notifications);
        idleUntil("estimate", () -> text(main, R.id.alightingTime).length() > 0);
        tap(main.findViewById(R.id.view_map_route_layout));
        idleUntil("route map", () -> shownFragment(main) instanceof RouteMapFragment && markers(main).size() == 8);
        // The route map has 8 stop markers; the first uses the selected stop icon, and the info
        // window shown names MacPherson Stn.
        assertTrue(RouteJobsTest.icon(markers(main).get(0)).endsWith("/bus_stop_icon_selected0"));
        assertEquals("MacPherson Stn", text(main.findViewById(R.id.map), R.id.info_window_title));

        main.onBackPressed();
        idleUntil("alighting tab", () -> main.findViewById(R.id.deleteAlightAlert) != null);
        tap(main.findViewById(R.id.deleteAlightAlert));
        assertEquals(NotificationAlightingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(AppPreferences.getInstance().getAlightBusStop().isEmpty());
        // Deleting from the tab stops the service and clears the alert. The tab then hides its
        // layout and shows the empty-screen tip.
        assertEquals(View.GONE, main.findViewById(R.id.layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_screen_tip).getVisibility());
    }
}
