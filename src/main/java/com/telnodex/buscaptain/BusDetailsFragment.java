package com.telnodex.buscaptain;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;

import com.telnodex.buscaptain.adapters.BusStopAdapter;
import com.telnodex.buscaptain.dialog.AlightAlertDialog;
import com.telnodex.buscaptain.dialog.OperatingHoursDialog;
import com.telnodex.buscaptain.model.BusService;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.LocationTracker;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

/**
 * <p>
 * A fragment that shows the bus details of the selected bus service.
 * This fragment can be retrieved by calling the {@link #newInstance(String, String)} to
 * create a new instance with the bus service number and stop code passed in as
 * parameters of the fragment.
 * </p>
 */

public class BusDetailsFragment extends android.support.v4.app.Fragment implements View.OnClickListener, View.OnTouchListener {

    // Constants for passing arguments to this fragment
    private static final String ARG_BUS_SERVICE_KEY = "ARG_BUS_SERVICE_KEY";
    private static final String ARG_CURRENT_BUS_STOP_CODE = "ARG_CURRENT_BUS_STOP_CODE";

    // Layout of this fragment
    private TextView serviceNumView, originView, destinationView;
    private Button directionButton;
    private ListView routeListView;
    private RelativeLayout progressLayout, routeListProgressLayout;
    private LinearLayout operatingHoursLayout, viewMapRouteLayout;

    // Reference to Firebase database node
    private DatabaseReference busServiceRef, busRouteRef;

    // Default values
    private String busServiceKey, currentStopCode, selectedStopCode;
    /**
     * loaded is false from the start of loadRoutes until populateRoutes finishes, so the onStart()
     * override can redraw from routeStops without a fetch only when it is true. reverseNext true
     * means the next direction switch loads the opposite direction of busService; false means it
     * goes back to busService's own direction.
     */
    private boolean loaded = false, reverseNext = true;

    // Other variables
    private Context context;
    private BusStopAdapter routeAdapter;
    private BusService busService;
    private ArrayList<BusStop> routeStops = new ArrayList<>();
    /**
     * Indices in routeStops whose stop code equals selectedStopCode. After populateRoutes it is
     * never empty, because selectedStopCode is always taken from routeStops. Its first entry
     * drives scrolling and is handed to the alight dialog.
     */
    private ArrayList<Integer> selectedIndices = new ArrayList<>();
    private float density;
    /**
     * Empty strings rather than null, so the equals checks in populateRoutes work when no alight
     * alert is stored. directionLabel stays null until updateDirectionButton sets it.
     */
    private String alightServiceNum = "", alightStopCode = "", directionLabel;

    // To manage the multiple selection of routes
    private int startIndex, endIndex;
    /**
     * Route positions in the order clicked, with 0, 1 or 2 entries and never sorted. They are
     * passed unchanged to RouteMapFragment.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * True once two different stops are chosen. The next route click then clears the range and
     * starts a new selection.
     */
    private boolean selectionLocked = false;

    // For controlling touch events to minimise double clicks
    private long lastClickTime = 0;
    /**
     * Reset on ACTION_DOWN and raised once a move leaves touchBounds. A release after that does
     * not click.
     */
    boolean touchOutside;
    /**
     * Bounds of the touched view in its parent's coordinates, recorded on ACTION_DOWN.
     */
    private Rect touchBounds;

    public BusDetailsFragment() {
    }

    /**
     * Returns a new instance of this fragment with the bus service number and stop code
     * passed in as parameters.
     *
     * @param busServiceKey  The bus service number.
     * @param stopCode The bus stop code.
     * @return A new instance of fragment BusDetailsFragment.
     */
    public static BusDetailsFragment newInstance(String busServiceKey, String stopCode) {
        // stopCode may be null; populateRoutes then selects the first stop of the route.
        BusDetailsFragment fragment = new BusDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BUS_SERVICE_KEY, busServiceKey);
        args.putString(ARG_CURRENT_BUS_STOP_CODE, stopCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bus_details, container, false);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progressBarLayout);
        progressLayout.setVisibility(View.VISIBLE);

        RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.toplayout);
        // Rounds a 1 dp outline to whole pixels. Density 1.5 gives 2.0, so 2 px; density 2.75
        // gives 3.25, so 3 px. density must already be set; at 0 the stroke is 0 px.
        int backgroundOutlineWidth = (int) (1 * density + 0.5f);
        // The top layout's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable gradientDrawable = (GradientDrawable) topLayout.getBackground();
        gradientDrawable.setStroke(backgroundOutlineWidth, AppPreferences.getInstance().getDarkColor());

        serviceNumView = (TextView) view.findViewById(R.id.serviceNum);
        serviceNumView.setBackgroundColor(AppPreferences.getInstance().getDarkColor());

        originView = (TextView) view.findViewById(R.id.busOrigin);
        originView.setTextColor(AppPreferences.getInstance().getDarkColor());

        destinationView = (TextView) view.findViewById(R.id.busDestination);
        destinationView.setTextColor(AppPreferences.getInstance().getDarkColor());

        View separatorLine = view.findViewById(R.id.separatorLine);
        separatorLine.setBackgroundColor(AppPreferences.getInstance().getDarkColor());

        View separatorLine1 = view.findViewById(R.id.separatorLine1);
        separatorLine1.setBackgroundColor(AppPreferences.getInstance().getDarkColor());

        View separatorLine2 = view.findViewById(R.id.separatorLine2);
        separatorLine2.setBackgroundColor(AppPreferences.getInstance().getDarkColor());

        directionButton = (Button) view.findViewById(R.id.routeDirection);
        directionButton.setOnClickListener(this);
        // These three controls stay disabled until populateRoutes has filled the route, because
        // their handlers read busService and routeStops.get(0).
        directionButton.setEnabled(false);

        operatingHoursLayout = (LinearLayout) view.findViewById(R.id.operating_hours_layout);
        operatingHoursLayout.setOnTouchListener(this);
        operatingHoursLayout.setOnClickListener(this);
        operatingHoursLayout.setEnabled(false);

        viewMapRouteLayout = (LinearLayout) view.findViewById(R.id.view_map_route_layout);
        viewMapRouteLayout.setOnTouchListener(this);
        viewMapRouteLayout.setOnClickListener(this);
        viewMapRouteLayout.setEnabled(false);

        TextView busStopLabel = (TextView) view.findViewById(R.id.busStopLabel);
        busStopLabel.setTextColor(AppPreferences.getInstance().getDarkColor());

        TextView planRouteLabel = (TextView) view.findViewById(R.id.planRouteLabel);
        planRouteLabel.setTextColor(AppPreferences.getInstance().getDarkColor());

        routeListProgressLayout = (RelativeLayout) view.findViewById(R.id.busRouteListView_progressBarlayout);
        routeListView = (ListView) view.findViewById(R.id.busRouteListView);
        // routeStops is handed to the adapter and is only changed in place (clear, add, sort),
        // never reassigned. The list given here therefore stays the one being filled.
        routeAdapter = new BusStopAdapter(context, R.layout.item_bus_details,
                routeStops, routeSelectionListener);
        routeListView.setAdapter(routeAdapter);
        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens arrivals for that stop. Range and alight taps are handled
                // separately, through routeSelectionListener.
                BusStop busStopItem = (BusStop) parent.getItemAtPosition(position);
                ((MainActivity) getActivity()).showFragment(BusArrivalsFragment.newInstance
                        (busStopItem.stopCode, false), true);
            }
        });

        return view;
    }

    /**
     * Retrieves the direction of the bus service from the database and displays an
     * appropriate icon for each direction.
     */
    public void updateDirectionButton() {

        // Keys follow serviceNum + "-" + direction, so service 12 in direction 1 has its opposite
        // at "12-2". Any direction other than 1 or 2 is treated as one-way, with no query.
        switch (busService.direction) {
            case 1:
                // Direction 1, check to see if the reverse direction exists
                String key = busService.serviceNum + "-2";
                busServiceRef.child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // Reverse bus service exists, currently at default direction
                            directionButton.setBackgroundResource(R.drawable.icon_twoway);
                            directionLabel = "Bi-Directional";
                        } else {
                            // Without a reverse direction, the service is a loop if it starts
                            // and ends at the same stop, else it runs one way
                            if (busService.destinationCode.equals(busService.originCode)) {
                                directionButton.setBackgroundResource(R.drawable.icon_loop);
                                directionLabel = "Loop";
                            } else {
                                directionButton.setBackgroundResource(R.drawable.icon_oneway);
                                directionLabel = "Uni-Directional";
                            }
                            // Disables what populateRoutes enabled just before calling this
                            // method. A label other than Bi-Directional also makes onClick ignore
                            // the button.
                            directionButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    }
                });
                break;
            case 2:
                // Direction 2, check to see if the default direction exists
                key = busService.serviceNum + "-1";
                busServiceRef.child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // Default bus service exists, currently at alternate direction
                            directionButton.setBackgroundResource(R.drawable.icon_twoway);
                            directionLabel = "Bi-Directional";
                        } else {
                            // Without a default direction, the service is a loop if it starts
                            // and ends at the same stop, else it runs one way
                            if (busService.destinationCode.equals(busService.originCode)) {
                                directionButton.setBackgroundResource(R.drawable.icon_loop);
                                directionLabel = "Loop";
                            } else {
                                directionButton.setBackgroundResource(R.drawable.icon_oneway);
                                directionLabel = "Uni-Directional";
                            }
                            directionButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    }
                });
                break;
            default:
                // Uni-directional bus service, disable direction button
                directionButton.setBackgroundResource(R.drawable.icon_oneway);
                directionButton.setEnabled(false);
                directionLabel = "Uni-Directional";
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When getArguments() returns null, busServiceKey and currentStopCode stay null. A null stop code
        // makes populateRoutes select the first stop.
        if (getArguments() != null) {
            busServiceKey = getArguments().getString(ARG_BUS_SERVICE_KEY);
            currentStopCode = getArguments().getString(ARG_CURRENT_BUS_STOP_CODE);
        }

        ((MainActivity) getActivity()).setTitle(getString(R.string.title_bus_route));
        context = getContext();
        // Needed for the outline width computed when the view is built.
        density = getResources().getDisplayMetrics().density;

        // Set up database references
        busServiceRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusService");
        busRouteRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusRoute");

        // This only warns; setup continues either way.
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retrieves the bus route of the bus service by processing its related children nodes
     * stored within the bus route node in the database.
     *
     * @param routeKeys       The keys of the bus route nodes to load.
     * @param directionChange Whether this method is being called as a result of a change in
     *                        direction during the lifetime of the fragment.
     */
    public void loadRoutes(final Set<String> routeKeys, final boolean directionChange) {
        routeStops.clear();
        loaded = false;

        // Set up a reference to the child under the bus route node
        for (final String key : routeKeys) {
            busRouteRef.child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Construct the bus route data and store it into a list of bus stops
                        routeStops.add(new BusStop(dataSnapshot));
                    }
                    // Every route key has given a bus stop, show the route
                    if (routeStops.size() == routeKeys.size()) {
                        populateRoutes(directionChange);
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    // The route can't be completed, so the wait ends, with one message however
                    // many reads fail.
                    RelativeLayout progress = directionChange ? routeListProgressLayout : progressLayout;
                    if (progress.getVisibility() == View.VISIBLE) {
                        Toast.makeText(context, context.getString(R.string.general_error_msg), Toast.LENGTH_SHORT).show();
                    }
                    progress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sorts the loaded bus stops and shows the details and stops of the bus route on screen.
     *
     * @param directionChange Whether this method is being called as a result of a change in
     *                        direction during the lifetime of the fragment.
     */
    public void populateRoutes(boolean directionChange) {
        // Sort the bus stops by their sequence
        Collections.sort(routeStops, new Comparator<BusStop>() {
            @Override
            public int compare(BusStop route1, BusStop route2) {
                return Integer.compare(route1.sequence, route2.sequence);
            }
        });

        // From here on routeStops must be non-empty; get(0) throws IndexOutOfBoundsException on an
        // empty list.
        serviceNumView.setText(busService.serviceNum);
        originView.setText(routeStops.get(0).stopDescription);
        destinationView.setText(routeStops.get(routeStops.size() - 1).stopDescription);

        // Check for existing bus stop under alight alert
        alightServiceNum = alightStopCode = "";
        if (!AppPreferences.getInstance().getAlightBusStop().isEmpty()) {
            HashMap<String, String> alightMap = AppPreferences.getInstance().getAlightBusStop();
            alightServiceNum = alightMap.get(context.getString(R.string.hashmap_key_alight_service_num));
            alightStopCode = alightMap.get(context.getString(R.string.hashmap_key_alight_stop_code));
        }

        // Check to see if the current stop code passed in matches any of the bus route
        // stop codes
        if (currentStopCode != null) {
            boolean found = false;
            for (int i = 0; i < routeStops.size(); i++) {
                if (routeStops.get(i).stopCode.equals(currentStopCode)) {
                    selectedIndices.add(i);
                    routeStops.get(i).setFlagged(true);
                    found = true;
                }
            }

            // Use the current stop code as the selected stop if it is on this route
            if (found) {
                selectedStopCode = currentStopCode;
            } else {
                selectedStopCode = routeStops.get(0).stopCode;
            }
        } else {
            // If no selected stop code was passed in, just set the first bus stop
            // from the arraylist as the selected stop.
            selectedStopCode = routeStops.get(0).stopCode;
        }

        // Rebuilt below from selectedStopCode, so repeated calls from onStart() or a direction change do
        // not pile up indices.
        selectedIndices.clear();

        // Add a place-marker when displaying the route first, so we can scroll to it. Iterate
        // through bus stops available from the route.
        int countDown = 0;
        for (int i = 0; i < routeStops.size(); i++) {
            BusStop busStopItem = routeStops.get(i);

            // The current index in the list corresponds to the bus stop selected
            if (busStopItem.stopCode.equals(selectedStopCode)) {
                selectedIndices.add(i);
                busStopItem.setFlagged(true);
                countDown = 2;
            }

            // If the ArrayList indices list is not 0, it means that the selected stop
            // already exists in the list of route stops.
            if (!selectedIndices.isEmpty() && countDown <= 0) {
                busStopItem.setAlias("btn_alight_icon");

                // Check whether this bus stop is the one that is under the alight alert
                if (alightServiceNum.equals(busService.serviceNum)
                        && alightStopCode.equals(busStopItem.stopCode)) {
                    // Change the current bus stop to reflect that it is the selected one
                    busStopItem.setAlias("btn_alight_icon_selected");
                }
            }
            countDown--;
        }

        routeAdapter.notifyDataSetChanged();
        scrollToSelected();

        // Controls are enabled only now, after routeStops is sorted and selectedIndices is set.
        loaded = true;
        operatingHoursLayout.setEnabled(true);
        viewMapRouteLayout.setEnabled(true);
        directionButton.setEnabled(true);

        // A direction change only hid the list's own spinner and keeps the existing direction icon
        // and label. The first load queries the direction and hides the full-screen progress.
        if (directionChange) {
            routeListProgressLayout.setVisibility(View.GONE);
        } else {
            updateDirectionButton();
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls the bus route list so that the selected stop is shown just below the top.
     */
    public void scrollToSelected() {
        // Skipped when the selected stop is already the first row. For example, selected index 7
        // puts row 6 at the top.
        if (!selectedIndices.isEmpty() && selectedIndices.get(0) != 0) {
            // Leave one stop above the selected stop
            routeListView.setSelection(selectedIndices.get(0) - 1);
        }
    }

    /**
     * Calculates the travel time based on the selected start and end bus stops.
     *
     * @return The duration of the selected bus route in minutes, each stretch rounded up to a whole number.
     */
    public double computeTravelMinutes() {
        // Requires a locked range: it reads routeStops from startIndex through endIndex inclusive.
        double travelMinutes = 0.0;
        ArrayList<String> expressways = new ArrayList<>(Arrays.asList("pie", "aye", "ecp", "cte", "tpe",
                "kpe", "sle", "bke", "kje", "mce"));

        for (int i = startIndex; i < endIndex; i++) {
            // Road names are compared lowercased, so stopRoad must match one of these apart from
            // case. A stretch counts as expressway if either of its two stops is on one.
            if (expressways.contains(routeStops.get(i).stopRoad.toLowerCase()) ||
                    expressways.contains(routeStops.get(i + 1).stopRoad.toLowerCase())) {

                // Bus runs on an expressway between the two bus stops, calculate travel
                // time based on a speed of 45 per hour.
                travelMinutes += Math.ceil((routeStops.get(i + 1).distance -
                        routeStops.get(i).distance) / 45.0 * 60);
            } else {
                double distanceBetween = routeStops.get(i + 1).distance - routeStops.get(i).distance;
                // Example: a gap of 2.0 gives 2.0 / 22.5 * 60 = 5.33, rounded up to 6; a gap of
                // 4.5 gives 4.5 / 45 * 60 = 6 exactly.
                if (distanceBetween >= 3.0) {
                    // Distance between two bus stops is 3 or more, calculate travel time
                    // based on a speed of 45 per hour.
                    travelMinutes += Math.ceil(distanceBetween / 45.0 * 60);
                } else {
                    // Distance less than 3 between bus stops, use a speed of 22.5 per hour.
                    travelMinutes += Math.ceil(distanceBetween / 22.5 * 60);
                }
            }
        }
        // Always a whole number, since every term is rounded up, so the caller's int cast loses
        // nothing.
        return travelMinutes;
    }

    /**
     * Callback mechanisms for the route selection process.
     */
    private BusStopAdapter.BusStopCallback routeSelectionListener = new BusStopAdapter.BusStopCallback() {
        @Override
        public void onRouteClick(int route_position) {
            // With 0 entries the first stop is picked. With 1 entry, a second stop locks the range
            // and the same stop unpicks it. Once locked, any click starts over from the clicked
            // stop.
            if (!selectionLocked) {
                // Collect the start and end positions for the travel time calculation
                switch (selectedPositions.size()) {
                    case 0:
                        // First selected position
                        selectedPositions.add(route_position);
                        routeStops.get(route_position).setNickname("btn_bus_route_selected");
                        break;
                    case 1:
                        // If attempt to select a different position from the first selected position
                        if (selectedPositions.get(0) != route_position) {
                            // Store the second selected position as second value in the ArrayList
                            selectedPositions.add(route_position);

                            // Ensure that the start index has the smaller value and the
                            // end index has the greater value.
                            if (selectedPositions.get(0) > (selectedPositions.get(1))) {
                                startIndex = selectedPositions.get(1);
                                endIndex = selectedPositions.get(0);
                            } else {
                                startIndex = selectedPositions.get(0);
                                endIndex = selectedPositions.get(1);
                            }

                            selectionLocked = true;
                            routeStops.get(startIndex).setNickname("btn_bus_route_start");
                            // Example: start 2 and end 5 mark 2 as start, 3 and 4 as middle, and 5
                            // as end. Adjacent stops get no middle.
                            for (int j = startIndex + 1; j <= endIndex - 1; j++) {
                                routeStops.get(j).setNickname("btn_bus_route_middle");
                            }
                            routeStops.get(endIndex).setNickname("btn_bus_route_end");
                            // The travel time is shown on the end stop. computeTravelMinutes
                            // relies on startIndex and endIndex having been set just above.
                            routeStops.get(endIndex).setRank((int) computeTravelMinutes());
                        } else {
                            // Clicked on the same position twice, un-select the position.
                            routeStops.get(route_position).setNickname("");
                            selectedPositions.clear();
                        }
                        break;
                }
            } else {
                // A start and end are already chosen, clear them and start a new selection.
                selectionLocked = false;
                selectedPositions.clear();

                // Reset
                for (BusStop bsItem : routeStops) {
                    bsItem.setNickname("");
                    bsItem.setRank(0);
                }
                selectedPositions.add(route_position);
                routeStops.get(route_position).setNickname("btn_bus_route_selected");
            }
            routeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onAlightClick(final int clickedPosition) {
            // Check if location service is enabled
            if (LocationTracker.getInstance().isLocationEnabled()) {
                if (NetworkGpsChecker.isNetworkAvailable(context)) {

                    String alertState;
                    if (!AppPreferences.getInstance().getAlightBusStop().isEmpty()) {
                        HashMap<String, String> alightMap = AppPreferences.getInstance().getAlightBusStop();
                        // A stored alert on the clicked stop of this service offers removal; one
                        // on another stop or service offers replacement, as the icons show.
                        if (alightMap.get(context.getString(R.string.hashmap_key_alight_stop_code))
                                .equals(routeStops.get(clickedPosition).stopCode)
                                && alightMap.get(context.getString(R.string.hashmap_key_alight_service_num))
                                .equals(busService.serviceNum)) {
                            alertState = "alert_state_remove";
                        } else {
                            alertState = "alert_state_replace";
                        }
                    } else {
                        alertState = "alert_state_new";
                    }
                    FragmentManager fm = getActivity().getFragmentManager();
                    AlightAlertDialog.newInstance(getActivity(), alertState, routeStops,
                            selectedIndices.get(0), clickedPosition, alertListener).show(fm, "Test");
                }
            } else {
                Toast.makeText(context, "Location access is needed for this feature",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private AlightAlertDialog.AlertListener alertListener = new AlightAlertDialog.AlertListener() {
        @Override
        public void onAlightUpdated() {
            routeAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The first run fetches the service by busServiceKey; later runs reuse busService. If the
        // stops were fully loaded they are re-sorted and redrawn from memory, which also queries
        // the direction again. Otherwise the route queries are issued again.
        if (busService == null) {
            busServiceRef.child(busServiceKey).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        busService = new BusService(dataSnapshot);

                        // Load the bus stops from the route keys of the bus service
                        loadRoutes(busService.routes.keySet(), false);
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(context, context.getString(R.string.general_error_msg), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (loaded) {
                populateRoutes(false);
            } else {
                loadRoutes(busService.routes.keySet(), false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.routeDirection:
                // Only a Bi-Directional service can switch. Loop and Uni-Directional clicks do
                // nothing, and so do clicks while directionLabel is still null.
                if ("Bi-Directional".equals(directionLabel)) {
                    // Controls stay disabled while routeStops is empty, because operating hours
                    // and the map read it. populateRoutes enables them again.
                    operatingHoursLayout.setEnabled(false);
                    viewMapRouteLayout.setEnabled(false);
                    directionButton.setEnabled(false);
                    routeListProgressLayout.setVisibility(View.VISIBLE);
                    originView.setText("--");
                    destinationView.setText("--");
                    routeStops.clear();
                    // The old picks are positions in the other direction's list, so they are
                    // dropped.
                    selectedPositions.clear();
                    routeAdapter.notifyDataSetChanged();

                    // Determine if the reverse or default name of the service should be the
                    // next one to query the database.
                    int directionValue;
                    // Alternates the query between the opposite direction and busService's own.
                    // For a direction-1 service, successive clicks load 2, 1, 2, and so on.
                    if (busService.direction == 1 && reverseNext) {
                        directionValue = 2;
                        reverseNext = false;
                    } else if (busService.direction == 2 && reverseNext) {
                        directionValue = 1;
                        reverseNext = false;
                    } else {
                        directionValue = busService.direction;
                        reverseNext = true;
                    }

                    // Filter through the direction of the bus service and retrieve the
                    // reverse or default bus service, then load and display the
                    // retrieved information.
                    String key = busService.serviceNum + "-" + directionValue;
                    busServiceRef.child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                // This local shadows the field, so busService keeps the service
                                // first opened. Its serviceNum, direction and operator stay in use
                                // after switching.
                                BusService busService = new BusService(dataSnapshot);
                                loadRoutes(busService.routes.keySet(), true);
                            }
                        }

                        @Override
                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                            routeListProgressLayout.setVisibility(View.GONE);
                            Toast.makeText(context, context.getString(R.string.general_error_msg), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case R.id.operating_hours_layout:
                FragmentManager fm = getActivity().getFragmentManager();
                // Times come from the first stop of the loaded route. The last argument is true
                // when the service number contains "nr" in any case.
                OperatingHoursDialog.newInstance(context, busService.operator, directionLabel,
                        routeStops.get(0).weekdayTime, routeStops.get(0).saturdayTime,
                        routeStops.get(0).sundayTime,
                        busService.serviceNum.toLowerCase().contains("nr")).show(fm, "");
                break;
            case R.id.view_map_route_layout:
                ((MainActivity) getActivity()).showFragment(RouteMapFragment.newInstance
                        (selectedStopCode, routeStops, selectedPositions, true), true);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Related to assigning background color during onTouch for LinearLayout views
        LinearLayout layout = (LinearLayout) v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOutside = false;
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                layout.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
                if (!touchOutside) {
                    layout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                    // Releases within 1000 ms of the last accepted click are swallowed to limit
                    // double clicks. The timestamp moves only on accepted clicks.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    layout.performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent that takes over the gesture ends it with no release to follow.
                layout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view, so adding its left and top puts them
                // in the same parent coordinates as touchBounds.
                if (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    touchOutside = true;
                    layout.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                }
        }
        return true;
    }
}
