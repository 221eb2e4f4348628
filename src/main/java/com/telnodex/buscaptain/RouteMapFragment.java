/*
 * Shows one bus service's stops on a Google map, with the current stop highlighted, an optional
 * journey range picked out, and an animated marker for the next arriving bus fetched from a web
 * service. newInstance stores the arguments. onCreate reads them back, finds the current stop's
 * service number and coordinates, and loads the request URL template from manifest metadata.
 * onCreateView starts the asynchronous map load. onMapReady then sets listeners, moves the camera,
 * draws the stops and requests the bus. A toggle button clears the map and redraws it as plain
 * stop icons or as numbered sequence icons, and a pulse Handler is stopped in onPause and reposted
 * in onResume.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;
import com.telnodex.buscaptain.shared.RequestManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreateView hands the map to
 * onMapReady; until then map stays null and the toggle button ignores taps.
 */
public class RouteMapFragment extends Fragment implements
        OnMapReadyCallback {

    /**
     * Bundle keys that newInstance writes and onCreate reads back; both sides must use the same
     * constants.
     */
    private static final String ARG_CURRENT_BUS_STOP_CODE = "ARG_CURRENT_BUS_STOP_CODE";
    private static final String ARG_BUS_ROUTES = "ARG_BUS_ROUTES";
    private static final String ARG_JOURNEY_ARRAY = "ARG_JOURNEY_ARRAY";
    private static final String ARG_SHOW_NEXT_BUS_ICON = "ARG_SHOW_NEXT_BUS_ICON";
    /**
     * Used both as the bus marker's title and as its tag, so the info window adapter and click
     * listener can tell the bus apart from stop markers, whose tags are stop codes.
     */
    private static final String NEXT_BUS_MARKER_TITLE = "Next Arriving Bus";

    /**
     * Null until onMapReady; every drawing method below needs it set.
     */
    private GoogleMap map;
    private MapView mapView;
    /**
     * True until addStopMarkers first fits the camera to a journey range, so later toggle redraws
     * keep whatever view the user has panned to.
     */
    private boolean mShouldFitBounds = true;
    private View rootView;
    private ImageButton routeToggleButton;
    /**
     * In the shown code only the pulse loop is posted here, so removeCallbacksAndMessages(null) on
     * it stops the animation and nothing else.
     */
    private Handler handler = new Handler();
    /**
     * The next-bus marker's pulse loop, kept so that onResume() can start it again after onPause()
     * stopped it. Null while no bus marker is drawn.
     */
    private Runnable pulseLoop;
    /**
     * The last next-bus request sent. A newer one cancels it, so that only one reply draws a bus.
     */
    private BusStopRequest nextBusRequest;
    /**
     * True while plain stop icons are shown; the toggle redraws the other style and flips it.
     */
    private boolean sequenceHidden = true;

    private String mCurrentBusStopCode;
    /**
     * Stops of the service in route order; journey indices are positions in this list, and a
     * stop's sequence number is its position plus one.
     */
    private ArrayList<BusStop> mBusRoutes;
    /**
     * Two list positions, in either order, mark the ends of the selected journey; any other size
     * means no range.
     */
    private ArrayList<Integer> mJourneyArray;
    /**
     * Filled in onCreate from the first stop whose code matches the current stop, and left null
     * when none matches.
     */
    private Double latitude;
    private Double longitude;
    private String serviceNumber;
    private boolean showNextBus;
    /**
     * Format template filled by String.format with the stop code first and the service number
     * second; set to an empty string when the metadata cannot be read.
     */
    private String mUrl;
    private Context context;


    /**
     * Requests the next bus of this service at the current stop and, if the reply has a usable
     * position, adds a pulsing bus marker. It is called after each map.clear() and after the first
     * stop draw, so the bus is redrawn along with the stops.
     */
    private void loadNextArrivingBus() {
        if (showNextBus) {
            // An earlier reply still due would draw a second bus. The map was just cleared or
            // made, so no earlier bus marker is left for onResume() to animate.
            if (nextBusRequest != null) nextBusRequest.cancel();
            pulseLoop = null;
            // The current stop code fills the template's first placeholder and serviceNumber the
            // second.
            String url = String.format(mUrl, mCurrentBusStopCode, serviceNumber);

            // Send the GET request to webservice
            BusStopRequest request = new BusStopRequest(context, Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // Parse JSON and get array of buses
                            BusArrivals busArrivals = BusArrivalParser.parseNextBus(response);

                            // Only render icon if we have valid data with GPS coordinates
                            if (busArrivals != null && !busArrivals.buses.isEmpty()) {
                                // Only the first parsed bus is drawn, even if the reply lists
                                // several.
                                Bus bus = busArrivals.buses.get(0);
                                // A latitude of exactly 0.0 is taken as having no position; position
                                // must also be 0 for the icon to appear.
                                if (bus.latitude != 0.0 && bus.position == 0) {

                                    LatLng pos = new LatLng(bus.latitude, bus.longitude);

                                    // A zIndex of 403 puts the bus above every stop marker, since
                                    // the highest stop zIndex used is 402.
                                    final Marker marker = map.addMarker(new MarkerOptions().position(pos).title(NEXT_BUS_MARKER_TITLE).zIndex(403.0F).icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_1)));
                                    // The tag, not only the title, is what the info window
                                    // listeners check.
                                    marker.setTag(NEXT_BUS_MARKER_TITLE);

                                    // Start the pulse loop
                                    BitmapDescriptor icon1 = BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_1);
                                    // The loop starts on frame one, the same icon the marker was
                                    // created with, so its first step shows no jump.
                                    BitmapDescriptor icon2 = BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_2);
                                    BitmapDescriptor icon3 = BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_3);
                                    animateMarkerIcons(marker, icon1, icon2, icon3);
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are ignored; no bus icon is shown
                }
            });

            // Add the request to the RequestQueue.
            nextBusRequest = request;
            RequestManager.getInstance(rootView.getContext()).addToRequestQueue(request);
        }
    }

    /**
     * Packs the arguments into a Bundle, which the fragment framework keeps when it recreates the
     * fragment; journeyIndices follows the same rule as mJourneyArray, two positions or no range.
     */
    public static RouteMapFragment newInstance(String busStopCode, ArrayList<BusStop> busRoutes, ArrayList<Integer> journeyIndices, boolean showNextBus) {
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CURRENT_BUS_STOP_CODE, busStopCode);
        args.putParcelableArrayList(ARG_BUS_ROUTES, busRoutes);
        args.putIntegerArrayList(ARG_JOURNEY_ARRAY, journeyIndices);
        args.putBoolean(ARG_SHOW_NEXT_BUS_ICON, showNextBus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs a MainActivity host, since the activity is cast to it below.
        super.onCreate(savedInstanceState);

        // Assign our fragments current variable
        mCurrentBusStopCode = getArguments().getString(ARG_CURRENT_BUS_STOP_CODE);
        mBusRoutes = getArguments().getParcelableArrayList(ARG_BUS_ROUTES);
        mJourneyArray = getArguments().getIntegerArrayList(ARG_JOURNEY_ARRAY);
        showNextBus = getArguments().getBoolean(ARG_SHOW_NEXT_BUS_ICON);

        // The first match wins, so a stop code listed twice in the route takes the coordinates and
        // service of its first entry.
        for (BusStop route : mBusRoutes) {
            if (route.stopCode.equals(mCurrentBusStopCode)) {
                serviceNumber = route.serviceName;
                latitude = route.latitude;
                longitude = route.longitude;
                break;
            }
        }

        MainActivity act = (MainActivity) getActivity();
        // The title is the resource string, then " - ", then the service number found above.
        act.setTitle(getString(R.string.title_bus_route) + " - " + serviceNumber);

        context = getContext();

        // If the manifest has no metadata, bundle is null and getString throws
        // NullPointerException; that case and an unknown package both leave mUrl empty.
        try {
            ApplicationInfo app = getActivity().getPackageManager()
                    .getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            mUrl = bundle.getString("BusArrivalByServiceURL");
        } catch (PackageManager.NameNotFoundException |NullPointerException e) {
            mUrl = "";
        }

        // Only a warning is shown; the map is still built and requests are still sent.
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment framework, which adds it to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_map_route, container,
                false);

        // Toggle between plain stop markers and stop sequence markers
        routeToggleButton = (ImageButton) rootView.findViewById(R.id.toggleRouteDisplay);
        routeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until onMapReady there is no map to redraw, so an early tap does nothing.
                if (map == null) return;

                // Disable button click
                routeToggleButton.setEnabled(false);

                // Stops the pulse loop before clear() removes the marker it keeps updating.
                handler.removeCallbacksAndMessages(null);
                map.clear();
                // clear() also removed the old bus marker, so a fresh request draws a new one on
                // top of the redrawn stops.
                loadNextArrivingBus();

                // The flag names what is shown now, so true here means switch to numbered sequence
                // icons.
                if (sequenceHidden) {
                    addDualSequenceMarkers();
                    routeToggleButton.setBackgroundResource(R.drawable.stop_sequence_on);
                    sequenceHidden = false;
                }
                else {
                    addStopMarkers();
                    routeToggleButton.setBackgroundResource(R.drawable.stop_sequence_off);
                    sequenceHidden = true;
                }

                // Re-enable button click
                routeToggleButton.setEnabled(true);
            }
        });

        // A new map has no bus marker yet, so a loop kept from an earlier view is dropped.
        pulseLoop = null;

        // Set up the MapView
        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs its host's lifecycle forwarded; onCreate must come before getMapAsync, and
        // onResume, onPause, onLowMemory and onDestroy below forward the rest.
        mapView.onCreate(savedInstanceState);
        if (mapView != null) {
            mapView.getMapAsync(this);
        }

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Show the current location in Google Map
        if (NetworkGpsChecker.isGpsAvailable(context)) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);

        }

        // Returning true replaces the default behaviour, so the camera goes to LocationTracker's
        // last fix at zoom 16.5, and does nothing when no fix is held.
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                if (LocationTracker.getInstance().lastLocation != null) {

                    Location location = LocationTracker.getInstance().lastLocation;
                    LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 16.5F));
                }
                return true;
            }
        });

        // Use custom info window for the stop markers
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Returning null for the bus marker makes the map call getInfoContents, which also
            // returns null, so the map's default window shows the bus title.
            @Override
            public View getInfoWindow(Marker marker) {

                // The cast holds because every tag set in this class is a String.
                String tag = (String) marker.getTag();

                if (tag == null || !tag.equals(NEXT_BUS_MARKER_TITLE)) {
                    // Getting view from the layout file
                    View v = View.inflate(context, R.layout.view_custom_info_window, null);

                    TextView titleText = (TextView) v.findViewById(R.id.info_window_title);
                    titleText.setText(marker.getTitle());

                    TextView message = (TextView) v.findViewById(R.id.info_window_msg);
                    message.setText(marker.getSnippet());

                    return v;
                }
                else return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Return null, default marker view will be used
                return null;
            }
        });

        // Tapping a stop's window opens arrivals for the stop code held in its tag; the bus marker
        // and untagged markers are ignored.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                String tag = (String) marker.getTag();

                if (tag == null) return;

                if (tag.equals(NEXT_BUS_MARKER_TITLE)) return;

                // context is the hosting activity, taken in onCreate(Bundle).
                MainActivity act = (MainActivity) context;
                act.showFragment(BusArrivalsFragment.newInstance(tag, false), true);

            }
        });

        // Move the camera to the current bus stop
        final LatLng pos = new LatLng(latitude, longitude);
        // Centres on the current stop at zoom 15; on the first draw, addStopMarkers may replace
        // this view with the journey bounds.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));

        // Create the stop markers
        addStopMarkers();

        // Add the next arriving bus marker
        loadNextArrivingBus();
    }

    /**
     * Draws one marker per stop. If mJourneyArray holds exactly two indices, the stops between
     * them, inclusive, use the selected icon and feed the bounds builder. Any other size means no
     * range, and start and end stay -1. Values given to options.zIndex(float): each stop's 1-based
     * position, 200 upward for range stops, 400 for the current stop outside the range, and 401
     * for it inside. The dual view uses 402, and the next-bus marker 403.
     */
    private void addStopMarkers() {

        // Get the upper and lower index for the stop range
        int journeyStopStart = -1;
        // With no range both stay -1, and no list position falls between them.
        int journeyStopEnd = -1;

        if (mJourneyArray.size() == 2) {

            // Since the selector values can be in any order, swap them if they are less than one another
            if (mJourneyArray.get(0) > mJourneyArray.get(1)) {
                // Example: [7, 3] gives start 3 and end 7, the same as [3, 7].
                journeyStopStart = mJourneyArray.get(1);
                journeyStopEnd = mJourneyArray.get(0);
            }
            else {
                journeyStopStart = mJourneyArray.get(0);
                journeyStopEnd = mJourneyArray.get(1);
            }
        }

        // normalIndex gives each out-of-range stop its 1-based position as zIndex, so later stops
        // draw above earlier ones. rangeIndex starting at 200 keeps range stops above them while
        // the route has fewer than 200 stops.
        int normalIndex = 1;
        int rangeIndex = 200;

        // Iterate and create the stop markers
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < mBusRoutes.size(); i++) {

            BusStop route = mBusRoutes.get(i);

            // Create Google Map marker options
            LatLng pos = new LatLng(route.latitude, route.longitude);
            MarkerOptions options = new MarkerOptions();
            options.position(pos).title(route.stopDescription).snippet(route.stopCode);

            boolean active = false;

            // Check if user selected range, color markers accordingly
            if (mJourneyArray.size() == 2) {
                // Bounds are inclusive positions. With [3, 7], the stops at positions 3 to 7, five
                // in all, get the selected icon and feed the bounds.
                if (i >= journeyStopStart && i <= journeyStopEnd) {

                    builder.include(pos);
                    options.zIndex(rangeIndex).icon(createMarkerIcon("bus_stop_icon_selected", null, false));
                    rangeIndex += 1;

                    // For the current stop, both zIndex and icon are replaced with the current
                    // variant, while rangeIndex has already been advanced.
                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(401.0F).icon(createMarkerIcon("bus_stop_icon_selected", null, true));
                        active = true;
                    }
                }
                else {
                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(400.0F).icon(createMarkerIcon("bus_stop_icon", null, true));
                        active = true;
                    }
                    else options.zIndex(normalIndex).icon(createMarkerIcon("bus_stop_icon", null, false));
                }
            }
            else {
                if (route.stopCode.equals(mCurrentBusStopCode)) {
                    options.zIndex(400.0F).icon(createMarkerIcon("bus_stop_icon", null, true));
                    active = true;
                }
                else options.zIndex(normalIndex).icon(createMarkerIcon("bus_stop_icon", null, false));
            }

            // Advanced for every stop, in range or not, so it equals i + 1 at each use.
            normalIndex++;
            final Marker marker = map.addMarker(options);
            marker.setTag(route.stopCode);

            // The map shows one info window at a time, so if the current code appears twice, the
            // window opened last stays.
            if (active) marker.showInfoWindow();
        }

        // Zoom to fit the bounds of the range
        if (mJourneyArray.size() == 2 && mShouldFitBounds) {
            mShouldFitBounds = false;

            // A top padding of 115 dp and an edge gap of 25 dp are converted to pixels. At density
            // 2 these are 230 and 50 px. Padding is set just for this move and cleared straight
            // after, so later camera moves use none.
            map.setPadding(0, (int) (115 * context.getResources().getDisplayMetrics().density), 0, 0);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int)(25.0F * context.getResources().getDisplayMetrics().density)));
            map.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Works like addStopMarkers, but each icon carries its sequence number. A stop code met again
     * gets a dual icon with both numbers, and the camera is never moved here.
     */
    private void addDualSequenceMarkers() {

        // Get the upper and lower index for the stop range
        int journeyStopStart = -1;
        int journeyStopEnd = -1;

        if (mJourneyArray.size() == 2) {

            // Since the selector values can be in any order, swap them if they are less than one another
            if (mJourneyArray.get(0) > mJourneyArray.get(1)) {
                journeyStopStart = mJourneyArray.get(1);
                journeyStopEnd = mJourneyArray.get(0);
            }
            else {
                journeyStopStart = mJourneyArray.get(0);
                journeyStopEnd = mJourneyArray.get(1);
            }
        }

        int normalIndex = 1;
        int rangeIndex = 200;

        // Stop codes in route order, so a code's index here equals the position of its first
        // appearance in mBusRoutes.
        ArrayList<String> addedStopCodes = new ArrayList<>();

        // Iterate and create the stop markers
        for (int i = 0; i < mBusRoutes.size(); i++) {

            BusStop route = mBusRoutes.get(i);

            // Create Google Map marker options
            LatLng pos = new LatLng(route.latitude, route.longitude);
            MarkerOptions options = new MarkerOptions();
            options.position(pos).title(route.stopDescription).snippet(route.stopCode);

            boolean active = false;

            // Check if user selected range, color markers accordingly
            if (mJourneyArray.size() == 2) {
                if (i >= journeyStopStart && i <= journeyStopEnd) {
                    // normalIndex equals i + 1 here and is the number painted on the icon.
                    options.zIndex(rangeIndex).icon(createMarkerIcon("bus_stop_seq_selected", normalIndex, false));
                    rangeIndex += 1;

                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(401.0F).icon(createMarkerIcon("bus_stop_seq_selected", normalIndex, true));
                        active = true;
                    }
                }
                else {
                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(400.0F).icon(createMarkerIcon("bus_stop_seq", normalIndex, true));
                        active = true;
                    }
                    else options.zIndex(normalIndex).icon(createMarkerIcon("bus_stop_seq", normalIndex, false));
                }
            }
            else {
                if (route.stopCode.equals(mCurrentBusStopCode)) {
                    options.zIndex(400.0F).icon(createMarkerIcon("bus_stop_seq", normalIndex, true));
                    active = true;
                }
                else options.zIndex(normalIndex).icon(createMarkerIcon("bus_stop_seq", normalIndex, false));
            }

            // On a repeated code the single icon chosen above is replaced by a dual one. The left
            // number is the first visit, searchIndex + 1, and the right is this one, i + 1.
            // Example: a code at positions 2 and 9 shows 3 and 10.
            if (addedStopCodes.contains(route.stopCode)) {
                // indexOf returns the first occurrence, so a third visit still pairs with the
                // first, not the second.
                int searchIndex = addedStopCodes.indexOf(route.stopCode);
                boolean isSearchRange = false;
                boolean isNormalRange = false;

                // With no range, start and end are -1 while both indices are at least 0, so
                // neither flag is set and the plain dual icon is used.
                if (searchIndex >= journeyStopStart && searchIndex <= journeyStopEnd) {
                    isSearchRange = true;
                }
                if (i >= journeyStopStart && i <= journeyStopEnd) {
                    isNormalRange = true;
                }

                // Both dual stops are in the range
                if (isSearchRange && isNormalRange) {
                    // Every dual branch advances rangeIndex, even the one where neither visit is
                    // in range.
                    options.zIndex(rangeIndex).icon(createDualMarkerIcon("bus_stop_dualseq_selected", searchIndex + 1, i + 1, false));
                    rangeIndex += 1;

                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(402.0F).icon(createDualMarkerIcon("bus_stop_dualseq_selected", searchIndex + 1, i + 1, true));
                        active = true;
                    }
                }

                // Search stop is in range, but not the other one
                else if (isSearchRange) {
                    options.zIndex(rangeIndex).icon(createDualMarkerIcon("bus_stop_dualseq_leftselected", searchIndex + 1, i + 1, false));
                    rangeIndex += 1;

                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(402.0F).icon(createDualMarkerIcon("bus_stop_dualseq_leftselected", searchIndex + 1, i + 1, true));
                        active = true;
                    }
                }

                // Normal stop is in range, but search stop is not
                else if (isNormalRange) {
                    options.zIndex(rangeIndex).icon(createDualMarkerIcon("bus_stop_dualseq_rightselected", searchIndex + 1, i + 1, false));
                    rangeIndex += 1;

                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        options.zIndex(402.0F).icon(createDualMarkerIcon("bus_stop_dualseq_rightselected", searchIndex + 1, i + 1, true));
                        active = true;
                    }
                }

                // Neither stops are in range
                else {
                    options.zIndex(rangeIndex).icon(createDualMarkerIcon("bus_stop_dualseq", searchIndex + 1, i + 1, false));
                    rangeIndex += 1;

                    if (route.stopCode.equals(mCurrentBusStopCode)) {
                        // The current stop's dual icon takes zIndex 400 when neither visit is in
                        // range, and 402 in the other three cases.
                        options.zIndex(400.0F).icon(createDualMarkerIcon("bus_stop_dualseq", searchIndex + 1, i + 1, true));
                        active = true;
                    }
                }
            }

            // The first visit's single marker stays on the map, so a repeated stop has two markers
            // at the same spot.
            final Marker marker = map.addMarker(options);
            marker.setTag(route.stopCode);

            if (active) marker.showInfoWindow();

            // Added after the check, so a code counts as repeated only from its second appearance
            // on.
            addedStopCodes.add(route.stopCode);
            normalIndex++;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded so MapView can release its own memory.
        mapView.onLowMemory();
    }

    /**
     * Paints text centred horizontally, with its baseline at 45% of the height, on a copy of the
     * drawable named iconName followed by colorIndex. Example: "bus_stop_seq" with colour 2 loads
     * "bus_stop_seq2".
     */
    private Bitmap createStopIcon(String text, String iconName, int colorIndex) {

        int stopId = context.getResources().getIdentifier(iconName + colorIndex, "drawable", context.getPackageName());

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), stopId);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Only the selected sequence icon gets the light text colour; every other name gets the
        // dark one.
        if (iconName.equals("bus_stop_seq_selected")) {
            paint.setColor(AppPreferences.getInstance().getLightColor());
        }
        else
            paint.setColor(AppPreferences.getInstance().getDarkColor());

        // 12 sp converted to pixels, so the number follows the user's font scale.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources()
                .getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("Helvetica Bold", Typeface.BOLD));

        // Decoded resource bitmaps are immutable, so drawing happens on a blank bitmap of the same
        // size and config with the original copied in.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas c = new Canvas(b);

        c.drawBitmap(bm, 0, 0, null);

        // For an icon 60 px wide and 80 px tall, the text is centred at x 30 with its baseline at
        // y 36.
        int xPos = (bm.getWidth() / 2);
        float yPos = bm.getHeight() * 0.45f;
        c.drawText(text, xPos, yPos, paint);

        return b;
    }

    /**
     * Paints two numbers at 25% and 75% of the width. The left number is light for the "selected"
     * and "leftselected" names and the right one for "selected" and "rightselected", so each
     * number's colour shows whether its visit is in range.
     */
    private Bitmap createDualStopIcon(String leftText, String rightText, String iconName, int colorIndex) {

        int stopId = context.getResources().getIdentifier(iconName + colorIndex, "drawable", context.getPackageName());

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), stopId);

        Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (iconName.equals("bus_stop_dualseq_selected") || iconName.equals("bus_stop_dualseq_leftselected")) {
            leftPaint.setColor(AppPreferences.getInstance().getLightColor());
        }
        else
            leftPaint.setColor(AppPreferences.getInstance().getDarkColor());

        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources()
                .getDisplayMetrics());
        leftPaint.setTextSize(textSize);
        leftPaint.setTextAlign(Paint.Align.CENTER);
        leftPaint.setTypeface(Typeface.create("Helvetica Bold", Typeface.BOLD));

        Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (iconName.equals("bus_stop_dualseq_selected") || iconName.equals("bus_stop_dualseq_rightselected")) {
            rightPaint.setColor(AppPreferences.getInstance().getLightColor());
        }
        else
            rightPaint.setColor(AppPreferences.getInstance().getDarkColor());

        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources()
                .getDisplayMetrics());
        rightPaint.setTextSize(textSize);
        rightPaint.setTextAlign(Paint.Align.CENTER);
        rightPaint.setTypeface(Typeface.create("Helvetica Bold", Typeface.BOLD));

        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas c = new Canvas(b);

        c.drawBitmap(bm, 0, 0, null);

        // Paint the left number
        float xPos = bm.getWidth() * 0.25f;
        float yPos = bm.getHeight() * 0.45f;
        c.drawText(leftText, xPos, yPos, leftPaint);

        // Paint the right number
        xPos = bm.getWidth() * .75f;
        yPos = bm.getHeight() * 0.45f;
        c.drawText(rightText, xPos, yPos, rightPaint);

        return b;
    }

    /**
     * A null num uses the drawable as it is, while a number is painted on through createStopIcon.
     * With isCurrent, the current-stop overlay is drawn underneath. The colour number is read
     * once, so the icon and overlay always match.
     */
    private BitmapDescriptor createMarkerIcon(String iconName, Integer num, boolean isCurrent) {

        // Create icon based on stop type (normal or range)
        BitmapDescriptor icon;
        int colorIndex = AppPreferences.getInstance().getColorNum();

        if (isCurrent) {
            Bitmap b;
            if (num != null) {
                b = createStopIcon(num.toString(), iconName, colorIndex);
            }
            else {
                // Decoded to a Bitmap, not passed by resource id, because the overlay step needs
                // pixels to draw on.
                int stopId = context.getResources().getIdentifier(iconName + colorIndex, "drawable", context.getPackageName());
                b = BitmapFactory.decodeResource(context.getResources(), stopId);
            }

            icon = BitmapDescriptorFactory.fromBitmap(overlayCurrentIcon(b, colorIndex));
        }
        else {
            if (num != null)
                icon = BitmapDescriptorFactory.fromBitmap(createStopIcon(num.toString(), iconName, colorIndex));
            else icon = BitmapDescriptorFactory.fromResource(context.getResources().getIdentifier(iconName + colorIndex, "drawable", context.getPackageName()));
        }

        return icon;
    }

    /**
     * Always builds a bitmap, since both numbers are painted; left and right must be non-null
     * because toString is called on them.
     */
    public BitmapDescriptor createDualMarkerIcon(String iconName, Integer left, Integer right, boolean isCurrent) {

        // Create icon based on stop type (normal or range)
        BitmapDescriptor icon;
        int colorIndex = AppPreferences.getInstance().getColorNum();

        if (isCurrent) {
            Bitmap b = createDualStopIcon(left.toString(), right.toString(), iconName, colorIndex);
            icon = BitmapDescriptorFactory.fromBitmap(overlayDualCurrentIcon(b, colorIndex));
        }
        else {
            icon = BitmapDescriptorFactory.fromBitmap(createDualStopIcon(left.toString(), right.toString(), iconName, colorIndex));
        }

        return icon;
    }

    /**
     * Overlay goes down first and the stop icon over it. The output takes the stop icon's size, so
     * any larger overlay is cut to it.
     */
    private Bitmap overlayCurrentIcon(Bitmap bm, int colorIndex) {

        int overlayId = context.getResources().getIdentifier("bus_stop_seq_current" + colorIndex, "drawable", context.getPackageName());
        Bitmap bmOverlay = BitmapFactory.decodeResource(context.getResources(), overlayId);

        Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(output);
        // An identity Matrix draws the overlay at the top-left corner with no scaling.
        canvas.drawBitmap(bmOverlay, new Matrix(), null);
        canvas.drawBitmap(bm, 0, 0, null);
        return output;
    }

    /**
     * Uses the same layering and clipping as overlayCurrentIcon, with the dual overlay drawable of
     * the same colour number.
     */
    private Bitmap overlayDualCurrentIcon(Bitmap bm, int colorIndex) {

        int overlayId = context.getResources().getIdentifier("bus_stop_dualseq_current" + colorIndex, "drawable", context.getPackageName());
        Bitmap bmOverlay = BitmapFactory.decodeResource(context.getResources(), overlayId);

        Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bmOverlay, new Matrix(), null);
        canvas.drawBitmap(bm, 0, 0, null);
        return output;
    }


    /**
     * Cycles icon1, icon2, icon3, icon2 at 500ms per step, a 2s loop, starting immediately, or at
     * onResume() if the screen is paused. It reposts itself without end and stops only when the
     * handler's callbacks are cleared, on a toggle click or in onPause().
     */
    private void animateMarkerIcons(final Marker marker, final BitmapDescriptor icon1, final BitmapDescriptor icon2, final BitmapDescriptor icon3) {
        final long duration = 500L;

        pulseLoop = new Runnable() {
            // step lives inside the Runnable, so when onResume reposts the same pulseLoop, the
            // animation continues from where it stopped.
            int step = 1;

            @Override
            public void run() {
                if (step == 1) {
                    marker.setIcon(icon1);
                    step = 2;
                }
                else if (step == 2) {
                    marker.setIcon(icon2);
                    step = 3;
                }
                else if (step == 3) {
                    marker.setIcon(icon3);
                    step = 4;
                }
                else if (step == 4) {
                    marker.setIcon(icon2);
                    step = 1;
                }

                // Reposting at the end of each run is what keeps the loop going.
                handler.postDelayed(this, duration);
            }

        };
        // Posting while not resumed would let onResume post it a second time, leaving two chains
        // that each advance the frames.
        if (isResumed()) handler.post(pulseLoop);
    }

    @Override
    public void onResume() {
        // MapView is resumed before the fragment's own onResume.
        mapView.onResume();
        super.onResume();
        // Starts again the pulse loop that onPause() stopped.
        if (pulseLoop != null) handler.post(pulseLoop);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Drops the loop's pending post but keeps pulseLoop itself, so onResume can start it
        // again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so MapView tears down with the fragment.
        mapView.onDestroy();
    }
}
