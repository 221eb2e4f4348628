/*
 * Covers the two stop maps: the one opened by an arrivals screen's map button, and the nearby map
 * used as the home view, which follows the device. The helpers read the map's state through its
 * views. markers and marker scan the MapView's children by content description, and infoWindow
 * finds the open window through its title view. geoListeners counts, by reflection, the live
 * registrations on the BusStopLocation path, so a case can check that the map's geo queries were
 * dropped. stopsWithin and keyWithoutStop use the database directly, to build the expected marker
 * set and a geo-index entry with no stop behind it. moveDevice moves the clock on and feeds a GPS
 * position through the shadow LocationManager.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.geofire.core.GeoHash;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.telnodex.buscaptain.prefs.AppPreferences;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class StopMapJobsTest extends AppRunner {

    static GoogleMap map(MainActivity main) {
        // getMapAsync hands the map to a callback. idle runs the looper so the callback fires, and
        // the one-slot array carries the map out of the lambda. The result stays null if the
        // callback never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The stop codes whose markers the map shows; a marker's title is its stop's name. */
    static TreeSet<String> markers(MainActivity main) {
        TreeSet<String> names = new TreeSet<>();
        ViewGroup mapView = main.findViewById(R.id.map);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            // Only visible ImageViews that carry a description count, and the my-location button
            // is left out by its description.
            if (child instanceof ImageView && child.getContentDescription() != null
                    && child.getVisibility() == View.VISIBLE && !"My Location".contentEquals(child.getContentDescription())) {
                names.add(child.getContentDescription().toString());
            }
        }
        return names;
    }

    static View marker(MainActivity main, String name) {
        ViewGroup mapView = main.findViewById(R.id.map);
        // The scan runs from the last child back, so among views with the same description the
        // topmost one is returned.
        for (int i = mapView.getChildCount() - 1; i >= 0; i--) {
            if (name.contentEquals(String.valueOf(mapView.getChildAt(i).getContentDescription()))) {
                return mapView.getChildAt(i);
            }
        }
        throw new AssertionError("no marker " + name);
    }

    /** The open info window's texts, or null. */
    static View infoWindow(MainActivity main) {
        View title = main.findViewById(R.id.info_window_title);
        return title == null ? null : (View) title.getParent();
    }

    /** The names of the seed stops within km of a point. */
    static TreeSet<String> stopsWithin(double km, double lat, double lng) {
        TreeSet<String> names = new TreeSet<>();
        // Every stored stop is measured with Location.distanceBetween. Only a distance strictly
        // under km × 1000 metres counts, so 0.6 keeps stops under 600 m.
        for (Object stop : ((Map<?, ?>) readNode("BusStop")).values()) {
            Map<?, ?> s = (Map<?, ?>) stop;
            float[] metres = new float[1];
            Location.distanceBetween(lat, lng, (Double) s.get("latitude"), (Double) s.get("longitude"), metres);
            if (metres[0] < km * 1000) {
                names.add((String) s.get("description"));
            }
        }
        return names;
    }

    /** Puts a key in the stops' geo index with no stop record behind it. */
    static void keyWithoutStop(String code, double lat, double lng) {
        // The entry has the geo index's g/l shape, a geohash string and a [lat, lng] list, but
        // nothing is written under BusStop for the code.
        FirebaseDatabase.getInstance().getReference().child("BusStopLocation/" + code)
                .setValue(Map.of("g", new GeoHash(lat, lng).getGeoHashString(), "l", List.of(lat, lng)));
    }

    /** The child listeners on the stops' geo index: each geo query still live holds some. */
    static long geoListeners() throws ReflectiveOperationException {
        Field registrations = FirebaseDatabase.class.getDeclaredField("registrations");
        Field path = Query.class.getDeclaredField("path");
        registrations.setAccessible(true);
        path.setAccessible(true);
        // For each registration, its query field is read and the query's path compared with
        // "BusStopLocation"; registrations on any other path add nothing.
        long count = 0;
        for (Object registration : (List<?>) registrations.get(FirebaseDatabase.getInstance())) {
            Field query = registration.getClass().getDeclaredField("query");
            query.setAccessible(true);
            count += "BusStopLocation".equals(path.get(query.get(registration))) ? 1 : 0;
        }
        return count;
    }

    static void assertCamera(MainActivity main, double lat, double lng) {
        // The 1e-6 degree tolerance allows for rounding in the stored camera target.
        LatLng target = map(main).getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-6);
        assertEquals(lng, target.longitude, 1e-6);
    }

    /**
     * A later fix of the device, some seconds on (the location request asks for one each 5 s),
     * handed to the app when the main looper next runs.
     */
    static void moveDevice(Context app, double lat, double lng) {
        // Six seconds pass first, more than the 5 s the location request asks for. The position is
        // then stamped with both clocks as they stand after the move.
        ArrivalsJobsTest.later(6);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void theArrivalsMapButtonShowsTheStopWithItsNeighboursAndLeadsToTheirArrivals() throws Exception {
        MainActivity main = ArrivalsJobsTest.openNearby(this);
        // The count is taken before the map opens, so matching it later shows that the map's own
        // geo queries have all gone.
        long listeners = geoListeners();
        main.findViewById(R.id.topbar_map).performClick();
        idle();
        assertTrue(shownFragment(main) instanceof BusStopMapFragment);
        idleUntil("the stop's info window", () -> infoWindow(main) != null);
        assertEquals("Opp Paya Lebar Stn", ((TextView) main.findViewById(R.id.info_window_title)).getText().toString());
        assertEquals("81011", ((TextView) main.findViewById(R.id.info_window_msg)).getText().toString());
        // The camera is centred on stop 81011 itself.
        assertCamera(main, 1.31865, 103.89345);
        // Once the camera settles, the stops within 600 m of it.
        TreeSet<String> near = stopsWithin(0.6, 1.31865, 103.89345);
        idleUntil("nearby markers", () -> markers(main).equals(near));

        // The my-location button brings the camera back to the device.
        map(main).moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(1.30, 103.88)));
        ViewGroup mapView = main.findViewById(R.id.map);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if ("My Location".contentEquals(String.valueOf(mapView.getChildAt(i).getContentDescription()))) {
                assertEquals(View.VISIBLE, mapView.getChildAt(i).getVisibility());
                mapView.getChildAt(i).performClick();
            }
        }
        assertCamera(main, DEVICE_LAT, DEVICE_LNG);
        // The map's geo queries are dropped once they have found their stops.
        idle();
        assertEquals(listeners, geoListeners());

        // A tap on another stop's marker opens its info window; a tap on that opens its arrivals.
        marker(main, "Paya Lebar Sq").performClick();
        infoWindow(main).performClick();
        idle();
        // Reaching service 43's cell shows the arrivals grid has loaded before the stop name is
        // read.
        ArrivalsJobsTest.cell(main, "43");
        assertEquals("Paya Lebar Sq", ArrivalsJobsTest.text(main, R.id.bus_arrivals_bus_stop_description));
    }

    @Test
    public void theNearbyMapHomeFollowsTheDeviceUntilAStopIsPicked() throws Exception {
        // Home view 1 makes the nearby map the start screen.
        AppPreferences.getInstance().setDefaultHomeView(1);
        allowLocation(DEVICE_LAT, DEVICE_LNG);
        MainActivity main = startMain(null);
        assertTrue(shownFragment(main) instanceof BusStopMapFragment2);
        setDeviceLocation(app, DEVICE_LAT, DEVICE_LNG);
        idleUntil("the nearest stop picked", () -> infoWindow(main) != null);
        assertEquals("Opp Paya Lebar Stn", ((TextView) main.findViewById(R.id.info_window_title)).getText().toString());
        assertCamera(main, 1.31865, 103.89345);
        // The progress layout is hidden once the nearest stop has been picked.
        assertEquals(View.GONE, main.findViewById(R.id.progressBarLayout).getVisibility());

        // The only key near the next fix has no stop record: the selected stop stays.
        keyWithoutStop("99991", 1.3300, 103.8700);
        moveDevice(app, 1.3300, 103.8700);
        idle();
        assertEquals("81011", ((TextView) main.findViewById(R.id.info_window_msg)).getText().toString());

        // The device moves to Dakota: the map follows.
        moveDevice(app, 1.3079, 103.8878);
        idleUntil("the new nearest stop", () -> "Dakota Stn".contentEquals(
                ((TextView) main.findViewById(R.id.info_window_title)).getText()));
        // The camera lands on the stop at (1.3078, 103.8877), not on the device at (1.3079,
        // 103.8878): the map centres on the nearest stop.
        assertCamera(main, 1.3078, 103.8877);

        // The user picks another stop while the search for the next fix is loading: the map stays
        // on it, then and when the device moves on.
        idleUntil("nearby markers", () -> markers(main).contains("Old Airport Rd Food Ctr"));
        moveDevice(app, DEVICE_LAT, DEVICE_LNG);
        // post queues the click behind the messages the new position has already queued, so it
        // runs while that position's search is still loading.
        new Handler(Looper.getMainLooper()).post(() -> marker(main, "Old Airport Rd Food Ctr").performClick());
        idle();
        assertEquals("80361", ((TextView) main.findViewById(R.id.info_window_msg)).getText().toString());
        // The camera sits on stop 80361 at (1.3084, 103.8856).
        assertCamera(main, 1.3084, 103.8856);
        moveDevice(app, 1.3079, 103.8878);
        idle();
        // A further position leaves the camera where the picked stop put it.
        assertCamera(main, 1.3084, 103.8856);
        // No geo listener stays live once a stop has been picked.
        assertEquals(0, geoListeners());
        infoWindow(main).performClick();
        idle();
        ArrivalsJobsTest.cell(main, "90");
        assertEquals("Old Airport Rd Food Ctr", ArrivalsJobsTest.text(main, R.id.bus_arrivals_bus_stop_description));
    }

    @Test
    public void theNearbyMapWithoutLocationExplainsAndLeadsToSettings() {
        AppPreferences.getInstance().setDefaultHomeView(1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the map is hidden and the no-location view explains why.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = startMain(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_location_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.map).getVisibility());
        assertTrue(ArrivalsJobsTest.text(main, R.id.text_display).startsWith("You have turned off Location services."));
        main.findViewById(R.id.enable_location_service).performClick();
        // The enable button opens the system's location source settings, and the search text leads
        // to the Search tab.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.search_text).performClick();
        assertTrue(shownFragment(main) instanceof SearchFragment);
    }
}
