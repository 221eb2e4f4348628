/*
 * Walks through the route screen, the route and next-bus maps and the arrivals service dialog with
 * the taps a user would make. It then checks texts, drawable resources, marker icons and stored
 * favourites and alerts. The helpers at the top move the main looper clock 1100 ms ahead before
 * each click or touch, then idle so posted work runs; tests go through them so no tap falls within
 * the app's one-second guard. Screens count as ready by waiting on shownFragment and progress
 * overlays with idleUntil. Maps are read by collecting the ImageView markers that the MapView
 * holds as children.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.firebase.database.FirebaseDatabase;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.prefs.model.FavouriteBus;
import com.telnodex.buscaptain.shared.NotificationStore;
import com.telnodex.buscaptain.shared.NotificationBoardingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteJobsTest extends AppRunner {

    // ---- helpers: the user's taps ----

    static void later(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks that fall due, so
        // delays such as the search wait and the double-tap guards pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v) {
        press(v);
        // Idling after the press lets the click's handling finish before the caller asserts.
        idle();
    }

    /** A finger down and up on the view, past the app's one-second double-tap guards. */
    static void press(View v) {
        // 1100 ms is more than the one-second guard, so back-to-back presses are never read as a
        // double tap.
        later(1100);
        long t = SystemClock.uptimeMillis();
        // Down and up share one time and the point (1, 1) inside the view, so they form a single
        // click rather than a long press or a move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** A touch on the view that opens a map, and a tap on the numbers toggle before the map is ready: the map. */
    static MapView openMapAndTapToggleEarly(MainActivity main, View opener) {
        press(opener);
        // The transaction is run now but the looper is not idled, so the toggle is clicked before
        // the map's asynchronous setup has run.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.toggleRouteDisplay).performClick();
        return main.findViewById(R.id.map);
    }

    static void tap(View v) {
        later(1100);
        v.performClick();
        idle();
    }

    static void tapRow(AdapterView<?> list, int position) {
        later(1100);
        // getChildAt counts only visible children, so the first visible position is subtracted
        // from the adapter position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return text(main.findViewById(R.id.main_container), id);
    }

    static int resId(View v) {
        // Gives the resource id the background was created from, to be compared with res() for a
        // drawable name.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static int res(String drawable) {
        // Looks a drawable id up by name in the app's package; the result is 0 when no such
        // drawable exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(drawable, "drawable",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The arrivals of a stop, as the app opens them for a stop code. */
    MainActivity openStop(String stopCode) {
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", stopCode));
        GridView grid = main.findViewById(R.id.bus_arrivals_gridview);
        // Arrivals load asynchronously, so this waits until the grid has an adapter with at least
        // one service.
        idleUntil("arrivals", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return main;
    }

    /** A tap on a service in the arrivals grid: its dialog's view. */
    static View serviceDialog(MainActivity main, String service) {
        GridView grid = main.findViewById(R.id.bus_arrivals_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Taps every grid item whose label equals service, then takes the dialog added with
            // the tag "Test".
            if (((BusArrivals) grid.getAdapter().getItem(i)).label.equals(service)) {
                tapRow(grid, i);
            }
        }
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("Test")).getView();
    }

    /** The route screen of a service found in the Search tab. */
    static ListView searchRoute(MainActivity main, String service) {
        tapTab(main, R.id.tab_search);
        ((SearchView) main.findViewById(R.id.searchView)).setQuery(service, false);
        // 600 ms lets the query's delayed search run before the results are awaited.
        later(600);
        ListView results = main.findViewById(R.id.searchResultsView);
        idleUntil("search results", () -> results.getChildCount() > 0);
        tapRow(results, 0);
        return routeShown(main);
    }

    static ListView routeShown(MainActivity main) {
        idleUntil("route", () -> shownFragment(main) instanceof BusDetailsFragment
                && main.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
        return main.findViewById(R.id.busRouteListView);
    }

    static View row(ListView route, int position) {
        idle();
        // Binds a fresh row for position without a recycled view, so rows outside the visible
        // range can be read as well.
        return route.getAdapter().getView(position, null, route);
    }

    static String arrivalsStop(MainActivity main) {
        idleUntil("arrivals screen", () -> shownFragment(main) instanceof BusArrivalsFragment
                && text(main, R.id.bus_arrivals_bus_stop_description).length() > 0);
        return text(main, R.id.bus_arrivals_bus_stop_description);
    }

    static String icon(ImageView marker) {
        // The shadow bitmap's description names the resource it was decoded from, which the tests
        // match by its ending.
        return shadowOf(((BitmapDrawable) marker.getDrawable()).getBitmap()).getDescription();
    }

    static List<ImageView> markers(MainActivity main) {
        return markers((MapView) main.findViewById(R.id.map));
    }

    static List<ImageView> markers(MapView map) {
        List<ImageView> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            View v = map.getChildAt(i);
            // Skips the My Location marker and children without a description, so indexes count
            // only route stops and the bus.
            if (v instanceof ImageView && v.getContentDescription() != null
                    && !"My Location".equals(v.getContentDescription())) {
                markers.add((ImageView) v);
            }
        }
        return markers;
    }

    // ---- jobs ----

    @Test
    public void routeScreenFromTheServiceDialogOrAFavouriteShowsTheStopsTagsTheStopAndOpensAnother() {
        MainActivity main = openStop("81071");
        View dialog = serviceDialog(main, "43");
        // Making 43 a favourite here lets the Favourites tab open its route at the end of the
        // test.
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite));
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_view_bus_route));
        ListView route = routeShown(main);

        assertEquals("43", text(main, R.id.serviceNum));
        assertEquals("Eunos Int", text(main, R.id.busOrigin));
        assertEquals("Eunos Int", text(main, R.id.busDestination));
        String[] stops = {"Eunos Int", "Geylang Serai Mkt", "Blk 12 Haig Rd", "Dakota Stn", "Aft Guillemard Rd",
                "Paya Lebar Sq", "Opp Paya Lebar Stn", "Opp Geylang Serai Mkt", "Eunos Int"};
        // Nine stops, looping from Eunos Int back to Eunos Int.
        assertEquals(stops.length, route.getAdapter().getCount());
        for (int i = 0; i < stops.length; i++) {
            View row = row(route, i);
            assertEquals(stops[i], text(row, R.id.bus_stop_description));
            // Only row 5, Paya Lebar Sq, is tagged as the current stop of 81071.
            assertEquals(i == 5 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.currentStopTag).getVisibility());
        }
        // MRT line icons: Paya Lebar (East-West and Circle lines), none by Haig Road.
        assertEquals(2, ((ViewGroup) row(route, 5).findViewById(R.id.train_station_layout)).getChildCount());
        assertEquals(View.GONE, row(route, 2).findViewById(R.id.train_station_layout).getVisibility());
        // Scrolled to leave one stop above the current one.
        assertEquals(4, route.getFirstVisiblePosition());

        // Tapping a stop row opens that stop's arrivals.
        tapRow(route, 6);
        assertEquals("Opp Paya Lebar Stn", arrivalsStop(main));

        // The route opened from the favourite tags row 5 again, because the favourite was saved at
        // stop 81071.
        touch(favouriteDialog(main).findViewById(R.id.dialog_item_favourite_bus_view_bus_route));
        route = routeShown(main);
        assertEquals("43", text(main, R.id.serviceNum));
        assertEquals(View.VISIBLE, row(route, 5).findViewById(R.id.currentStopTag).getVisibility());
    }

    @Test
    public void directionButtonShowsTheKindAndSwitchesATwoWayService() {
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        searchRoute(main, "43");
        // Services 43, 90 and 12 get the loop, one-way and two-way icons.
        assertEquals(res("icon_loop"), resId(main.findViewById(R.id.routeDirection)));
        searchRoute(main, "90");
        assertEquals(res("icon_oneway"), resId(main.findViewById(R.id.routeDirection)));
        ListView route = searchRoute(main, "12");
        assertEquals(res("icon_twoway"), resId(main.findViewById(R.id.routeDirection)));
        assertEquals("Eunos Int", text(main, R.id.busOrigin));

        // For a two-way service the button loads the other direction, whose origin is Kallang Stn.
        // The same list is reused, so row 1 now reads Opp Aljunied Stn.
        tap(main.findViewById(R.id.routeDirection));
        idleUntil("other direction", () -> "Kallang Stn".equals(text(main, R.id.busOrigin)));
        assertEquals("Eunos Int", text(main, R.id.busDestination));
        assertEquals("Opp Aljunied Stn", text(row(route, 1), R.id.bus_stop_description));
    }

    @Test
    public void operatingHoursShowOperatorKindAndTimes() {
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        searchRoute(main, "12");
        touch(main.findViewById(R.id.operating_hours_layout));
        // The operating hours dialog is looked up by its empty tag.
        View hours = ((DialogFragment) main.getFragmentManager().findFragmentByTag("")).getView();
        assertEquals("SBST", text(hours, R.id.operator));
        assertEquals("Bi-Directional", text(hours, R.id.routeType));
        assertEquals("0530 - 2350 hrs", text(hours, R.id.weekday));
        assertEquals("0530 - 2350 hrs", text(hours, R.id.saturday));
        assertEquals("0600 - 2350 hrs", text(hours, R.id.sunday));
        touch(hours.findViewById(R.id.dialog_operating_hours_close));

        searchRoute(main, "NR1");
        touch(main.findViewById(R.id.operating_hours_layout));
        View night = ((DialogFragment) main.getFragmentManager().findFragmentByTag("")).getView();
        // For NR1 the weekday rows are hidden and only the night row shows, 2330 - 0130.
        assertEquals(View.GONE, night.findViewById(R.id.weekdayLayout).getVisibility());
        assertEquals(View.VISIBLE, night.findViewById(R.id.nrLayout).getVisibility());
        assertEquals("2330 - 0130 hrs", text(night, R.id.nrTime));
        assertEquals("Uni-Directional", text(night, R.id.routeType));
    }

    @Test
    public void twoRouteTapsShowTheJourneyTimeAndAThirdStartsOver() {
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        ListView route = searchRoute(main, "12");
        // The first tap marks row 0 as the start and the second marks row 3 as the end. Rows
        // between them get the middle drawable, and the end row shows the total time.
        tap(row(route, 0).findViewById(R.id.btnBusRoute));
        tap(row(route, 3).findViewById(R.id.btnBusRoute));
        // 0.8, 0.8 and 1.3 km at 22.5 km/h: 3 + 3 + 4 minutes.
        assertEquals("10\nmin", text(row(route, 3), R.id.journey_time_display));
        assertEquals(res("btn_bus_route_start0"), resId(row(route, 0).findViewById(R.id.btnBusRoute)));
        assertEquals(res("btn_bus_route_middle0"), resId(row(route, 1).findViewById(R.id.btnBusRoute)));
        assertEquals(res("btn_bus_route_end0"), resId(row(route, 3).findViewById(R.id.btnBusRoute)));
        // Row 4 lies outside the range and keeps the plain drawable.
        assertEquals(res("btn_bus_route"), resId(row(route, 4).findViewById(R.id.btnBusRoute)));

        // A third tap clears the range and its time and makes row 4 the new selected start.
        tap(row(route, 4).findViewById(R.id.btnBusRoute));
        assertEquals("", text(row(route, 3), R.id.journey_time_display));
        assertEquals(res("btn_bus_route"), resId(row(route, 0).findViewById(R.id.btnBusRoute)));
        assertEquals(res("btn_bus_route_selected0"), resId(row(route, 4).findViewById(R.id.btnBusRoute)));
    }

    @Test
    public void routeMapShowsTheRangeTheStopAndTheNextBusAndTogglesNumbers() {
        MainActivity main = openStop("81019");
        touch(serviceDialog(main, "12").findViewById(R.id.dialog_item_bus_arrivals_view_bus_route));
        ListView route = routeShown(main);
        // Rows 1 to 3 become the range the map shows.
        tap(row(route, 1).findViewById(R.id.btnBusRoute));
        tap(row(route, 3).findViewById(R.id.btnBusRoute));
        // Tapped early, then left once the stops are drawn and before the next bus is in: the bus
        // drawn late on the left map doesn't pulse.
        MapView left = openMapAndTapToggleEarly(main, main.findViewById(R.id.view_map_route_layout));
        // Runs main-looper tasks one at a time until the five stop markers exist, stopping before
        // the bus marker's task can run.
        while (markers(left).size() < 5) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Leaving at this point means the bus marker is added only after the fragment is gone, so
        // the sixth marker is drawn late.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        idleUntil("late bus", () -> markers(left).size() == 6);
        // One more second gives any pulse animation time to run; the late marker must still show
        // the plain bus icon.
        later(1000);
        assertTrue(icon(markers(left).get(5)).endsWith("/bus_icon_1"));

        touch(main.findViewById(R.id.view_map_route_layout));
        idleUntil("next bus marker", () -> shownFragment(main) instanceof RouteMapFragment && markers(main).size() == 6);

        List<ImageView> markers = markers(main);
        // Markers 0 to 4 follow route rows 0 to 4: plain, selected start, current stop, selected
        // end, plain. Rows 1 and 3 are the tapped range.
        assertTrue(icon(markers.get(0)).endsWith("/bus_stop_icon0"));
        assertTrue(icon(markers.get(1)).endsWith("/bus_stop_icon_selected0"));
        assertTrue(icon(markers.get(2)).contains("/bus_stop_seq_current0"));
        assertTrue(icon(markers.get(3)).endsWith("/bus_stop_icon_selected0"));
        assertTrue(icon(markers.get(4)).endsWith("/bus_stop_icon0"));
        assertEquals("Next Arriving Bus", markers.get(5).getContentDescription());
        View map = main.findViewById(R.id.map);
        assertEquals("Paya Lebar Stn Exit A", text(map, R.id.info_window_title));
        assertEquals("81019", text(map, R.id.info_window_msg));
        // Drawn at the icon's size, with the info window inside the map.
        View window = (View) map.findViewById(R.id.info_window_title).getParent();
        // The marker is drawn at the icon's size, less than a quarter of the map's width.
        assertTrue(markers.get(2).getWidth() < map.getWidth() / 4);
        assertTrue(window.getX() >= 0 && window.getY() >= 0 && window.getX() + window.getWidth() <= map.getWidth());

        // The toggle switches stop markers to numbered icons and back. The map redraws its markers
        // each time, so each switch waits for six markers again.
        tap(main.findViewById(R.id.toggleRouteDisplay));
        idleUntil("next bus marker", () -> markers(main).size() == 6);
        assertTrue(icon(markers(main).get(0)).endsWith("/bus_stop_seq0"));
        assertTrue(icon(markers(main).get(1)).endsWith("/bus_stop_seq_selected0"));
        tap(main.findViewById(R.id.toggleRouteDisplay));
        idleUntil("next bus marker", () -> markers(main).size() == 6);
        assertTrue(icon(markers(main).get(0)).endsWith("/bus_stop_icon0"));

        // Tapping the info window opens its stop's arrivals.
        tap((View) map.findViewById(R.id.info_window_title).getParent());
        assertEquals("Paya Lebar Stn Exit A", arrivalsStop(main));
    }

    @Test
    public void nextBusMapFromTheServiceDialogAndAFavouriteFramesTheStopAndTheBus() {
        MainActivity origin = openStop("83009");
        // At 83009 no bus location is available yet, so only a toast shows and the arrivals screen
        // stays.
        touch(serviceDialog(origin, "12").findViewById(R.id.dialog_item_bus_arrivals_view_next_bus_location));
        assertEquals("Bus location not available yet.", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(origin) instanceof BusArrivalsFragment);

        MainActivity main = openStop("81019");
        View dialog = serviceDialog(main, "12");
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite));
        // Waiting for favourite 12-1-3 to be stored lets favouriteDialog find it later.
        idleUntil("favourite", () -> AppPreferences.getInstance().getFavouriteBus("12-1-3") != null);
        // The toggle is clicked before the map is ready, and the stop and bus must still be
        // framed.
        openMapAndTapToggleEarly(main, dialog.findViewById(R.id.dialog_item_bus_arrivals_view_next_bus_location));
        assertStopAndBusFramed(main);

        touch(favouriteDialog(main).findViewById(R.id.dialog_item_favourite_bus_view_next_bus_location));
        assertStopAndBusFramed(main);
    }

    /** A tap on the one favourite bus in the Favourites tab, once its arrivals are in: its dialog's view. */
    static View favouriteDialog(MainActivity main) {
        tapTab(main, R.id.tab_favourites);
        RecyclerView favourites = main.findViewById(R.id.recyclerView);
        // A row counts as loaded once its tag is set, and the only row is then tapped.
        idleUntil("favourite's arrivals", () -> favourites.getChildCount() == 1 && favourites.getChildAt(0).getTag() != null);
        tap(favourites.getChildAt(0));
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("Test")).getView();
    }

    static void assertStopAndBusFramed(MainActivity main) {
        idleUntil("route and bus", () -> shownFragment(main) instanceof RouteMapFragment2 && markers(main).size() == 6);
        MapView mapView = main.findViewById(R.id.map);
        // A one-element array takes the map from the callback, because a lambda cannot assign to a
        // local variable; the idle that follows runs the callback.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        // Moved from the stop alone to frame the stop and the bus, both on screen.
        assertFalse(map[0].getCameraPosition().target.latitude == 1.31785);
        for (ImageView m : markers(main)) {
            if (m.getContentDescription().equals("Paya Lebar Stn Exit A") || m.getContentDescription().equals("Next Arriving Bus")) {
                // A marker's anchor point is its bottom centre: translation plus half the width
                // across, and plus the full height down.
                float x = m.getTranslationX() + m.getWidth() / 2f, y = m.getTranslationY() + m.getHeight();
                assertTrue(m.getContentDescription() + " on screen", x > 0 && x < mapView.getWidth() && y > 0 && y < mapView.getHeight());
            }
        }
    }

    @Test
    public void serviceDialogFavouritesNotifiesSchedulesOrSaysWhyNot() {
        MainActivity main = openStop("81019");
        View dialog = serviceDialog(main, "12");
        assertEquals("Paya Lebar Stn Exit A", text(dialog, R.id.dialog_item_bus_arrivals_bus_stop_description));
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite));
        idleUntil("favourite", () -> AppPreferences.getInstance().getFavouriteBus("12-1-3") != null);
        // The next 12 is 4 minutes away, more than the 3 minutes' notice.
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_toggle_notify_arriving));
        // The alert is stored asynchronously, so this waits for the entry for 12 at 81029's
        // neighbour 81019 before checking the started service.
        idleUntil("boarding alert", () -> AppPreferences.getInstance().getBoardingNotification("12", "81019") != null);
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_close));
        assertNull(main.getFragmentManager().findFragmentByTag("Test"));

        // Tapping schedule for service 90 opens the edit screen.
        touch(serviceDialog(main, "90").findViewById(R.id.dialog_item_bus_arrivals_schedule_notification));
        idleUntil("schedule editor", () -> shownFragment(main) instanceof NotificationScheduledItemEditFragment);

        // At Geylang Serai the next 12 is 2 minutes away: too close to notify.
        View near = serviceDialog(openStop("81029"), "12");
        touch(near.findViewById(R.id.dialog_item_bus_arrivals_toggle_notify_arriving));
        idleUntil("refusal", () -> "The bus is arriving now.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((ToggleButton) near.findViewById(R.id.dialog_item_bus_arrivals_toggle_notify_arriving)).isChecked());
        // A refused alert leaves the toggle off and stores nothing for that stop.
        assertNull(AppPreferences.getInstance().getBoardingNotification("12", "81029"));
    }

    @Test
    public void serviceDialogRefusesPastItsLimitsAndWithoutTimes() {
        MainActivity main = openStop("81019");
        View dialog = serviceDialog(main, "90");
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite));
        idleUntil("favourite", () -> AppPreferences.getInstance().getFavouriteBus("90-1-6") != null);
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_close));
        FavouriteBus one = AppPreferences.getInstance().getFavouriteBuses().get(0);
        // Stores ten favourites and five boarding alerts and writes ten trips under the
        // notification ref. At those counts the dialog refuses another favourite, alert or
        // schedule.
        AppPreferences.getInstance().saveFavouriteBuses(Collections.nCopies(10, one));
        AppPreferences.getInstance().saveBoardingNotifications(Collections.nCopies(5, new BoardingNotification("90", one.stop)));
        for (int i = 0; i < 10; i++) {
            NotificationStore.getInstance().notificationRef.child("trip" + i).setValue("00" + i);
        }

        dialog = serviceDialog(main, "12");
        String limit = "Limit reached. Please remove an existing one first.";
        for (int id : new int[] {R.id.dialog_item_bus_arrivals_toggle_favourite, R.id.dialog_item_bus_arrivals_toggle_notify_arriving}) {
            // Resetting first makes the assertion read the toast from this touch, not the previous
            // one.
            ShadowToast.reset();
            touch(dialog.findViewById(id));
            assertEquals(limit, ShadowToast.getTextOfLatestToast());
            assertFalse(((ToggleButton) dialog.findViewById(id)).isChecked());
        }
        // The refused toggle stored no favourite for 12.
        assertNull(AppPreferences.getInstance().getFavouriteBus("12-1-3"));
        ShadowToast.reset();
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_schedule_notification));
        idleUntil("refusal", () -> limit.equals(ShadowToast.getTextOfLatestToast()));

        for (String day : new String[] {"wdTime", "satTime", "sunTime"}) {
            // Writes "-,-" for all three day times of route 12-1-3, leaving no known operating
            // time. Scheduling is then refused and the arrivals screen stays.
            FirebaseDatabase.getInstance().getReference().child("BusRoute/12-1-3/" + day).setValue("-,-");
        }
        touch(dialog.findViewById(R.id.dialog_item_bus_arrivals_schedule_notification));
        idleUntil("refusal", () -> "No timing available for schedule".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shownFragment(main) instanceof BusArrivalsFragment);
    }
}
