/*
 * Shows how long until the bus reaches the stop saved for an alighting alert, or an empty-screen
 * tip when no alert is saved. On every start, setUpViews reads the saved alert from AppPreferences
 * and fetches the service from the Firebase "BusService" node. It then fetches each of the
 * service's stops from "BusRoute", and once all have arrived it sorts them by sequence and sets
 * routeReady. updateArrivalTime matches currentLocation, which LocationTracker feeds through
 * onLocation, to the nearest stop between startIndex and endIndex. It then shows a minute estimate
 * from estimateMinutes, "Arrived." or an off-route message.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.model.BusService;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NotificationAlightingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Implements LocationTracker.LocationCallback so that onCreate can register this instance to
 * receive location fixes.
 */
public class NotificationAlightingFragment extends android.support.v4.app.Fragment implements LocationTracker.LocationCallback{
    private Context context;

    private TextView alightingTitle, alightingTime;
    private View rootView;
    private RelativeLayout progressLayout;

    private Location currentLocation;
    private HashMap<String, String> alightingParams;
    private String stopCode, serviceKey;
    /**
     * atFinalStop lets the alighting stop itself count as the nearest stop; it turns true once the
     * prior-stop trigger preference is set and stays true until setUpViews resets it. routeReady
     * is true only while busStops is complete and sorted.
     */
    private boolean atFinalStop, routeReady;
    /**
     * startIndex and endIndex come from the saved alert and are positions in busStops after
     * sorting by sequence; updateArrivalTime scans that inclusive range. lastIndex is the nearest
     * stop found by the previous update, -1 before the first.
     */
    private int startIndex, endIndex, lastIndex = -1;
    private ArrayList<BusStop> busStops = new ArrayList<>();
    private ImageButton refreshButton;
    /**
     * Time of the last accepted refresh tap, in SystemClock.elapsedRealtime milliseconds.
     */
    private long lastRefresh = 0;
    private RelativeLayout contentLayout;
    private ImageView emptyScreenTip;

    private void setUpViews(){
        // Reset on every start, so a route from an earlier visit is neither shown nor mixed with
        // the stops fetched below.
        routeReady = false;
        atFinalStop = false;
        busStops.clear();

        alightingParams = AppPreferences.getInstance().getAlightBusStop();
        // With no saved alert the fetch and the rest of the view setup are skipped, including the
        // lookups at the end of this method.
        if (alightingParams.isEmpty()){
            contentLayout.setVisibility(View.GONE);
            emptyScreenTip.setVisibility(View.VISIBLE);
            return;
        }
        RelativeLayout busStopLayout = (RelativeLayout) rootView.findViewById(R.id.bus_stop_layout);
        busStopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stopCode is assigned further down in this method, and that happens before any
                // tap can be handled.
                if (!stopCode.isEmpty())
                    ((MainActivity)context).showFragment(BusArrivalsFragment.newInstance(stopCode, false), true);
            }
        });
        Button deleteNotifications = (Button) rootView.findViewById(R.id.deleteAlightAlert);
        deleteNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the alert service and deletes both stored alert entries, then switches to
                // the empty-screen tip in place without running setUpViews again.
                Intent intent = new Intent(getActivity(), NotificationAlightingService.class);
                getActivity().stopService(intent);
                AppPreferences.getInstance().removePreference("ALIGHT_BUS_STOP");
                AppPreferences.getInstance().removePreference("ALIGHT_PRIOR_STOP_TRIGGER");

                contentLayout.setVisibility(View.GONE);
                emptyScreenTip.setVisibility(View.VISIBLE);
            }
        });
        refreshButton = (ImageButton) rootView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 1000 ms of the last accepted one are ignored, so rapid taps do not
                // stack spins and recomputations.
                if (SystemClock.elapsedRealtime() - lastRefresh >= 1000){
                    lastRefresh = SystemClock.elapsedRealtime();
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.full_rotation));
                    // Only once the stops have loaded: routeReady, or atFinalStop after "Arrived."
                    // has cleared routeReady.
                    if (routeReady || atFinalStop) updateArrivalTime();
                }
            }
        });

        //load the stops along the service's route
        serviceKey = alightingParams.get(context.getString(R.string.hashmap_key_alight_service_key));
        // Both indices are stored as strings in the saved alert; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        startIndex = Integer.parseInt(alightingParams.get(context.getString(R.string.hashmap_key_alight_start_index)));
        endIndex = Integer.parseInt(alightingParams.get(context.getString(R.string.hashmap_key_alight_end_index)));

        final DatabaseReference serviceRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusService");
        final DatabaseReference routeRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusRoute");
        serviceRef.child(serviceKey).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot serviceSnapshot) {
                if (serviceSnapshot.exists()) {
                    final BusService service = new BusService(serviceSnapshot);
                    // Each route key is fetched on its own and the answers arrive in any order,
                    // which is why the stops are sorted only after the last one is in.
                    for (final String routeKey : service.routes.keySet()) {
                        routeRef.child(routeKey).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                            @Override
                            public void onDataChange(com.google.firebase.database.DataSnapshot stopSnapshot) {
                                if (stopSnapshot.exists()) {
                                    BusStop busStop = new BusStop(stopSnapshot);
                                    // Skips a stop already in the list, so a repeated answer does
                                    // not add to the count checked next.
                                    if (!busStops.contains(busStop)) busStops.add(busStop);
                                    // The list is complete when it holds one stop per route key.
                                    // Only then do the positions mean anything, since
                                    // updateArrivalTime reads busStops by index.
                                    if (busStops.size() == service.routes.size()){
                                        //sort from first stop to last stop
                                        Collections.sort(busStops, new Comparator() {

                                            public int compareBySequence(BusStop left, BusStop right) {
                                                // Ascending by sequence, so index 0 is the first
                                                // stop of the route; for example, sequences 3, 1, 2
                                                // sort to 1, 2, 3.
                                                return Integer.valueOf(left.sequence).compareTo(Integer.valueOf(right.sequence));
                                            }

                                            @Override
                                            public int compare(Object lhs, Object rhs) {
                                                return compareBySequence((BusStop) lhs, (BusStop) rhs);
                                            }
                                        });
                                        routeReady = true;
                                        updateArrivalTime();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

            }
        });

        //set views
        String serviceNumber = alightingParams.get(context.getString(R.string.hashmap_key_alight_service_num));
        String busDescription = alightingParams.get(context.getString(R.string.hashmap_key_alight_stop_description));
        stopCode = alightingParams.get(context.getString(R.string.hashmap_key_alight_stop_code));
        String roadName = alightingParams.get(context.getString(R.string.hashmap_key_alight_stop_road_name));

        TextView busServiceNum = (TextView) rootView.findViewById(R.id.bus_service_num);
        busServiceNum.setText(serviceNumber);
        TextView busDescText = (TextView) rootView.findViewById(R.id.bus_stop_description);
        busDescText.setText(busDescription);
        busDescText.setTextColor(AppPreferences.getInstance().getDarkColor());
        TextView broadStopCodeAndRoadName = (TextView) rootView.findViewById(R.id.bus_stop_code_road_name);
        broadStopCodeAndRoadName.setText(stopCode + "  " + roadName);

        final LinearLayout routeLayout = (LinearLayout) rootView.findViewById(R.id.view_map_route_layout);

        routeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until the stops are loaded and sorted, because the map screen receives
                // busStops together with the start and end positions into it.
                if (routeReady) {
                    routeLayout.setBackgroundColor(Color.WHITE);
                    ArrayList<Integer> indices = new ArrayList<>();
                    indices.add(startIndex);
                    indices.add(endIndex);
                    routeLayout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                    ((MainActivity) getActivity()).showFragment(RouteMapFragment.newInstance(stopCode, busStops, indices, false), true);
                }
            }
        });

        // These are looked up last, but still before any listener callback or tap can call
        // updateArrivalTime, which uses progressLayout and both text views.
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);
        alightingTitle = (TextView) rootView.findViewById(R.id.alightingTitle);
        alightingTime = (TextView) rootView.findViewById(R.id.alightingTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the root, content and empty-tip views are bound here; setUpViews binds the rest,
        // and onStart runs it on every start.
        rootView = inflater.inflate(R.layout.fragment_notification_alighting, container, false);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.layout);
        emptyScreenTip = (ImageView) rootView.findViewById(R.id.empty_screen_tip);

        return rootView;
    }

    /**
     * Reads busStops by position from startIndex to endIndex, so it must only run once the route
     * has loaded.
     */
    public void updateArrivalTime(){
        progressLayout.setVisibility(View.VISIBLE);
        if (currentLocation != null){
            // Once the prior-stop trigger is set, the alighting stop becomes a candidate below,
            // and the flag stays set for later updates.
            if (AppPreferences.getInstance().isAlightPriorStopTrigger()){
                atFinalStop = true;
            }
            // -1 marks "nothing found yet" for all three trackers.
            int closestIndex = -1;
            float closestDistance = -1;
            double maxDistanceDif = -1;
            for (int i = startIndex; i <= endIndex; i++) {
                BusStop x = busStops.get(i);
                if (i != endIndex){
                    // Tracks the largest gap between consecutive stops in the range, in
                    // BusStop.distance units; below, it sets the tolerance for being on the route.
                    double distDiff = busStops.get(i + 1).distance - x.distance;
                    if (maxDistanceDif == -1 || (distDiff > maxDistanceDif)) maxDistanceDif = distDiff;
                }
                Location location = new Location("");
                location.setLatitude(x.latitude);
                location.setLongitude(x.longitude);
                // Straight-line distance in metres from the current fix to this stop.
                float dif = currentLocation.distanceTo(location);
                if (closestDistance == -1 || (dif < closestDistance)) {
                    // The alighting stop is a candidate only when atFinalStop is set, so before
                    // the trigger the nearest candidate always lies before the alighting stop.
                    if (i != endIndex || atFinalStop) {
                        closestDistance = dif;
                        closestIndex = i;
                    }
                }
            }
            // Scales the largest gap by 1000 and adds 100 so it can be compared with the metre
            // distance. For example, a largest gap of 0.8 gives 900, so being 450 m from the
            // nearest stop counts as being on the route.
            double approxDistanceToTravel = (maxDistanceDif * 1000) + 100;
            //close to destination (ends at the last stop only if final stop reached)
            if (closestIndex == endIndex && atFinalStop){
                // Clearing routeReady stops onLocation and onResume() from recomputing, so "Arrived."
                // stays on screen.
                routeReady = false;
                String readyString = "Arrived.";
                SpannableString readyText = new SpannableString(readyString);
                readyText.setSpan(new RelativeSizeSpan(1.5f), 0, readyString.length(), 0);
                alightingTime.setText(readyText);
                alightingTime.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.capacity_green));
            }else if (closestDistance < approxDistanceToTravel){
                String totalMinutes = estimateMinutes(closestIndex) + " min";
                // The span enlarges only the number: for "12 min", lastIndexOf(" ") is 2, so
                // characters 0 and 1 are drawn 1.5 times larger.
                int numberEnd = totalMinutes.lastIndexOf(" ");
                SpannableString arrivalString = new SpannableString(totalMinutes);
                arrivalString.setSpan(new RelativeSizeSpan(1.5f), 0, numberEnd, 0);
                alightingTime.setText(arrivalString);
            }else{
                //too far from every stop on the route
                alightingTime.setText("You are not on this bus route.");
            }
            // rotate the refresh icon when the closest stop changes
            if (lastIndex != closestIndex && context != null)
                refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.full_rotation));
            // Remembered so that the icon spins only when the nearest stop changes, not on every
            // fix.
            lastIndex = closestIndex;
        }else{
            // No fix yet: the title and time are replaced, while routeReady and atFinalStop keep
            // their values.
            alightingTitle.setText("Unable to determine current location. Please try again later.");
            alightingTime.setText("");
        }
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLocation(Location l) {
        currentLocation = l;
        // A fix that arrives before the route is ready is stored, and the first update after
        // loading uses it.
        if (routeReady) updateArrivalTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here, before onCreateView and onStart need it.
        context = getContext();
        // Seeds the location with the tracker's last known fix, so the first update need not wait
        // for a new one.
        if (LocationTracker.getInstance().lastLocation != null)
            currentLocation = LocationTracker.getInstance().lastLocation;

        LocationTracker.getInstance().setCallback(this);
    }

    /**
     * Adds up a rounded-up minute count for each gap from closestIndex to endIndex. For example, a
     * gap of 1.5 off the listed roads gives ceil(1.5 / 22.5 * 60) = 4, and a gap of 3 gives ceil(3
     * / 45 * 60) = 4. Because each gap is rounded up, many short gaps add more minutes than their
     * combined length would.
     */
    public int estimateMinutes(int closestIndex){
        ArrayList<String> slowRoads = new ArrayList<>(Arrays.asList("pie", "aye", "ecp", "cte", "tpe", "kpe", "sle", "bke", "kje", "mce"));
        double minutes = 0.0, distance;
        // Returns 0 when closestIndex equals endIndex, because the loop body never runs.
        for (int i = closestIndex; i < endIndex; i++) {
            //on one of these roads, or for gaps of 3 or more, average 45km/h else 22.5km/h
            if (slowRoads.contains(busStops.get(i).stopRoad.toLowerCase()) ||
                    slowRoads.contains((busStops.get(i + 1)).stopRoad.toLowerCase())) {
                distance = (busStops.get(i + 1)).distance - (busStops.get(i)).distance;
                minutes += Math.ceil((distance / 45)*60);
            } else {
                distance = (busStops.get(i + 1)).distance - (busStops.get(i)).distance;
                if (distance >= 3)
                    minutes += Math.ceil((distance / 45)*60);
                else
                    minutes += Math.ceil((distance / 22.5)*60);
            }
        }
         return (int)minutes;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Reloads the saved alert and the route on every start, so a change made on another screen
        // shows up on return.
        setUpViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first start routeReady is still false here, since the route fetch begun in
        // onStart has not answered yet; later resumes recompute from the latest fix.
        if (routeReady) updateArrivalTime();
    }
}
