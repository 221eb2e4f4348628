/*
 * Robolectric jobs for the bus arrivals tab. The app is started either on the device's location or
 * on a stop code passed in the launch intent. What it shows is then checked against arrivals
 * computed here from the same route records and timetable rules that BusArrivalServer answers
 * with, so tests can predict every time, bus type, load colour and wheelchair icon. Static helpers
 * such as cell, times, expectedTimes, openNearby and later are shared with other test classes.
 * They expect the arrival clock to be set with setNetworkTime or pinWednesday before the times
 * they predict are read.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;
import com.telnodex.buscaptain.dialog.BusArrivalDialog;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import standin.BusArrivalServer;

/**
 * Each test starts from the AppRunner fixture: seeded database, arrival server and clock. The tap
 * guards count from boot, so a later(n) call sits before every second tap.
 */
public class ArrivalsJobsTest extends AppRunner {

    // The arrival stand-in's per-trip feed values (trip = the bus's number of the day on its route).
    private static final String[] TYPE_NAMES = {"Single", "Double", "Single", "Bendy"};
    /**
     * The feed repeats per trip. The bus type cycles every 4 trips (TYPE_NAMES[trip % 4]), the
     * load colour every 5 (LOAD_COLOURS[trip % 5]), and every third trip (trip % 3 == 2) has no
     * wheelchair icon. For example, trips 3, 4 and 5 show Bendy, Single and Double.
     */
    private static final int[] LOAD_COLOURS = {R.color.capacity_green, R.color.capacity_green,
            R.color.capacity_orange, R.color.capacity_green, R.color.capacity_red};

    /**
     * The next three buses of a stop's route on a weekday at hour:minute, by the arrival stand-in's
     * rules: from the origin's first bus one every 10 min, 3 min per km to the stop. Each is
     * {shown text, trip}; under a minute shows "Arr".
     */
    static List<Object[]> weekdayBuses(String routeKey, int hour, int minute, int second) {
        // The stop's own route record gives its distance in km. The origin record gives the first
        // departure. For "12-2-3" the text before the last '-' is "12-2", so the origin key is
        // "12-2-1".
        Map<?, ?> here = (Map<?, ?>) readNode("BusRoute/" + routeKey);
        Map<?, ?> origin = (Map<?, ?>) readNode("BusRoute/" + routeKey.substring(0, routeKey.lastIndexOf('-')) + "-1");
        // wdTime is a comma list of HHmm times, and only the first is used. It is read as hours
        // times 60 plus minutes.
        String first = ((String) origin.get("wdTime")).split(",")[0];
        // Example: first "0600" is 360 min, and a distance of 2.5 km adds 7.5 min, so the first
        // bus reaches the stop at minute 367.5.
        double atStop = Integer.parseInt(first.substring(0, 2)) * 60 + Integer.parseInt(first.substring(2))
                + ((Number) here.get("distance")).doubleValue() * 3;
        List<Object[]> buses = new ArrayList<>();
        // The loop ends once three future buses are found. Each trip is 10 min later than the one
        // before, so it always ends. With atStop 367.5 at 10:04:00 (604 min), trips 0–23 are past.
        // Trip 24 is 3.5 min away and shows "3", trip 25 shows "13" and trip 26 shows "23".
        for (int trip = 0; buses.size() < 3; trip++) {
            // The seconds count as a fraction of a minute, so a pin at 9:59:30 moves every wait
            // half a minute.
            double inMinutes = atStop + trip * 10 - (hour * 60 + minute + second / 60.0);
            if (inMinutes >= 0) {
                // The minutes are truncated, not rounded: 0.9 min shows "Arr" and 1.9 min shows
                // "1". The trip is kept with the text so callers can look up the type, load and
                // icon of that bus.
                buses.add(new Object[] {inMinutes < 1 ? "Arr" : String.valueOf((int) inMinutes), trip});
            }
        }
        return buses;
    }

    /**
     * Pins the arrival server's clock to a Wednesday time, second included: shown minutes are
     * whole minutes to a bus, so pins keep each awaited bus well inside its minute.
     */
    static void pinWednesday(int hour, int minute, int second) {
        // The seconds are added to the server's clock offset after setNetworkTime has set the day,
        // hour and minute. A later setNetworkTime call therefore sets a new time without the
        // seconds pinned here.
        setNetworkTime(DayOfWeek.WEDNESDAY, hour, minute);
        BusArrivalServer.clockOffsetMs += second * 1000L;
    }

    static GridView grid(MainActivity main) {
        // Returns the grid of service cells that holds the arrivals.
        return main.findViewById(R.id.bus_arrivals_gridview);
    }

    static String text(View root, int id) {
        // Reads the text of a TextView under root; it fails with a ClassCastException if the id is
        // not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        // The search starts from the activity's content view, so any view on the shown screen can
        // be read by id.
        return text(main.findViewById(android.R.id.content), id);
    }

    /** The grid cell of a service, once the arrivals are shown. */
    static View cell(MainActivity main, String service) {
        // Waits until the cell is laid out, then looks it up again, because the lambda's result is
        // not kept.
        idleUntil("arrivals of " + service, () -> findCell(main, service) != null);
        return findCell(main, service);
    }

    private static View findCell(MainActivity main, String service) {
        // Only the grid's attached children are searched, so a service whose cell is not laid out
        // yields null. A service label that appears twice returns the first match.
        GridView grid = grid(main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (service.equals(text(grid.getChildAt(i), R.id.item_bus_arrivals_service))) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    static List<String> times(View cell) {
        // Gives the three status texts of a cell in the order first, second, third, to compare
        // with expectedTimes.
        return List.of(text(cell, R.id.item_bus_arrivals_first_status),
                text(cell, R.id.item_bus_arrivals_second_status),
                text(cell, R.id.item_bus_arrivals_third_status));
    }

    static List<String> expectedTimes(String routeKey, int hour, int minute) {
        // Defaults to second 0 for tests that set the clock only to the minute.
        return expectedTimes(routeKey, hour, minute, 0);
    }

    static List<String> expectedTimes(String routeKey, int hour, int minute, int second) {
        // Drops the trip numbers from weekdayBuses and keeps only the shown texts. It only holds
        // for weekdays, so callers set a Wednesday clock.
        List<String> texts = new ArrayList<>();
        for (Object[] bus : weekdayBuses(routeKey, hour, minute, second)) {
            texts.add((String) bus[0]);
        }
        return texts;
    }

    /** The app as it starts on the arrivals tab, with the device's first fix coming in. */
    static MainActivity openNearby(AppRunner test) {
        // Location permission and a fix must be in place before the screen can pick the nearest
        // stop. Permission is granted before startMain and the fix is sent after it.
        test.allowLocation(DEVICE_LAT, DEVICE_LNG);
        MainActivity main = test.startMain(null);
        setDeviceLocation(test.app, DEVICE_LAT, DEVICE_LNG);
        // Waiting for service 12's cell means the nearest stop was chosen and its arrivals were
        // drawn before the caller looks at them.
        cell(main, "12");
        return main;
    }

    static int metresFromDevice(String stopCode) {
        // Uses the same Location.distanceBetween that a device uses, on the stop's seeded latitude
        // and longitude. The float metres are truncated to int to match the "m from your location"
        // text.
        Map<?, ?> stop = (Map<?, ?>) readNode("BusStop/" + stopCode);
        float[] metres = new float[1];
        Location.distanceBetween(DEVICE_LAT, DEVICE_LNG, (Double) stop.get("latitude"), (Double) stop.get("longitude"), metres);
        return (int) metres[0];
    }

    /** Lets the tap guards (1 s since the last tap, counted from boot) pass. */
    static void later(int seconds) {
        // Advances the main looper's clock, which runs any delayed posts that fall due, such as
        // the 20 s auto refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Wheelchair icons are turned on, and the clock is set to Wednesday 10:04 before start, so the
     * first load already uses that time.
     */
    @Test
    public void nearbyArrivalsShowTheNearestStopWithItsServicesAndBuses() {
        AppPreferences.getInstance().setDisplayWab(true);
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 4);
        MainActivity main = openNearby(this);

        // 81011 is the nearest of the seed stops to the device.
        assertEquals("Opp Paya Lebar Stn", text(main, R.id.bus_arrivals_bus_stop_description));
        // The stop code and road name come from the stop record of 81011, and the distance from
        // metresFromDevice.
        assertEquals("81011", text(main, R.id.bus_arrivals_bus_stop_code));
        assertEquals("Sims Ave", text(main, R.id.bus_arrivals_bus_stop_roadname));
        assertEquals(metresFromDevice("81011") + " m from your location", text(main, R.id.bus_arrivals_bus_stop_distance_from_location));
        // Paya Lebar station: East-West and Circle lines.
        LinearLayout lines = main.findViewById(R.id.train_station_layout);
        assertEquals(View.VISIBLE, lines.getVisibility());
        // Each line icon is named by the resource its drawable was made from. A TreeSet makes the
        // check independent of the order in which the icons were added.
        Set<String> icons = new TreeSet<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            icons.add(app.getResources().getResourceEntryName(
                    shadowOf(((ImageView) lines.getChildAt(i)).getDrawable()).getCreatedFromResId()));
        }
        assertEquals(Set.of("label_ccl", "label_ewl"), icons);
        assertEquals(View.GONE, main.findViewById(R.id.progressBarLayout).getVisibility());

        // Services in number order, three buses each with load, wheelchair and bus type.
        assertEquals(2, grid(main).getAdapter().getCount());
        // The service number is the first two characters of each route key. This works because
        // both services, 12 and 43, have two digits.
        for (String route : new String[] {"12-2-3", "43-1-7"}) {
            View cell = cell(main, route.substring(0, 2));
            List<Object[]> buses = weekdayBuses(route, 10, 4, 0);
            int[] slots = {R.id.item_bus_arrivals_first_status, R.id.item_bus_arrivals_second_status, R.id.item_bus_arrivals_third_status};
            int[] wab = {R.id.item_bus_arrivals_first_status_wab, R.id.item_bus_arrivals_second_status_wab, R.id.item_bus_arrivals_third_status_wab};
            int[] type = {R.id.item_bus_arrivals_first_status_bus_type, R.id.item_bus_arrivals_second_status_bus_type, R.id.item_bus_arrivals_third_status_bus_type};
            int[] load = {R.id.item_bus_arrivals_first_status_capacity, R.id.item_bus_arrivals_second_status_capacity, R.id.item_bus_arrivals_third_status_capacity};
            for (int i = 0; i < 3; i++) {
                // The trip number picks the expected type, icon and load colour, through the same
                // modulo rules as the two arrays above.
                int trip = (Integer) buses.get(i)[1];
                assertEquals(route + " bus " + i, buses.get(i)[0], text(cell, slots[i]));
                assertEquals(TYPE_NAMES[trip % 4], text(cell, type[i]));
                // A bus without a wheelchair icon gets a transparent colour resource rather than
                // no drawable, so both cases are checked through getCreatedFromResId.
                assertEquals(trip % 3 == 2 ? android.R.color.transparent : R.drawable.wab_icon,
                        shadowOf(((ImageView) cell.findViewById(wab[i])).getDrawable()).getCreatedFromResId());
                assertEquals(ContextCompat.getColor(app, LOAD_COLOURS[trip % 5]),
                        ((ColorDrawable) cell.findViewById(load[i]).getBackground()).getColor());
            }
        }
        // At 10:04 the first bus of 43 at this stop is under a minute away, which exercises the
        // "Arr" text.
        assertEquals("Arr", times(cell(main, "43")).get(0));

        // The nearby list: the five nearest stops (the radius widened once to find five).
        ListView nearby = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_listview);
        // The nearby list's items are the StopInfo objects themselves, so codes are read from the
        // adapter rather than from views. This also covers rows that are not laid out.
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < nearby.getAdapter().getCount(); i++) {
            codes.add(((StopInfo) nearby.getAdapter().getItem(i)).stopCode);
        }
        assertEquals(List.of("81011", "81019", "81071", "81029", "81021"), codes);
        assertEquals("Bus Stops near Opp Paya Lebar Stn", text(main, R.id.bus_arrivals_nearby_bus_stops_header));
    }

    /**
     * The device is out of range of every stop. The stop spinner and the list spinner must both
     * end rather than keep turning.
     */
    @Test
    public void farFromEveryStopTheSpinnersStopAndAKeyWithoutItsStopBreaksNothing() {
        // Tanjong Pagar: over 1.2 km from every seed stop, so the widest pass finds none.
        allowLocation(1.2764, 103.8458);
        MainActivity main = startMain(null);
        setDeviceLocation(app, 1.2764, 103.8458);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.progressBarLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_view_progress_bar_layout).getVisibility());

        // The only key near the next fix has no stop record.
        StopMapJobsTest.keyWithoutStop("99991", 1.2770, 103.8460);
        StopMapJobsTest.moveDevice(app, 1.2770, 103.8460);
        idle();
        // Only the list spinner is checked again, since the stop header's spinner already ended on
        // the first fix.
        assertEquals(View.GONE, main.findViewById(R.id.list_view_progress_bar_layout).getVisibility());
    }

    /**
     * Started with a stopCode extra, the screen shows that stop instead of the nearest one, at
     * 9:59:30 on a Wednesday.
     */
    @Test
    public void aNotificationsStopCodeShowsThatStopFixedWhateverTheDeviceDoes() {
        pinWednesday(9, 59, 30);
        allowLocation(DEVICE_LAT, DEVICE_LNG);
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", "80341"));
        // The third service is read from the grid's third child directly. Its label is NR1, which
        // cell() then finds among the laid-out children.
        assertEquals(List.of("43", "90", "NR1"), List.of(
                text(cell(main, "43"), R.id.item_bus_arrivals_service),
                text(cell(main, "90"), R.id.item_bus_arrivals_service),
                text(grid(main).getChildAt(2), R.id.item_bus_arrivals_service)));
        assertEquals("Dakota Stn", text(main, R.id.bus_arrivals_bus_stop_description));
        assertEquals(expectedTimes("43-1-4", 9, 59, 30), times(cell(main, "43")));
        assertEquals(expectedTimes("90-1-3", 9, 59, 30), times(cell(main, "90")));
        // The night bus is not in the feed by day.
        assertEquals(List.of("-", "-", "-"), times(cell(main, "NR1")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.topbar_map).getVisibility());

        // A fix near Paya Lebar only updates the distance; the stop stays.
        setDeviceLocation(app, DEVICE_LAT, DEVICE_LNG);
        // The distance line switches to km because Paya Lebar is far from Dakota. Waiting for that
        // text proves the fix was handled.
        idleUntil("distance", () -> text(main, R.id.bus_arrivals_bus_stop_distance_from_location).endsWith("km from your location"));
        assertEquals("Dakota Stn", text(main, R.id.bus_arrivals_bus_stop_description));
        ListView nearby = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_listview);
        // The nearby list's first item stays the fixed stop rather than the stop nearest the new
        // fix.
        assertEquals("80341", ((StopInfo) nearby.getAdapter().getItem(0)).stopCode);
    }

    /**
     * The zh-rCN resource qualifier runs the app under a Chinese locale. The arrival times must
     * still parse and show as the same digits.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void onAChineseLanguageDeviceTheArrivalsShowToo() {
        pinWednesday(9, 59, 30);
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", "80341"));
        assertEquals(expectedTimes("90-1-3", 9, 59, 30), times(cell(main, "90")));
    }

    @Test
    public void refreshReloadsTheArrivalsByHandAndEveryTwentySecondsAndOfflineClearsThem() {
        MainActivity main = openNearby(this);
        assertEquals(expectedTimes("12-2-3", 10, 0), times(cell(main, "12")));

        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 5);
        // Two seconds pass before the tap so the refresh button's 1 s tap guard lets it through.
        later(2);
        main.findViewById(R.id.bus_arrivals_button_refresh).performClick();
        idleUntil("refreshed times", () -> expectedTimes("12-2-3", 10, 5).equals(times(cell(main, "12"))));

        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 8);
        // No tap this time: 20 s of looper time must be enough for the timed refresh to ask the
        // feed again at 10:08.
        later(20);
        idleUntil("times of the auto refresh", () -> expectedTimes("12-2-3", 10, 8).equals(times(cell(main, "12"))));

        // Wi-Fi drops: the active network is there but not connected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info reports Wi-Fi in the DISCONNECTED state and not connected. The
        // app should treat it as offline even though a network object exists.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        later(2);
        main.findViewById(R.id.bus_arrivals_button_refresh).performClick();
        idle();
        // An offline refresh empties the grid rather than leaving the old times shown, and it
        // reports this with the connection error toast.
        assertEquals(0, grid(main).getAdapter().getCount());
        assertEquals(app.getString(R.string.error_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefreshThatBringsNoArrivalsClearsTheShownOnes() throws Exception {
        // The feed, through a relay that can answer with a server error or with no services.
        int[] mode = {0};
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 18081), 0);
        relay.createContext("/", exchange -> {
            byte[] body = mode[0] == 2 ? "{}".getBytes()
                    : new URL("http://127.0.0.1:18080" + exchange.getRequestURI()).openStream().readAllBytes();
            exchange.sendResponseHeaders(mode[0] == 1 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        // The app reads its feed URL from the BusArrivalURL meta-data, with %s for the stop code.
        // Changing the package info before startMain sends every request through the relay.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("BusArrivalURL", "http://127.0.0.1:18081/BusArrivalv2?BusStopCode=%s");
        try {
            MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", "80341"));
            // The first load in mode 0 gives real cells for service 43, so the later checks prove
            // that they were cleared.
            cell(main, "43");
            mode[0] = 1;
            later(2);
            main.findViewById(R.id.bus_arrivals_button_refresh).performClick();
            idleUntil("the feed error", () -> main.findViewById(R.id.data_feed_error_layout).getVisibility() == View.VISIBLE);
            mode[0] = 2;
            later(2);
            main.findViewById(R.id.bus_arrivals_button_refresh).performClick();
            // The empty answer clears the adapter. The extra second then lets the grid lay out
            // again, so no stale child views remain either.
            idleUntil("no arrivals", () -> grid(main).getAdapter().getCount() == 0);
            later(1);
            assertEquals(0, grid(main).getChildCount());
        } finally {
            // The relay is stopped even if an assertion fails, so port 18081 is free for other
            // tests.
            relay.stop(0);
        }
    }

    @Test
    public void aStopThatCannotBeFoundEndsTheSpinnerWithTheFeedError() {
        // The first pass uses a stop code the database does not know. The deny at the end of that
        // pass makes the second pass, on a real code, meet a refused read.
        for (String stopCode : new String[] {"99999", "81019"}) {
            // First a code the database doesn't know, then a read the database refuses.
            MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", stopCode));
            idle();
            assertEquals(View.GONE, main.findViewById(R.id.progressBarLayout).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.data_feed_error_layout).getVisibility());
            // Reads under BusStop are refused from here on, which only the next pass in the loop
            // sees.
            FirebaseDatabase.denyReadsForTests("BusStop");
        }
    }

    @Test
    public void theAutoRefreshAlsoRunsWhenTheFirstFixCameLate() {
        // The activity runs for 25 s with no fix before the first location arrives. This checks
        // that the 20 s timer still starts from the first load and is not tied to the start of the
        // activity.
        allowLocation(DEVICE_LAT, DEVICE_LNG);
        MainActivity main = startMain(null);
        later(25);
        setDeviceLocation(app, DEVICE_LAT, DEVICE_LNG);
        // cell() waits for the first load, so the 10:00 times hold right after the fix.
        assertEquals(expectedTimes("12-2-3", 10, 0), times(cell(main, "12")));
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 5);
        later(20);
        idleUntil("times of the auto refresh", () -> expectedTimes("12-2-3", 10, 5).equals(times(cell(main, "12"))));
    }

    @Test
    public void theStarAddsTheStopToTheFavouritesUpToTheLimitAndRemovesIt() {
        // A tap on the star stores the shown stop (81011) at the head of the favourite stops, and
        // a second tap removes it.
        MainActivity main = openNearby(this);
        ToggleButton star = main.findViewById(R.id.bus_arrivals_toggle_favourite_bus_stop);
        star.performClick();
        assertEquals("81011", AppPreferences.getInstance().getFavouriteBusStops().get(0).stop.stopCode);
        star.performClick();
        assertTrue(AppPreferences.getInstance().getFavouriteBusStops().isEmpty());

        // At the limit the star is refused with a message.
        ListView nearby = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_listview);
        StopInfo other = (StopInfo) nearby.getAdapter().getItem(1);
        // The favourites are filled up to the favourite_bus_stop_limit resource with the second
        // nearby stop. Only the count matters to the limit check.
        for (int i = 0; i < app.getResources().getInteger(R.integer.favourite_bus_stop_limit); i++) {
            AppPreferences.getInstance().addFavouriteStop(other, i);
        }
        star.performClick();
        // At the limit, the star springs back to unchecked, the limit message is shown, and 81011
        // is not added.
        assertFalse(star.isChecked());
        assertEquals(app.getString(R.string.limit_reached_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AppPreferences.getInstance().getFavouriteBusStop("81011"));
    }

    @Test
    public void theNearbyPanelOpensAndClosesByItsHandleAndATapShowsThatStop() {
        MainActivity main = openNearby(this);
        View panel = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_layout);
        View handle = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_header);
        // The panel starts pushed down by a positive translationY, which is kept to compare after
        // closing.
        float collapsed = panel.getTranslationY();
        assertTrue(collapsed > 0);
        // Dragging the handle up by 200 px opens the panel fully. The 0.5 px delta allows for
        // float rounding of the animation end.
        drag(handle, 1000, 800);
        assertEquals(0f, panel.getTranslationY(), 0.5f);
        // A down and up with no movement between them closes the panel back to where it started.
        drag(handle, 800, 800);
        assertEquals(collapsed, panel.getTranslationY(), 0.5f);

        ListView nearby = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_listview);
        // The second nearby row shows the description, code, road name and a distance in metres.
        assertEquals(List.of("Paya Lebar Stn Exit A", "81019", "Sims Ave", metresFromDevice("81019") + " m"), visibleTexts(nearby.getChildAt(1)));
        // A tap on the third nearby row makes that stop (81071) the shown stop and loads its
        // arrivals.
        nearby.performItemClick(nearby.getChildAt(2), 2, 2);
        idleUntil("the tapped stop", () -> "Paya Lebar Sq".equals(text(main, R.id.bus_arrivals_bus_stop_description)));
        assertEquals("81071", text(main, R.id.bus_arrivals_bus_stop_code));
        assertEquals(expectedTimes("90-1-5", 10, 0), times(cell(main, "90")));
    }

    private static void drag(View handle, float fromY, float toY) {
        // All three events share the same down time. MOVE and UP follow 50 ms apart, so the handle
        // sees one short gesture.
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, toY, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
        // Half a second of looper time lets the panel's animation settle before the translation is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void withoutLocationThePanelExplainsAndItsButtonAndLinksLeadOn() {
        // Location turned off.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off but permission is granted, so the panel shows the location-off text and its
        // button leads to the location source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_location_view).getVisibility());
        assertTrue(text(main, R.id.text_display).startsWith("You have turned off Location services."));
        main.findViewById(R.id.enable_location_service).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The favourites link switches both the shown fragment and the bottom bar's selected tab.
        main.findViewById(R.id.favourite_text).performClick();
        assertTrue(shownFragment(main) instanceof FavouritesFragment);
        assertEquals(R.id.tab_favourites, ((BottomNavigationView) main.findViewById(R.id.btm_nav_bar)).getSelectedItemId());
        // Switching back to the arrivals tab shows the panel again, so the search link can be
        // tapped.
        tapTab(main, R.id.tab_bus_arrivals);
        main.findViewById(R.id.search_text).performClick();
        assertTrue(shownFragment(main) instanceof SearchFragment);

        // Location on, but not allowed for the app.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        tapTab(main, R.id.tab_bus_arrivals);
        assertTrue(text(main, R.id.text_display).startsWith("You have disallowed Location access"));
        main.findViewById(R.id.enable_location_service).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The button opens this app's details settings, addressed by a package: URI.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void aTapOnAServiceOpensItsDialogAndOneWithoutRouteDataSaysSo() {
        // The database no longer knows service 43 at this stop; the feed still has it.
        FirebaseDatabase.getInstance().getReference().child("BusStop/81011/routes/43-1-7").removeValue();
        MainActivity main = openNearby(this);
        later(2);
        GridView grid = grid(main);
        grid.performItemClick(cell(main, "12"), 0, 0);
        idle();
        // The service dialog is shown under the fragment tag "Test", which is how it is found
        // here.
        BusArrivalDialog dialog = (BusArrivalDialog) main.getFragmentManager().findFragmentByTag("Test");
        assertNotNull(dialog);
        assertEquals("12", text(dialog.getView(), R.id.dialog_item_bus_arrivals_service));
        assertEquals("Opp Paya Lebar Stn", text(dialog.getView(), R.id.dialog_item_bus_arrivals_bus_stop_description));
        dialog.dismiss();
        idle();

        // Two more seconds pass after the dialog closes so the grid's tap guard accepts the second
        // tap.
        later(2);
        grid.performItemClick(cell(main, "43"), 1, 1);
        idle();
        assertEquals("Information for bus service currently not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServiceDialogStillAnswersAfterAFailedReadOrAnEarlyClose() {
        // Service dialogs are opened and closed under refused reads. Each button must still work
        // when its database read fails.
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", "81019"));
        DialogFragment dialog = FavouritesJobsTest.serviceDialog(main, "12");
        // The scheduled notifications' read, then the route's read, refused: the dialog still closes.
        FirebaseDatabase.denyReadsForTests("UserInfo");
        FavouritesJobsTest.touch(dialog, R.id.dialog_item_bus_arrivals_schedule_notification);
        FavouritesJobsTest.touch(dialog, R.id.dialog_item_bus_arrivals_close);
        assertFalse(dialog.isAdded());
        // With BusRoute reads refused as well, the schedule button reports that the service
        // information is unavailable.
        FirebaseDatabase.denyReadsForTests("BusRoute");
        dialog = FavouritesJobsTest.serviceDialog(main, "12");
        FavouritesJobsTest.touch(dialog, R.id.dialog_item_bus_arrivals_schedule_notification);
        assertEquals("Unable to get bus service information", ShadowToast.getTextOfLatestToast());
        FavouritesJobsTest.touch(dialog, R.id.dialog_item_bus_arrivals_close);
        assertFalse(dialog.isAdded());

        // Closed before the boarding request answers: the alert asked for is still set.
        dialog = FavouritesJobsTest.serviceDialog(main, "12");
        FavouritesJobsTest.touch(dialog, R.id.dialog_item_bus_arrivals_toggle_notify_arriving);
        dialog.dismiss();
        idleUntil("boarding alert", () -> !AppPreferences.getInstance().getBoardingNotifications().isEmpty());
    }
}
