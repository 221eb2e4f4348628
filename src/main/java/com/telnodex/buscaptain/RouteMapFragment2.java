/*
 * Shows one bus service's route on a Google map, centred on the stop the screen was opened for,
 * and draws the next arriving bus as an animated marker. onCreate reads the stop and service key
 * from the arguments, the arrival URL from manifest metadata and two Firebase database paths.
 * onCreateView starts the map, and onMapReady loads the service, then each route stop, sorts the
 * stops by sequence, draws them and requests arrivals. The toggle button redraws the map,
 * switching between plain pins and numbered sequence pins. A shared Handler runs the bus icon
 * loop, which onPause stops and onResume starts again.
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
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.model.BusService;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;
import com.telnodex.buscaptain.shared.RequestManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Built through newInstance so that its arguments hold the stop and the service key. The map needs
 * each lifecycle call passed on to the MapView, as the methods near the end do.
 */
public class RouteMapFragment2 extends Fragment implements OnMapReadyCallback {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_CURRENT_BUS_STOP = "ARG_CURRENT_BUS_STOP";
    private static final String ARG_BUS_SERVICE_KEY = "ARG_BUS_SERVICE_KEY";

    /**
     * Set in onCreate from getContext() and used for resources, toasts and requests. The
     * info-window click casts it to MainActivity.
     */
    private Context context;
    private MapView mapView;
    private GoogleMap googleMap;

    private ImageButton toggleButton;

    /**
     * The stop the map centres on. Its stop code decides which marker gets the highlight, zIndex
     * 400 and an open info window, and arrivals are requested for it.
     */
    private StopInfo currentStop;

    /**
     * serviceRef points at BusService and routeRef at BusRoute. onMapReady reads one service, then
     * one BusRoute child per route key.
     */
    private DatabaseReference serviceRef;
    private DatabaseReference routeRef;

    /**
     * Filled by the BusRoute callbacks and sorted by sequence once complete, then read by both
     * marker builders. A route that visits a stop twice holds that stop twice.
     */
    private ArrayList<BusStop> routeStops = new ArrayList<>();
    private String serviceKey;
    /**
     * The part of serviceKey before the first hyphen, used in the title and in the arrival URL.
     */
    private String serviceNumber;
    /**
     * Format string from the manifest metadata key BusArrivalByServiceURL, which fetchBusArrivals
     * fills with the stop code and the service number.
     */
    private String busArrivalUrl;

    /**
     * Cleared when an arrival request starts and set once the reply draws a bus. A reply that
     * leaves it false shows a toast.
     */
    private boolean arrivalLoaded = true;
    /**
     * True means the next tap shows sequence pins. The map starts with plain pins, so this starts
     * true.
     */
    private boolean sequenceMode = true;

    /**
     * Runs the bus icon loop. onPause and the toggle remove every pending callback from it.
     */
    private android.os.Handler handler = new android.os.Handler();
    /**
     * The bus marker's icon loop, kept so that onResume() can start it again after onPause()
     * stopped it. Null while no bus marker is drawn.
     */
    private Runnable busIconLoop;
    /**
     * The last arrival request sent. A newer one cancels it, so that only one reply draws a bus.
     */
    private BusStopRequest arrivalRequest;

    /**
     * Lays the icon over the bus_stop_seq_current drawable of the same colour number, in a new
     * bitmap the size of the icon. The highlight is drawn first, at the origin and without
     * scaling, so it sits under the icon, and any part of it beyond the icon's size is cut off.
     */
    private Bitmap composeCurrentIcon(Bitmap icon, int colorNum) {
        int currentIconID = context.getResources().getIdentifier("bus_stop_seq_current" + colorNum, "drawable", context.getPackageName());
        Bitmap currentIcon = BitmapFactory.decodeResource(context.getResources(), currentIconID);

        Bitmap bmOverlay = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(currentIcon, new Matrix(), null);
        canvas.drawBitmap(icon, 0, 0, null);

        return bmOverlay;
    }

    /**
     * Draws nums centred at a quarter of the width and seq at three quarters, with the baseline at
     * 45% of the height. For a 120 x 80 px base, that is x = 30 and 90 and y = 36. The iconPrefix
     * value decides which side gets the light colour: "selected" lights both, "leftselected" the
     * left and "rightselected" the right.
     */
    private Bitmap createDualSequenceIcon(String nums, String seq, String iconPrefix, int colorNum) {
        // The resource name is the prefix plus the colour number, so bus_stop_dualseq and 2 give
        // bus_stop_dualseq2. getIdentifier looks the drawable up by that name at run time.
        int resID = context.getResources().getIdentifier(iconPrefix + colorNum, "drawable", context.getPackageName());
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resID);

        //Create Paint object
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (iconPrefix.equals("bus_stop_dualseq_selected") || iconPrefix.equals("bus_stop_dualseq_leftselected"))
            paint.setColor(AppPreferences.getInstance().getLightColor());
        else
            paint.setColor(AppPreferences.getInstance().getDarkColor());
        // Converts 12 sp to pixels and truncates to an int. At a scaled density of 2.625 that is
        // 31.5, so 31 px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("Helvetica Bold", Typeface.BOLD));

        // The right number has its own Paint so that its colour can differ from the left one.
        Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (iconPrefix.equals("bus_stop_dualseq_selected") || iconPrefix.equals("bus_stop_dualseq_rightselected"))
            rightPaint.setColor(AppPreferences.getInstance().getLightColor());
        else
            rightPaint.setColor(AppPreferences.getInstance().getDarkColor());
        int rightTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
        rightPaint.setTextSize(rightTextSize);
        rightPaint.setTextAlign(Paint.Align.CENTER);
        rightPaint.setTypeface(Typeface.create("Helvetica Bold", Typeface.BOLD));

        // Decoded resources are immutable, so the text goes onto a new mutable bitmap of the same
        // size and config, with the base drawn onto it first.
        Bitmap bmOverlay = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bm, 0, 0, null);
        canvas.drawText(nums, bm.getWidth() * 0.25f, bm.getHeight() * 0.45f, paint);
        canvas.drawText(seq, bm.getWidth() * 0.75f, bm.getHeight() * 0.45f, rightPaint);

        return bmOverlay;
    }

    /**
     * Builds a pin that shows a stop's first and later sequence numbers. For the current stop, the
     * dual highlight is laid beneath it. The colour number is read from AppPreferences on each
     * call, so new icons follow the chosen colour.
     */
    public BitmapDescriptor createDualStopIcon(String iconPrefix, Integer stopNums, Integer stopSeq, boolean isCurrentStop) {
        BitmapDescriptor pinIcon;

        int colorNum = AppPreferences.getInstance().getColorNum();
        if (isCurrentStop) {
            pinIcon = BitmapDescriptorFactory.fromBitmap(composeDualCurrentIcon(createDualSequenceIcon(stopNums.toString(), stopSeq.toString(), iconPrefix, colorNum), colorNum));
        } else {
            pinIcon = BitmapDescriptorFactory.fromBitmap(createDualSequenceIcon(stopNums.toString(), stopSeq.toString(), iconPrefix, colorNum));
        }
        return pinIcon;
    }

    /**
     * Draws one number centred across the width, with the baseline at 45% of the height: for a 60
     * x 80 px base, x = 30 and y = 36. The text is light only for the bus_stop_seq_selected
     * prefix. This fragment passes bus_stop_seq, so its numbers are dark.
     */
    private Bitmap createSequenceIcon(String num, String iconPrefix, int colorNum) {
        int resID = context.getResources().getIdentifier(iconPrefix + colorNum, "drawable", context.getPackageName());
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resID);

        //Create Paint object
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (iconPrefix.equals("bus_stop_seq_selected"))
            paint.setColor(AppPreferences.getInstance().getLightColor());
        else
            paint.setColor(AppPreferences.getInstance().getDarkColor());
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("Helvetica Bold", Typeface.BOLD));

        Bitmap bmOverlay = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bm, 0, 0, null);
        // bm.getWidth() / 2 is integer division, so an odd width of 61 gives x = 30.
        canvas.drawText(num, bm.getWidth() / 2, bm.getHeight() * 0.45f, paint);

        return bmOverlay;
    }

    /**
     * Picks the pin for one stop. A null stopNum gives the bare drawable named by prefix and
     * colour number, such as bus_stop_icon plus 3; otherwise the number is drawn on it. Composing
     * the highlight under the current stop needs a Bitmap, so that drawable is decoded rather than
     * loaded with fromResource.
     */
    private BitmapDescriptor createStopIcon(String iconPrefix, Integer stopNum, boolean isCurrentStop) {
        BitmapDescriptor pinIcon;

        int colorNum = AppPreferences.getInstance().getColorNum();
        if (isCurrentStop) {
            Bitmap current;
            if (stopNum != null)
                current = createSequenceIcon(stopNum.toString(), iconPrefix, colorNum);
            else {
                int iconID = context.getResources().getIdentifier(iconPrefix + colorNum, "drawable", context.getPackageName());
                current = BitmapFactory.decodeResource(context.getResources(), iconID);
            }
            pinIcon = BitmapDescriptorFactory.fromBitmap(composeCurrentIcon(current, colorNum));
        } else {
            if (stopNum != null)
                pinIcon = BitmapDescriptorFactory.fromBitmap(createSequenceIcon(stopNum.toString(), iconPrefix, colorNum));
            else {
                int iconID = context.getResources().getIdentifier(iconPrefix + colorNum, "drawable", context.getPackageName());
                pinIcon = BitmapDescriptorFactory.fromResource(iconID);
            }

        }
        return pinIcon;
    }

    /**
     * Draws one unnumbered pin per route stop, in list order. Other stops get a zIndex equal to
     * their position (1, 2, 3 and so on), so later stops draw above earlier ones where pins
     * overlap. The current stop gets 400 and its info window opened. The tag holds the stop code
     * for the info-window click.
     */
    private void addStopMarkers() {
        boolean currentStop;
        int stopSeqNum = 1;
        for (int i = 0; i < routeStops.size(); i++) {
            BusStop stop = routeStops.get(i);
            LatLng latLng = new LatLng(stop.latitude, stop.longitude);
            MarkerOptions options = new MarkerOptions();
            options.position(latLng).title(stop.stopDescription).snippet(stop.stopCode);

            // Compares with the field this.currentStop, which the local boolean of the same name
            // hides.
            if (stop.stopCode.equals(this.currentStop.stopCode)) {
                options.zIndex(400f).icon(createStopIcon("bus_stop_icon", null, true));
                currentStop = true;
            } else {
                options.zIndex(stopSeqNum).icon(createStopIcon("bus_stop_icon", null, false));
                currentStop = false;
            }
            stopSeqNum++;

            Marker stopMarker = googleMap.addMarker(options);
            stopMarker.setTag(stop.stopCode);
            // The map shows one info window at a time. If the current stop occurs twice in the
            // list, the later visit's window is the one left open.
            if (currentStop) stopMarker.showInfoWindow();
        }
    }

    /**
     * Draws a numbered pin per route stop, numbered by its place in the sorted list from 1.
     * addedStopCodes holds each code seen so far, repeats included, so indexOf gives the list
     * index of the first visit. Example: a stop at indexes 2 and 7 first gets a pin showing 3,
     * then at index 7 a dual pin showing 3 and 8.
     */
    private void addSequenceMarkers() {
        boolean currentStop;
        int stopSeqNum = 1;
        ArrayList<String> addedStopCodes = new ArrayList<>();
        // Starts at 200 and rises by one for each repeated visit. It is passed to options.zIndex in
        // place of stopSeqNum.
        int dualSeqNum = 200;

        for (int i = 0; i < routeStops.size(); i++) {
            // Reset for each stop, since only the current stop's marker should open its info
            // window.
            currentStop = false;
            BusStop stop = routeStops.get(i);
            LatLng latLng = new LatLng(stop.latitude, stop.longitude);
            MarkerOptions options = new MarkerOptions();
            options.position(latLng).title(stop.stopDescription).snippet(stop.stopCode);

            if (stop.stopCode.equals(this.currentStop.stopCode)) {
                options.zIndex(400f).icon(createStopIcon("bus_stop_seq", stopSeqNum, true));
                currentStop = true;
            } else {
                options.zIndex(stopSeqNum).icon(createStopIcon("bus_stop_seq", stopSeqNum, false));
            }

            // A stop visited twice on the route shows both of its sequence numbers
            if (addedStopCodes.contains(stop.stopCode)) {
                // Only the later visit gets the dual pin. The first visit keeps its single pin at
                // the same position, under a lower zIndex as long as its sequence number is below
                // 200.
                int firstVisitIndex = addedStopCodes.indexOf(stop.stopCode);
                options.zIndex(dualSeqNum).icon(createDualStopIcon("bus_stop_dualseq", firstVisitIndex + 1, i + 1, false));
                dualSeqNum++;
                // A repeat of the current stop goes back to zIndex 400 and gets the dual current
                // highlight instead.
                if (stop.stopCode.equals(this.currentStop.stopCode)) {
                    options.zIndex(400f).icon(createDualStopIcon("bus_stop_dualseq", firstVisitIndex + 1, i + 1, true));
                    currentStop = true;
                }
            }

            Marker stopMarker = googleMap.addMarker(options);
            stopMarker.setTag(stop.stopCode);
            if (currentStop) {
                stopMarker.showInfoWindow();
            }

            // Added after the check, so a stop's first visit never finds itself.
            addedStopCodes.add(stop.stopCode);
            stopSeqNum++;
        }
    }

    // Cycles the marker icon every 500 ms until the handler's callbacks are removed
    private void animateMarkerIcons(final Marker marker,
                                    final BitmapDescriptor icon1,
                                    final BitmapDescriptor icon2,
                                    final BitmapDescriptor icon3) {
        // Replaces the field, so onResume() restarts only the newest loop.
        busIconLoop = new Runnable() {
            // Runs icons in the order 1, 2, 3, 2 and then repeats. One cycle lasts 2 seconds, and
            // icon2 shows twice in each cycle. Every call starts its own loop, or leaves it for
            // onResume() while the screen is paused.
            int step = 1;

            @Override
            public void run() {
                if (step == 1) {
                    marker.setIcon(icon1);
                    step = 2;
                } else if (step == 2) {
                    marker.setIcon(icon2);
                    step = 3;
                } else if (step == 3) {
                    marker.setIcon(icon3);
                    step = 4;
                } else if (step == 4) {
                    marker.setIcon(icon2);
                    step = 1;
                }

                handler.postDelayed(this, 500);
            }
        };
        // Posted only while resumed, because a loop posted after onPause() would not be removed.
        // Otherwise the kept field waits for onResume().
        if (isResumed()) handler.post(busIconLoop);

    }

    /**
     * Requests arrivals for the current stop and this service. When the first bus listed has a
     * location, it draws that bus above every stop pin and moves the camera to fit both. This is
     * called after the first drawing of stops and on each toggle, both times when the map holds no
     * bus marker.
     */
    private void fetchBusArrivals() {
        arrivalLoaded = false;
        // An earlier reply still due would draw a second bus. The map was just cleared or made, so
        // no earlier bus marker is left for onResume() to animate.
        if (arrivalRequest != null) arrivalRequest.cancel();
        busIconLoop = null;

        // String.format fills the URL's arguments in order: the stop code, then the service
        // number.
        String url = String.format(busArrivalUrl, this.currentStop.stopCode, this.serviceNumber);
        BusStopRequest jsonRequest = new BusStopRequest(context, com.android.volley.Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        BusArrivals arrivalInfo = BusArrivalParser.parseNextBus(response);
                        // Only the first bus is used. It is drawn when its latitude is not zero
                        // and its position is 0; any other reply leaves arrivalLoaded false.
                        if (arrivalInfo != null && !arrivalInfo.buses.isEmpty()) {
                            Bus firstBus = arrivalInfo.buses.get(0);
                            if (firstBus.latitude != 0 && firstBus.position == 0) {
                                LatLng busLatLng = new LatLng(firstBus.latitude, firstBus.longitude);
                                // zIndex 403 puts the bus above the current stop's 400 and every
                                // other pin. The info window adapter and click listener both check
                                // the tag string to treat this marker apart.
                                Marker currentBusMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(busLatLng)
                                        .title("Next Arriving Bus")
                                        .zIndex(403f)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_1)));
                                currentBusMarker.setTag("Next Arriving Bus");

                                BitmapDescriptor busIcon1 = BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_1);
                                BitmapDescriptor busIcon2 = BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_2);
                                BitmapDescriptor busIcon3 = BitmapDescriptorFactory.fromResource(R.drawable.bus_icon_3);
                                // The marker already starts with icon 1, which matches the loop's
                                // first frame.
                                animateMarkerIcons(currentBusMarker, busIcon1, busIcon2, busIcon3);

                                arrivalLoaded = true;

                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                //the include method will calculate the min and max bound.
                                builder.include(new LatLng(currentStop.latitude, currentStop.longitude));
                                builder.include(busLatLng);
                                // A top padding of 90 dp is set for the bounds move and reset
                                // right after it, and the bounds get a 50 dp margin. At a density
                                // of 3, these are 270 px and 150 px.
                                googleMap.setPadding(0,(int)(90* context.getResources().getDisplayMetrics().density),0,0);

                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), (int) (50 * context.getResources().getDisplayMetrics().density)));
                                googleMap.setPadding(0, 0, 0, 0);
                            }
                        }

                        // Checked on every reply, so each reply without a drawn bus gives one
                        // toast.
                        if (!arrivalLoaded) {
                            Toast.makeText(context, "Bus location not available yet.", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            // Errors change nothing on the map, and arrivalLoaded stays false.
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
            }
        });
        // Kept so that the next fetchBusArrivals() can cancel it before its reply arrives.
        arrivalRequest = jsonRequest;
        RequestManager.getInstance(context).addToRequestQueue(jsonRequest);
    }

    /**
     * Puts the stop as a Parcelable and the service key as a string into the arguments. The
     * framework keeps arguments when it recreates the fragment, so onCreate reads them from there.
     */
    public static RouteMapFragment2 newInstance(StopInfo currentBusStop, String serviceKey) {
        RouteMapFragment2 fragment = new RouteMapFragment2();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CURRENT_BUS_STOP, currentBusStop);
        args.putString(ARG_BUS_SERVICE_KEY, serviceKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_map_route, container, false);

        toggleButton = (ImageButton) v.findViewById(R.id.toggleRouteDisplay);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until onMapReady there is no map to redraw, so an early tap does nothing.
                if (googleMap == null) return;
                toggleButton.setEnabled(false);
                // Stops the bus icon loop first, since googleMap.clear() removes the bus marker it
                // animates.
                handler.removeCallbacksAndMessages(null);
                googleMap.clear();
                // Starts the request before drawing. Its reply comes in a later callback, so the
                // new bus marker is added after these stop pins.
                fetchBusArrivals();
                // The button background shows the mode now drawn: stop_sequence_on for numbered
                // pins, stop_sequence_off for plain ones.
                if (sequenceMode) {
                    addSequenceMarkers();
                    toggleButton.setBackgroundResource(R.drawable.stop_sequence_on);
                    sequenceMode = false;
                } else {
                    addStopMarkers();
                    toggleButton.setBackgroundResource(R.drawable.stop_sequence_off);
                    sequenceMode = true;
                }
                toggleButton.setEnabled(true);
            }
        });

        // A new map has no bus marker yet, so a loop kept from an earlier view is dropped.
        busIconLoop = null;
        mapView = (MapView) v.findViewById(R.id.map);
        // MapView needs its onCreate passed on with the saved state before getMapAsync. onMapReady
        // runs once the map can be used.
        mapView.onCreate(savedInstanceState);
        if(mapView != null) {
            mapView.getMapAsync(this);
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentStop = getArguments().getParcelable(ARG_CURRENT_BUS_STOP);
        serviceKey = getArguments().getString(ARG_BUS_SERVICE_KEY);
        if (serviceKey != null) {
            // Takes the text before the first hyphen, so a key of 12-1 gives 12.
            int index = serviceKey.indexOf("-");
            serviceNumber = serviceKey.substring(0, index);
        }
        ((MainActivity)getActivity()).setTitle(getString(R.string.title_bus_route)+" - "+serviceNumber);

        // Set here, before onCreateView, so the click listener and icon builders can use it.
        context = getContext();
        try {
            // Reads the URL from the application's manifest metadata. A missing package or a null
            // metadata bundle lands in the catch, which sets an empty URL.
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            busArrivalUrl = bundle.getString("BusArrivalByServiceURL");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            busArrivalUrl = "";
        }

        // Only warns. The Firebase paths are set up whatever the network state.
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }
        serviceRef = FirebaseDatabase.getInstance().getReference().child("BusService");
        routeRef = FirebaseDatabase.getInstance().getReference().child("BusRoute");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Kept for the toggle, which does nothing until this is set.
        googleMap = map;

        // The location dot and its button appear only when LocationTracker reports location as
        // enabled.
        if (LocationTracker.getInstance().isLocationEnabled()) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // Returning true consumes the tap, so the map's own move to the location does not run. The
        // camera goes to LocationTracker's last fix at zoom 16.5, or stays put when there is none.
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                if (LocationTracker.getInstance().lastLocation != null) {
                    Location userLocation = LocationTracker.getInstance().lastLocation;
                    LatLng userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 16.5f));
                }

                return true;
            }
        });

        // Stop markers get the custom layout with title and snippet. For the bus marker,
        // getInfoWindow and getInfoContents both return null, so the map falls back to its default
        // window showing the bus title.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                String tag = (String) marker.getTag();
                View view = null;

                if (tag == null || !tag.equals("Next Arriving Bus")) {
                    view = View.inflate(context, R.layout.view_custom_info_window, null);
                    ((TextView) view.findViewById(R.id.info_window_title)).setText(marker.getTitle());
                    ((TextView) view.findViewById(R.id.info_window_msg)).setText(marker.getSnippet());
                }

                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Opens BusArrivalsFragment for the stop code in the tag. The bus marker and untagged
        // markers do nothing.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                String tag = (String) marker.getTag();
                if (tag != null && !tag.equals("Next Arriving Bus")) {
                    MainActivity activity = (MainActivity) context;
                    activity.showFragment(BusArrivalsFragment.newInstance(tag, false), true);
                }
            }
        });

        LatLng currentStopLatLng = new LatLng(this.currentStop.latitude, this.currentStop.longitude);
        // Centres on the current stop at zoom 15 straight away, before any route data arrives.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentStopLatLng, 15f));

        // Reads the service once, and each of its route keys then triggers one read of BusRoute.
        // Those replies can arrive in any order, so the stops are sorted and drawn only once the
        // list is as long as the route key set.
        serviceRef.child(serviceKey).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot serviceSnapshot) {
                if (serviceSnapshot.exists()) {
                    final BusService busService = new BusService(serviceSnapshot);
                    // Emptied before the per-route reads start, so the size check below counts
                    // only this service's stops.
                    routeStops.clear();

                    for (String routeKey : busService.routes.keySet()) {
                        routeRef.child(routeKey).addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot stopSnapshot) {
                                if (stopSnapshot.exists()) {
                                    routeStops.add(new BusStop(stopSnapshot));
                                }

                                // Each read checks the count, and the read that brings it up to
                                // the number of route keys sorts, draws plain pins and fetches
                                // arrivals. A snapshot that does not exist adds nothing to the
                                // count.
                                if (routeStops.size() == busService.routes.keySet().size()) {
                                    // Sort stops by their sequence on the route
                                    Collections.sort(routeStops, new Comparator() {
                                        // The raw Comparator's compare(Object, Object) casts and
                                        // calls this typed overload. Integer.compare avoids the
                                        // overflow that subtracting sequences could cause, and
                                        // Collections.sort is stable, so equal sequences keep
                                        // their read order.
                                        public int compare(BusStop s1, BusStop s2) {
                                            return Integer.compare(s1.sequence, s2.sequence);
                                        }

                                        @Override
                                        public int compare(Object obj1, Object obj2) {
                                            return compare((BusStop)obj1, (BusStop)obj2);
                                        }
                                    });

                                    // Plain pins match sequenceMode's starting value of true.
                                    addStopMarkers();
                                    fetchBusArrivals();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /* Map Lifecycle */

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView needs low-memory events passed on to it.
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
        // Starts again the bus icon loop that onPause() stopped.
        if (busIconLoop != null) handler.post(busIconLoop);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Removes every pending callback, which stops the bus icon loop while busIconLoop stays
        // set for onResume().
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes destroy on to the MapView after the fragment's own onDestroy.
        mapView.onDestroy();
    }

    /**
     * Uses the same layering as composeCurrentIcon, but with the bus_stop_dualseq_current
     * highlight under the dual pins of the current stop. The result has the dual icon's size.
     */
    private Bitmap composeDualCurrentIcon(Bitmap icon, int colorNum) {
        int currentIconID = context.getResources().getIdentifier("bus_stop_dualseq_current" + colorNum, "drawable", context.getPackageName());
        Bitmap currentIcon = BitmapFactory.decodeResource(context.getResources(), currentIconID);

        Bitmap bmOverlay = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(currentIcon, new Matrix(), null);
        canvas.drawBitmap(icon, 0, 0, null);

        return bmOverlay;
    }

}
