/*
 * Shows a map of bus stops around the device's location, using GeoFire queries over a Firebase
 * Realtime Database. Location updates from the LocationTracker singleton reach onLocation, which
 * centers the camera and runs searchNearbyStops. That search doubles its radius round by round
 * until stops turn up, loads their records, sorts them by distance and highlights the nearest with
 * a composite marker. Separately, every time the camera settles at zoom 15.5 or closer,
 * loadStopsAround adds plain markers for the surrounding stops. The shared autoCenter flag stops
 * automatic selection once the user picks a stop, and onResume chooses between the map and a
 * screen asking for location access.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves both as the map-ready callback and as LocationTracker's callback; onCreate registers it
 * with the tracker so updates arrive in onLocation.
 */
public class BusStopMapFragment2 extends Fragment implements OnMapReadyCallback, LocationTracker.LocationCallback {

    private RelativeLayout progressLayout;
    private MapView mapView;
    private ScrollView noLocationView;
    private TextView statusText;
    private Button enableLocationButton;
    /**
     * Set in onResume only when location is unavailable: true means the GPS provider is on and
     * only app permission is lacking, so the button opens app settings instead of location
     * settings.
     */
    private boolean gpsEnabled;

    /**
     * Last location handled by onLocation, also seeded from the tracker in onMapReady; null makes
     * the next update center without animation.
     */
    private Location lastLocation;
    private GoogleMap map;
    /**
     * Stop codes already drawn as plain markers by addStopMarker, used to skip duplicates;
     * onMapReady clears it because a new map starts with no markers.
     */
    private ArrayList<String> markerIds = new ArrayList<>();
    private Context activity;
    /**
     * True until the user taps a marker or its info window; while true, searches pick the nearest
     * stop, and once false searchNearbyStops does nothing and onMapReady restores selectedMarker
     * instead.
     */
    private boolean autoCenter = true;
    /**
     * Set by onResume while autoCenter holds, so the next update with a known lastLocation
     * recenters with animation instead of going through the 20 m test.
     */
    private boolean initialCenterPending = false;

    /**
     * Starting search radius in kilometres, parsed in onCreate.
     */
    private double radius;
    /**
     * Number of search rounds allowed; with limit 3 and radius r the rounds use r, 2r and 4r.
     */
    private int searchLimit;

    /**
     * Highlighted marker from showSelectedStop; its snippet holds the stop code, which lets a new
     * search keep the highlight when it lands on the same stop.
     */
    private Marker selectedMarker;

    /**
     * Takes no arguments; configuration comes from resources and the tracker in onCreate.
     */
    public static BusStopMapFragment2 newInstance() {
        BusStopMapFragment2 fragment = new BusStopMapFragment2();
        return fragment;
    }

    /**
     * The depth argument counts the rounds left: an empty result with depth - 1 > 0 runs again at
     * twice the radius, so depth 3 and 0.5 km try 0.5, 1.0 and 2.0 km. Each empty round also moves
     * the camera to the location and hides the spinner.
     */
    private void searchNearbyStops(final Location location, final int depth, final double radius) {
        if (autoCenter) {

            DatabaseReference busStopLocationRef = FirebaseDatabase.getInstance().getReference().child("BusStopLocation");
            GeoFire geoFire = new GeoFire(busStopLocationRef);

            GeoLocation searchCenter = new GeoLocation(location.getLatitude(), location.getLongitude());

            // radius in km
            final GeoQuery locationQuery = geoFire.queryAtLocation(searchCenter, radius);
            // Each query gets its own listener, so the key list, record reference and read counter
            // belong to this one round.
            locationQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                DatabaseReference busStopRef = FirebaseDatabase.getInstance().getReference().child("BusStop");

                List<String> stopIds = new ArrayList<>();
                // Counts every answered read, including snapshots that fail the check and
                // cancelled reads, so the completion test below fires once per full batch.
                int loadedCount = 0;

                @Override
                public void onKeyEntered(String key, GeoLocation location) {
                    // Keys pile up until onGeoQueryReady; exits and moves are ignored because
                    // listeners are removed after the first ready event.
                    stopIds.add(key);
                }

                @Override
                public void onKeyExited(String key) {
                }

                @Override
                public void onKeyMoved(String key, GeoLocation location) {
                }

                @Override
                public void onGeoQueryError(DatabaseError dbError) {
                    // The search ends here, with no stop selected.
                    locationQuery.removeAllListeners();
                    // Hides the spinner that onResume showed, since no later step will.
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onGeoQueryReady() {
                    // The keys are all in, so the query is no longer needed.
                    locationQuery.removeAllListeners();

                    boolean stopsFound = true;

                    // increase the radius before doing the search again
                    if (stopIds.isEmpty()) {
                        stopsFound = false;
                        // With depth 1 this is false, so the last round stops here.
                        if (depth - 1 > 0) {
                            searchNearbyStops(location, depth - 1, radius * 2);
                        }
                    }

                    if (stopsFound) {

                        // Record reads answer asynchronously and in any order, so selection waits
                        // until the counter shows every key has answered.
                        final List<StopInfo> stops = new ArrayList<>();

                        for (String stopId : stopIds) {
                            this.busStopRef.child(stopId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A null snapshot comes from onCancelled below and adds no
                                    // stop.
                                    if (dataSnapshot != null && dataSnapshot.exists()) {
                                        StopInfo stop = new StopInfo(dataSnapshot);
                                        stops.add(stop);
                                    }

                                    loadedCount++;
                                    // once every stop has been fetched, select the one closest to the
                                    // location, unless the user has picked a stop meanwhile
                                    if (loadedCount == stopIds.size() && autoCenter) {

                                        // Distances are in metres from each stop to the search
                                        // location; each comparison also stores the truncated
                                        // distance in stopIndex of both stops, so 123.9 m becomes
                                        // 123.
                                        Collections.sort(stops, new Comparator() {
                                            public int compareStops(StopInfo s1, StopInfo s2) {

                                                float[] results1 = new float[1];
                                                float[] results2 = new float[1];

                                                Location.distanceBetween(
                                                    s1.latitude, s1.longitude,
                                                    location.getLatitude(), location.getLongitude(),
                                                    results1
                                                );

                                                Location.distanceBetween(
                                                    s2.latitude, s2.longitude,
                                                    location.getLatitude(), location.getLongitude(),
                                                    results2
                                                );

                                                s1.stopIndex = (int) results1[0];
                                                s2.stopIndex = (int) results2[0];

                                                // Ascending order puts the nearest stop first.
                                                return Float.compare(results1[0], results2[0]);
                                            }

                                            @Override
                                            public int compare(Object o1, Object o2) {
                                                return compareStops((StopInfo) o1, (StopInfo) o2);
                                            }
                                        });

                                        // With no stop record behind any key, no stop is selected.
                                        if (stops.isEmpty()) {
                                            progressLayout.setVisibility(View.GONE);
                                            return;
                                        }

                                        StopInfo selectedStop = stops.get(0);
                                        LatLng newLatLng = new LatLng(selectedStop.latitude, selectedStop.longitude);

                                        // The camera goes to the nearest stop, not to the user, at
                                        // the zoom this class uses everywhere.
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 16.5f));
                                        progressLayout.setVisibility(View.GONE);

                                        // An existing highlight on the same stop code, compared
                                        // without case, is left alone; a different one is removed
                                        // before the new one is drawn.
                                        if (selectedMarker != null) {
                                            if (!selectedMarker.getSnippet().equalsIgnoreCase(selectedStop.stopCode)) {
                                                selectedMarker.remove();
                                                showSelectedStop(newLatLng, selectedStop.description, selectedStop.stopCode);
                                            }
                                        } else {
                                            showSelectedStop(newLatLng, selectedStop.description, selectedStop.stopCode);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError dbError) {
                                    // A failed read is counted as a missing record.
                                    onDataChange(null);
                                }
                            });
                        }
                    } else if (autoCenter) {
                        // No stops in this round, so the camera jumps to the user's location.
                        LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 16.5f));
                        progressLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Moves the camera, then starts a full search with the configured radius and round limit.
     */
    private void centerOnLocation(Location location, boolean animate) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (animate) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f));
        }
        searchNearbyStops(location, searchLimit, radius);
    }

    /**
     * Adds a highlight marker with the composite icon; zIndex 1 draws it above the plain markers.
     * It overwrites selectedMarker without removing the old one, so callers remove that first. The
     * info window opens at once through the adapter set in onMapReady.
     */
    private void showSelectedStop(LatLng latLng, String name, String code) {
        selectedMarker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .title(name)
                .snippet(code)
                .icon(BitmapDescriptorFactory.fromBitmap(createStopIcon()))
                .zIndex(1.0f));

        selectedMarker.showInfoWindow();
    }

    /**
     * Inflates the layout and forwards onCreate to the MapView, which needs every lifecycle call
     * forwarded; the map itself is requested in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_view, container, false);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progressBarLayout);

        //Create MapView for Map
        mapView = (MapView) view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);

        noLocationView = (ScrollView) view.findViewById(R.id.no_location_view);
        statusText = (TextView) view.findViewById(R.id.text_display);
        enableLocationButton = (Button) view.findViewById(R.id.enable_location_service);

        // Which settings screen opens depends on gpsEnabled as set by the last onResume.
        enableLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsEnabled) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // Switches the host's bottom navigation to item 3; the cast assumes the host is
        // MainActivity.
        TextView favText = (TextView) view.findViewById(R.id.favourite_text);
        favText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).selectTab(((MainActivity) activity).bottomNav.getMenu().getItem(3), null, false);
            }
        });

        // Same as above, for bottom navigation item 4.
        TextView searchText = (TextView) view.findViewById(R.id.search_text);
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).selectTab(((MainActivity) activity).bottomNav.getMenu().getItem(4), null, false);
            }
        });

        return view;
    }

    /**
     * Fills the viewed area with plain markers. Unlike searchNearbyStops it ignores autoCenter,
     * leaves the spinner alone and draws each record as soon as it arrives, and addStopMarker
     * drops duplicates.
     */
    public void loadStopsAround(double centerLat, double centerLng, double radius) {
        DatabaseReference busStopLocationRef = FirebaseDatabase.getInstance().getReference().child("BusStopLocation");
        GeoFire geoFire = new GeoFire(busStopLocationRef);

        GeoLocation searchCenter = new GeoLocation(centerLat, centerLng);

        // radius in km
        final GeoQuery locationQuery = geoFire.queryAtLocation(searchCenter, radius);
        locationQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            DatabaseReference busStopRef = FirebaseDatabase.getInstance().getReference().child("BusStop");
            List<String> stopIds = new ArrayList<>();

            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                stopIds.add(key);
            }

            @Override
            public void onKeyExited(String key) {
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
            }

            @Override
            public void onGeoQueryError(DatabaseError dbError) {
                // An error just ends the query, with no markers added.
                locationQuery.removeAllListeners();
            }

            @Override
            public void onGeoQueryReady() {
                // The keys are all in, so the query is no longer needed.
                locationQuery.removeAllListeners();
                if (stopIds.size() > 0) {
                    for (String stopId : stopIds) {
                        busStopRef.child(stopId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    StopInfo stop = new StopInfo(dataSnapshot);
                                    addStopMarker(stop);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError dbError) {
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Ignored while detached. The first location centers without animation, a pending recenter
     * after onResume animates, and otherwise a new search runs only after a move of more than 20 m
     * from the previous update. Steps of 15 m each never trigger a search, because lastLocation is
     * updated every time.
     */
    @Override
    public void onLocation(Location location) {
        if (activity != null && this.isAdded()) {
            if (this.map != null) {
                if (this.lastLocation == null) {
                    centerOnLocation(location, false);
                } else {
                    if (initialCenterPending) {
                        initialCenterPending = false;
                        centerOnLocation(location, true);
                    } else {
                        if (location.distanceTo(this.lastLocation) > 20) // about 0.02 km
                        {
                            searchNearbyStops(location, this.searchLimit, this.radius);
                        }
                    }
                }
            }
            this.lastLocation = location;
        }
    }

    /**
     * Sets the host's title, reads the search settings and registers for location updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity) getActivity()).setTitle(getString(R.string.title_bus_stops_nearby));
        this.activity = getContext();

        // Read as a string and parsed, so the radius may be fractional.
        this.radius = Double.parseDouble(getResources().getString(R.string.nearbyBusStopRadius));
        this.searchLimit = getResources().getInteger(R.integer.search_query_limit);

        LocationTracker.getInstance().setCallback(this);
    }

    /**
     * Runs after each getMapAsync from onResume: it wires the listeners, then either centers on
     * the tracker's last location or restores the user's chosen stop.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.markerIds.clear();

        // The my-location layer and button are enabled only when GPS is available.
        if (NetworkGpsChecker.isGpsAvailable(this.activity)) {
            this.map.setMyLocationEnabled(true);
            this.map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // User clicks on the my location button
        GoogleMap.OnMyLocationButtonClickListener myLocationButtonListener = new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                LocationTracker tracker = LocationTracker.getInstance();
                if (tracker.lastLocation != null) {
                    Location location = tracker.lastLocation;
                    LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 16.5f));
                }
                // Returning true consumes the click so the map's default camera move does not run
                // as well; with no tracked location nothing happens.
                return true;
            }
        };

        this.map.setOnMyLocationButtonClickListener(myLocationButtonListener);

        // User clicks a marker
        GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A manual pick ends automatic selection for the rest of this fragment's life.
                autoCenter = false;
                LatLng newLatLng = marker.getPosition();

                String name = marker.getTitle();
                String code = marker.getSnippet();

                if (selectedMarker != null) { selectedMarker.remove();}
                showSelectedStop(newLatLng, name, code);

                // Returning false keeps the map's default handling of the click.
                return false;
            }
        };

        this.map.setOnMarkerClickListener(markerClickListener);

        GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = View.inflate(activity, R.layout.view_custom_info_window, null);
                ((TextView) v.findViewById(R.id.info_window_title)).setText(marker.getTitle());
                ((TextView) v.findViewById(R.id.info_window_msg)).setText(marker.getSnippet());

                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };

        this.map.setInfoWindowAdapter(infoWindowAdapter);

        GoogleMap.OnInfoWindowClickListener moreArrivalsInfoListener = new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                autoCenter = false;
                // Kept so onMapReady can recenter on this stop when the fragment comes back; the
                // snippet holds the stop code passed to the arrivals screen.
                selectedMarker = marker;

                ((MainActivity) activity).showFragment(BusArrivalsFragment.newInstance(marker.getSnippet(), false), true);
            }
        };

        this.map.setOnInfoWindowClickListener(moreArrivalsInfoListener);

        GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                double centerLat = map.getCameraPosition().target.latitude;
                double centerLng = map.getCameraPosition().target.longitude;

                // Zoom 16 or more loads within 0.6 km, from 15.5 up to 16 within 0.8 km, and below
                // 15.5 nothing loads; at zoom 15.7 the radius is 0.8 km.
                if (map.getCameraPosition().zoom >= 16.0) {
                    loadStopsAround(centerLat, centerLng, 0.6d);
                } else if (map.getCameraPosition().zoom >= 15.5) {
                    loadStopsAround(centerLat, centerLng, 0.8d);
                }
            }
        };

        this.map.setOnCameraIdleListener(cameraIdleListener);

        // If the tracker has no location yet, centering waits for onLocation.
        if (autoCenter) {
            if (LocationTracker.getInstance().lastLocation != null) {
                this.lastLocation = LocationTracker.getInstance().lastLocation;
                centerOnLocation(this.lastLocation, false);
            }
        } else {
            // Markers do not carry over to a new map, so the highlight is redrawn from the saved
            // marker's position, title and snippet.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker.getPosition(), 16.5f));
            showSelectedStop(selectedMarker.getPosition(), selectedMarker.getTitle(), selectedMarker.getSnippet());

            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Skips stops already drawn and calls after the context is gone. The icon drawable is named
     * from the color preference, so color 2 selects bus_stop_icon2.
     */
    public void addStopMarker(StopInfo stop) {
        if (!markerIds.contains(stop.stopCode) && activity != null) {
            LatLng newLatLng = new LatLng(stop.latitude, stop.longitude);

            // change the custom icon before adding
            Integer colorNum = AppPreferences.getInstance().getColorNum();
            int resId = activity.getResources().getIdentifier("bus_stop_icon" + colorNum.toString(), "drawable", activity.getPackageName());
            Bitmap stopIcon = BitmapFactory.decodeResource(activity.getResources(), resId);

            MarkerOptions stopMarkerOptions = new MarkerOptions()
                    .position(newLatLng)
                    .title(stop.description)
                    .snippet(stop.stopCode)
                    .icon(BitmapDescriptorFactory.fromBitmap(stopIcon));

            this.map.addMarker(stopMarkerOptions);
            this.markerIds.add(stop.stopCode);
        }
    }

    // Draws the stop icon on top of the current-stop highlight
    public Bitmap createStopIcon() {
        // The same color number picks both the stop icon and its highlight.
        Integer colorNum = AppPreferences.getInstance().getColorNum();
        int resId = activity.getResources().getIdentifier("bus_stop_icon" + colorNum.toString(), "drawable", activity.getPackageName());
        Bitmap stopIcon = BitmapFactory.decodeResource(activity.getResources(), resId);

        resId = activity.getResources().getIdentifier("bus_stop_seq_current" + colorNum.toString(), "drawable", activity.getPackageName());
        Bitmap seqIcon = BitmapFactory.decodeResource(activity.getResources(), resId);

        // The canvas takes the stop icon's size and config, so any part of the highlight outside
        // those bounds is cut off.
        Bitmap combinedBitmap = Bitmap.createBitmap(stopIcon.getWidth(), stopIcon.getHeight(), stopIcon.getConfig());

        Canvas canvas = new Canvas(combinedBitmap);
        // The highlight is drawn first, at the origin, so the stop icon lands on top.
        canvas.drawBitmap(seqIcon, new Matrix(), null);
        canvas.drawBitmap(stopIcon, 0, 0, null);

        return combinedBitmap;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded because the MapView needs every lifecycle call.
        mapView.onLowMemory();
    }

    /**
     * Without network only a toast is shown and the views stay as they were. With GPS the map and
     * spinner show and the map is requested again; without it, the message and button depend on
     * whether the GPS provider is on.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (NetworkGpsChecker.isNetworkAvailable(activity)) {
            boolean gpsAvailable = NetworkGpsChecker.isGpsAvailable(activity);

            mapView.setVisibility(gpsAvailable ? View.VISIBLE : View.GONE);
            progressLayout.setVisibility(gpsAvailable ? View.VISIBLE : View.GONE);
            noLocationView.setVisibility(gpsAvailable ? View.GONE : View.VISIBLE);

            if (gpsAvailable) {
                if (autoCenter) {
                    // Only while autoCenter holds, so a stop the user picked is not replaced.
                    this.initialCenterPending = true;
                }

                mapView.getMapAsync(this);
            } else {
                LocationManager locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
                // An enabled provider means the missing piece is the app's location permission
                // rather than the location service.
                this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                statusText.setText(
                    !this.gpsEnabled ? "You have turned off Location services." +
                        " To automatically locate nearby bus stops, enable Location."
                                     : "You have disallowed Location access for Bus Captain." +
                        " To automatically locate nearby bus stops, allow Location access in app permissions."
                );

                enableLocationButton.setText(this.gpsEnabled ? "Go to App Info" : "Turn on Location");
            }
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded to the MapView, as with every lifecycle call.
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the MapView can release the map.
        mapView.onDestroy();
    }
}
