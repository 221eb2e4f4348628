/*
 * Checks the arrival feed from request to parsed result. fetch reads a URL template from the app's
 * manifest metadata, fills it in with String.format and queues a BusStopRequest through
 * RequestManager. It then runs the main looper until the JSON reply arrives. The tests pass that
 * reply to BusArrivalParser, with the stop loaded from the database where it is needed, and expect
 * the arrival server's timetable as pinned by AppRunner. The last test checks that a location
 * simulated on the device reaches LocationTracker's callback.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import com.android.volley.Request;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.RequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

/** Arrivals fetched from the arrival API and parsed; the device location. */
public class ArrivalFeedTest extends AppRunner {

    private JSONObject fetch(String metaDataName, Object... args) throws Exception {
        // The metadata entry must exist; a null template makes String.format throw
        // NullPointerException.
        String url = String.format(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(metaDataName), args);
        final JSONObject[] response = new JSONObject[1];
        RequestManager.getInstance(app).addToRequestQueue(new BusStopRequest(app,
                Request.Method.GET, url, null, r -> response[0] = r, e -> { }));
        idleUntil("the arrival response", () -> response[0] != null);
        return response[0];
    }

    private static List<String> statuses(BusArrivals arrivals) {
        List<String> statuses = new ArrayList<>();
        // Keeps the buses' arrivalStatus values in feed order.
        arrivals.buses.forEach(bus -> statuses.add(bus.arrivalStatus));
        return statuses;
    }

    @Test
    public void allServicesAtAStopFollowTheTimetable() throws Exception {
        // Wednesday 10:00. Buses leave each origin every 10 minutes from the first bus (12: 05:30,
        // 90: 06:30) at 20 km/h: stop 81019 is 1.6 km along 12 and 2.4 km along 90.
        List<BusArrivals> arrivals = BusArrivalParser.parseAllBuses(fetch("BusArrivalURL", "81019"),
                DataLayerTest.loadStop("81019"));
        assertEquals(2, arrivals.size());
        assertEquals("12", arrivals.get(0).label);
        // A 12 bus leaving at 10:00 covers 1.6 km at 20 km/h in 4.8 minutes, shown as 4. The next
        // two leave at 10:10 and 10:20.
        assertEquals(List.of("4", "14", "24"), statuses(arrivals.get(0)));
        assertEquals("90", arrivals.get(1).label);
        // For 90, 2.4 km takes 7.2 minutes, so the statuses are 7, 17 and 27.
        assertEquals(List.of("7", "17", "27"), statuses(arrivals.get(1)));
    }

    @Test
    public void aServiceOffTheFeedIsStillListedWithoutBuses() throws Exception {
        setNetworkTime(DayOfWeek.SUNDAY, 10, 0);
        List<BusArrivals> arrivals = BusArrivalParser.parseAllBuses(fetch("BusArrivalURL", "81019"),
                DataLayerTest.loadStop("81019"));
        assertEquals("90", arrivals.get(1).label);
        // On Sunday the feed carries no 90 buses, yet 90 is still listed second with an empty bus
        // list.
        assertTrue(arrivals.get(1).buses.isEmpty());
    }

    @Test
    public void oneServiceAtAStopGivesItsNextBuses() throws Exception {
        BusArrivals next = BusArrivalParser.parseNextBus(fetch("BusArrivalByServiceURL", "81019", "12"));
        assertNotNull(next);
        assertEquals("12", next.label);
        // Under the same Wednesday 10:00 timetable, 12's next bus is 4 minutes away as in the
        // first test, with three buses given.
        assertEquals("4", next.getStatus());
        assertEquals(3, next.buses.size());
    }

    @Test
    public void aLocationSetOnTheDeviceReachesTheTracker() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setDeviceLocation(app, DEVICE_LAT, DEVICE_LNG);
        final Location[] seen = new Location[1];
        // The callback is set before init so that the first fix delivered after init is seen.
        LocationTracker.getInstance().setCallback(location -> seen[0] = location);
        LocationTracker.getInstance().init(app);
        // Idling lets init register its listener before the next fix is simulated.
        idle();
        // The 0.001 latitude offset tells a fix reported after init apart from the one set before
        // it.
        setDeviceLocation(app, DEVICE_LAT + 0.001, DEVICE_LNG);
        idleUntil("a location", () -> seen[0] != null);
        assertEquals(DEVICE_LAT + 0.001, seen[0].getLatitude(), 1e-9);
    }
}
