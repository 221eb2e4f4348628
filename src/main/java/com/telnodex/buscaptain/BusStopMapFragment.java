/*
 * Shows a map centred on one bus stop handed over through the fragment arguments, and fills in
 * nearby stops from Firebase as the user pans. onCreate reads the stop and the context,
 * onCreateView starts the MapView and asks for the map asynchronously, and onMapReady wires the
 * listeners, centres the camera and draws the main stop with a composite icon. Each time the
 * camera comes to rest at zoom 15.5 or closer, loadNearbyStops runs a GeoFire radius query and
 * hands each stop it finds to addMarker. markerCodes, shared by onMapReady and addMarker, keeps
 * any stop code from being drawn twice. Tapping an info window opens arrivals for the stop code
 * stored in that marker's snippet.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.UiSettings;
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
import java.util.List;

public class BusStopMapFragment extends Fragment implements OnMapReadyCallback {
    private StopInfo busStop;
    private Context context;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Stop codes already drawn on the current map; filled by onMapReady and addMarker and checked
     * with a linear contains before each new marker.
     */
    private ArrayList<String> markerCodes = new ArrayList<String>();

    /**
     * Stores the stop under the same key that onCreate reads back, so the two key strings must
     * stay identical.
     */
    public static BusStopMapFragment newInstance(final StopInfo busStop) {
        BusStopMapFragment fragment = new BusStopMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("ARG_CURRENT_BUS_STOP", busStop);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks two drawables by name from the preference colour number, so colour 2 gives
     * "bus_stop_icon2" and "bus_stop_seq_current2". The sequence image is drawn first and the
     * marker icon over it. It needs context, so it can only run after onCreate.
     */
    public Bitmap buildStopIcon() {
        Bitmap markerIcon, seqIcon;
        Integer iconColorNum = AppPreferences.getInstance().getColorNum();

        String BUS_STOP_ICON_STRING = "bus_stop_icon" + iconColorNum.toString();
        int iconResId = context.getResources().getIdentifier(BUS_STOP_ICON_STRING, "drawable", context.getPackageName());
        markerIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        String BUS_STOP_SEQ_STRING = "bus_stop_seq_current" + iconColorNum.toString();
        int seqResId = context.getResources().getIdentifier(BUS_STOP_SEQ_STRING, "drawable", context.getPackageName());
        seqIcon = BitmapFactory.decodeResource(context.getResources(), seqResId);


        // The output takes the marker icon's size and config, so any part of the sequence image
        // outside that area is cut off.
        Bitmap outImg = Bitmap.createBitmap(markerIcon.getWidth(), markerIcon.getHeight(), markerIcon.getConfig());
        Canvas canvas = new Canvas(outImg);
        canvas.drawBitmap(seqIcon, new Matrix(), null);
        canvas.drawBitmap(markerIcon, 0, 0, null);
        return outImg;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map_bus_stop, container, false);
        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView must receive onCreate with the saved state before getMapAsync and the other
        // lifecycle calls.
        mapView.onCreate(savedInstanceState);

        if (mapView != null) {
            mapView.getMapAsync(this);
        }

        // Only warns; the map is still set up and later queries simply return nothing while
        // offline.
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    /**
     * Radius is in kilometres, as GeoFire uses. Keys are gathered as they enter; once the query is
     * ready its listeners are removed and each stop is read once from "BusStop/<key>". Every call
     * builds a fresh query, and addMarker drops stops already on the map.
     */
    public void loadNearbyStops(double centerLat, double centerLon, double radius) {
        //query database
        final DatabaseReference busStopLocationRef = FirebaseDatabase.getInstance().getReference().child("BusStopLocation");
        GeoFire geoFire = new GeoFire(busStopLocationRef);

        final GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(centerLat, centerLon), radius);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            DatabaseReference busStopRef = FirebaseDatabase.getInstance().getReference().child("BusStop");
            // Belongs to this one query, so keys from earlier camera moves are not fetched again.
            List<String> stopKeys = new ArrayList<String>();

            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                stopKeys.add(key);
            }

            @Override
            public void onKeyExited(String key) {
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
                // Dropping the listeners on error means this call adds no markers.
                geoQuery.removeAllListeners();
            }


            @Override
            public void onKeyMoved(String key, GeoLocation location) {
            }

            @Override
            public void onGeoQueryReady() {
                // The keys are all in, so the query is no longer needed.
                geoQuery.removeAllListeners();
                if (stopKeys.size() > 0) {
                    for (String stopKey : stopKeys) {
                        // One single-value read per key, so markers appear in whatever order the
                        // reads return.
                        busStopRef.child(stopKey).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Keys with no matching BusStop record are skipped.
                                if (dataSnapshot.exists()) {
                                    StopInfo stopInfo = new StopInfo(dataSnapshot);
                                    addMarker(stopInfo);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Assumes the fragment was built through newInstance; without arguments, args is null.
        busStop = args.getParcelable("ARG_CURRENT_BUS_STOP");

        ((MainActivity) getActivity()).setTitle(getString(R.string.title_bus_stop_location));
        // Captured here for buildStopIcon, addMarker and the info window; addMarker checks it for
        // null because database callbacks can arrive late.
        context = getContext();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // A fresh map has no markers, so codes from a previous map must not block redrawing them.
        markerCodes.clear();

        // The my-location layer and button are turned on only when GPS is available.
        if (NetworkGpsChecker.isGpsAvailable(context)) {
            this.googleMap.setMyLocationEnabled(true);

            UiSettings settings = this.googleMap.getUiSettings();
            settings.setMyLocationButtonEnabled(true);
        }

        this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

            @Override

            public boolean onMyLocationButtonClick() {
                // Centres on LocationTracker's last fix rather than the map's own location.
                // Returning true consumes the click, so the default camera move does not also run.
                if (LocationTracker.getInstance().lastLocation != null) {
                    Location location = LocationTracker.getInstance().lastLocation;
                    LatLng coords = new LatLng(location.getLatitude(), location.getLongitude());
                    BusStopMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coords, 16.5f));
                }
                return true;

            }

        });


        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Because this returns a full view, the map uses it for the whole window and
                // getInfoContents is never consulted.
                View v = View.inflate(context, R.layout.view_custom_info_window, null);
                TextView infoWindowTitle = (TextView) v.findViewById(R.id.info_window_title);
                infoWindowTitle.setText(marker.getTitle());
                TextView infoWindowMsg = (TextView) v.findViewById(R.id.info_window_msg);
                infoWindowMsg.setText(marker.getSnippet());
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        //set on click
        this.googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // The snippet carries the stop code, set for the main marker in onMapReady and for
                // nearby ones in addMarker.
                mainActivity.showFragment(BusArrivalsFragment.newInstance(marker.getSnippet(), false), true);
            }
        });

        this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {
                double centerLat = BusStopMapFragment.this.googleMap.getCameraPosition().target.latitude;
                double centerLon = BusStopMapFragment.this.googleMap.getCameraPosition().target.longitude;

                // Zoom 16 and above queries 0.6 km, from 15.5 up to 16 queries 0.8 km, and below
                // 15.5 nothing is loaded. At zoom 15.7, for example, the radius is 0.8 km.
                if (BusStopMapFragment.this.googleMap.getCameraPosition().zoom >= 16) {
                    loadNearbyStops(centerLat, centerLon, 0.6);
                } else if (BusStopMapFragment.this.googleMap.getCameraPosition().zoom >= 15.5) {
                    loadNearbyStops(centerLat, centerLon, 0.8);
                }
            }
        });


        // For zooming automatically to the location of the marker
        LatLng coords = new LatLng(busStop.latitude, busStop.longitude);
        // Zoom 16.5 lies in the 0.6 km band, so the idle listener set above loads nearby stops as
        // soon as this move settles.
        BusStopMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 16.5f));

        //set bus stop icon
        Bitmap icon = buildStopIcon();
        MarkerOptions stopMarkerOptions = new MarkerOptions().position(coords).title(busStop.description);
        stopMarkerOptions.snippet(busStop.stopCode);
        // zIndex 1 keeps the selected stop drawn above nearby markers, which keep the default of
        // 0.
        stopMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).zIndex(1.0f);
        //add marker for centred bus stop
        this.googleMap.addMarker(stopMarkerOptions).showInfoWindow();
        // Recording the code stops the nearby query from placing a second marker on the selected
        // stop.
        markerCodes.add(busStop.stopCode);

    }

    /**
     * Nearby stops get the plain colour icon without the sequence overlay that buildStopIcon adds.
     */
    public void addMarker(StopInfo stopInfo) {
        //check if marker has already been rendered -> prevents duplicates
        if (markerCodes.contains(stopInfo.stopCode) || context == null) {
            return;
        }

        LatLng coords = new LatLng(stopInfo.latitude, stopInfo.longitude);

        Integer iconColorNum = AppPreferences.getInstance().getColorNum();
        String BUS_STOP_ICON_STRING = "bus_stop_icon" + iconColorNum.toString();
        int resId = context.getResources().getIdentifier(BUS_STOP_ICON_STRING, "drawable", context.getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resId);
        //set bus stop icon
        googleMap.addMarker(new MarkerOptions().position(coords).title(stopInfo.description).snippet(stopInfo.stopCode).icon(BitmapDescriptorFactory.fromBitmap(icon)));
        markerCodes.add(stopInfo.stopCode);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Each lifecycle callback below is forwarded to the MapView, which needs them to manage
        // its resources.
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        // The MapView is resumed before super.onResume, while in onPause and onDestroy the super
        // call runs first.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
