/*
 * Runs the search screen. Text typed into the search view waits 500 ms, then is sorted into a bus
 * service, bus stop or place search, and each kind is looked up and shown in one list. Service and
 * stop searches read Firebase nodes directly, while place searches ask the Places API for
 * suggestions. Tapping a suggestion turns it into coordinates, and searchBusStopsNearby finds
 * stops around that point through GeoFire, widening the circle when too few turn up. Three mode
 * flags record which kind of list is on screen, choose what a row tap does, and let late replies
 * drop themselves once the flags are cleared.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.telnodex.buscaptain.adapters.SearchResultsAdapter;
import com.telnodex.buscaptain.model.KeyValuePair;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFragment extends android.support.v4.app.Fragment {

    /**
     * Takes no arguments, because all settings come from resources read in onCreate.
     */
    public static SearchFragment newInstance(){
        SearchFragment fragment = new SearchFragment();

        return fragment;
    }

    private TextView headerView;
    private TextView resultsHeaderView;
    private ListView resultsListView;
    private ImageView emptyScreenTip;
    private ProgressBar progressBar;
    private SearchResultsAdapter resultsAdapter;
    private Context context;
    private String query;
    /**
     * Starting GeoFire radius, in the kilometres GeoFire takes, parsed from a string resource in
     * onCreate. Each widening retry doubles it.
     */
    private double nearbyRadius;
    /**
     * Passed as the starting level of a nearby search, so it sets how many radii are tried, not
     * how many rows are shown.
     */
    private int searchQueryLimit;
    /**
     * Fewest stops a nearby search accepts before it widens the circle, and also the most stops it
     * shows.
     */
    private int nearbyBusStopLimit;

    //Flags
    private boolean busServiceMode = false;
    /**
     * At most one of the three flags is set at a time. Each search path sets its own flag before
     * its request, and every reset clears all three, so a callback that finds its flag cleared
     * knows its reply is stale.
     */
    private boolean busStopMode = false;
    private boolean autocompleteMode = false;

    /**
     * Filled only by nearby searches. Service and stop searches build local lists that shadow this
     * field.
     */
    private ArrayList<Object> results = new ArrayList<Object>();
    /**
     * Created in onCreate on the main thread, so delayed searches run there and can touch views
     * directly.
     */
    private Handler handler;

    //Google API Client
    public GoogleApiClient apiClient;

    /**
     * Builds and connects the Places client only once. connect returns at once and the link comes
     * up later, which is why performSearch checks isConnected before each suggestion request. The
     * callbacks are empty, so a failed connection shows up only when that check fails.
     */
    private void initApiClient(){
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int i) {
                        }

                        @Override
                        public void onConnected(Bundle bundle) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
                            //error
                        }
                    })
                    .addApi(com.google.android.gms.location.places.Places.GEO_DATA_API)
                    .build();
            apiClient.connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View views = inflater.inflate(R.layout.fragment_search, container, false);

        //Search view
        FrameLayout searchViewLayout = (FrameLayout)views.findViewById(R.id.searchViewLayout);
        searchViewLayout.setBackgroundColor(AppPreferences.getInstance().getDarkColor());

        final SearchView searchView = (SearchView)views.findViewById(R.id.searchView);
        searchView.setQueryHint("Start searching here");
        // A click anywhere on the collapsed view, not just on its icon, opens it for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });
        // Closing returns the screen to its fresh state: no flags set, an empty list and the tip
        // image showing. Returning false lets the SearchView go on with its own clearing and
        // collapsing.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                //Clear and reset everything
                query = "";
                busServiceMode = false;
                busStopMode = false;
                autocompleteMode = false;
                results.clear();
                resultsListView.setAdapter(null);

                headerView.setText("");
                headerView.setVisibility(View.GONE);
                resultsHeaderView.setText("");
                resultsHeaderView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                emptyScreenTip.setVisibility(View.VISIBLE);

                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String submittedText) {
                //Do nothing
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Flags and old rows are cleared before any check, so a failed or empty change
                // never leaves taps acting on the previous list.
                busServiceMode = false;
                busStopMode = false;
                autocompleteMode = false;

                results.clear();
                resultsListView.setAdapter(null);
                resultsHeaderView.setText("");
                resultsHeaderView.setVisibility(View.GONE);
                // Cancels a search still waiting on its delay, so changing the text twice within 500 ms
                // runs only the latest query.
                handler.removeCallbacksAndMessages(null);

                //Check for internet
                if (NetworkGpsChecker.isNetworkAvailable(context)){
                    //Check for empty query
                    if (newText.isEmpty()) {
                        // An empty change, such as erasing the text, brings back the tip image and
                        // schedules no search.
                        headerView.setText("");
                        headerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        emptyScreenTip.setVisibility(View.VISIBLE);
                    } else {
                        // Kept in the field because performSearch and its replies read the query
                        // later, after the 500 ms delay.
                        query = newText;

                        String headerText = "Searching...\n" + query;
                        // Bolds from just after the last dot to the end. For the query abc, the
                        // last dot is at index 11, so the span runs from 12 to 16 and covers the
                        // newline and abc.
                        int end = headerText.lastIndexOf(".");
                        SpannableString spannableHeaderText = new SpannableString(headerText);
                        spannableHeaderText.setSpan(new StyleSpan(Typeface.BOLD), (end+1), headerText.length(), 0);
                        headerView.setText(spannableHeaderText);
                        headerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        emptyScreenTip.setVisibility(View.GONE);

                        // The header and spinner appear now, while the lookup itself starts 500 ms
                        // later on the main thread.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                performSearch();
                            }
                        }, 500);
                    }
                }
                // When offline, nothing is scheduled, and the header, spinner and tip keep
                // whatever they showed before this change.
                return false;
            }
        });

        //Result header view
        headerView = (TextView)views.findViewById(R.id.searchHeaderView);
        headerView.setBackgroundColor(AppPreferences.getInstance().getDarkColor());

        resultsHeaderView = (TextView)views.findViewById(R.id.searchResultsHeader);
        resultsHeaderView.setTextColor(AppPreferences.getInstance().getDarkColor());
        resultsHeaderView.setTypeface(Typeface.DEFAULT_BOLD);

        //Results view
        resultsListView = (ListView)views.findViewById(R.id.searchResultsView);
        resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                /* Do nothing */
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a drag, hides the keyboard.
                hideKeyboard();
            }
        });
        // The tap's effect depends on the mode flag and on the row's tag, which must be a service
        // number string, a StopInfo or a place prediction to match. A different tag type throws
        // ClassCastException at the cast.
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Check flag and open bus details
                if (busServiceMode){
                    String serviceNo = (String)view.getTag();
                    ((MainActivity)getActivity()).showFragment(BusDetailsFragment.newInstance(serviceNo, null), true);
                }
                else if (busStopMode) {
                    StopInfo stopInfo = (StopInfo)view.getTag();
                    ((MainActivity)getActivity()).showFragment(BusArrivalsFragment.newInstance(stopInfo, false), true);
                }
                else if (autocompleteMode){
                    //Clear previous results
                    resultsListView.setAdapter(null);
                    resultsHeaderView.setText("");
                    resultsHeaderView.setVisibility(View.GONE);

                    // The prediction comes from the row tag, and its place ID is all that
                    // getPlaceById needs.
                    com.google.android.gms.location.places.AutocompletePrediction prediction = (com.google.android.gms.location.places.AutocompletePrediction)view.getTag();
                    String placeId = prediction.getPlaceId();

                    // getFullText with null returns the text with no match styling.
                    String headerText = "Searching...\n" + prediction.getFullText(null);
                    int end = headerText.lastIndexOf(".");
                    SpannableString spannableHeaderText = new SpannableString(headerText);
                    spannableHeaderText.setSpan(new StyleSpan(Typeface.BOLD), (end+1), headerText.length(), 0);
                    headerView.setText(spannableHeaderText);
                    headerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    emptyScreenTip.setVisibility(View.GONE);

                    //Get place details with the place ID
                    com.google.android.gms.location.places.Places.GeoDataApi.getPlaceById(apiClient, placeId)
                            .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.places.PlaceBuffer>() {
                        @Override
                        public void onResult(com.google.android.gms.location.places.PlaceBuffer places) {
                            //Parse the results and search for nearby bus stops
                            if (places.getStatus().isSuccess() && places.getCount() > 0) {
                                // Only the first place in the buffer is used.
                                com.google.android.gms.location.places.Place place = places.get(0);

                                // searchQueryLimit is passed as the level, so it sets how many
                                // radii are tried from nearbyRadius upward. autocompleteMode is
                                // still set at this point, and the nearby search checks it before
                                // showing its list.
                                searchBusStopsNearby(
                                    place.getName().toString(),
                                    place.getLatLng(),
                                    searchQueryLimit,
                                    nearbyRadius
                                );
                            }
                            else {
                                showNoResults();
                            }
                            // Releases the buffer in both branches. The name string and LatLng
                            // were already read out before this line.
                            places.release();
                        }
                    });
                }

                //Hide keyboard
                hideKeyboard();
            }
        });

        //Initial tip image
        emptyScreenTip = (ImageView)views.findViewById(R.id.empty_screen_tip);
        emptyScreenTip.setVisibility(View.VISIBLE);

        //Progress bar
        progressBar = (ProgressBar)views.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        //Check if there is internet connection
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            // Being offline at creation only brings up a toast. The screen is still built, and
            // later typing checks the network again.
            String noConnectMsg = context.getString(R.string.error_internet_connection);
            Toast.makeText(context, noConnectMsg, Toast.LENGTH_SHORT).show();
        }

        return views;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set title
        ((MainActivity)getActivity()).setTitle(getString(R.string.title_search));

        // The context, handler and three limits are set here because every view listener uses
        // them.
        context = getContext();
        handler = new Handler();
        // The radius is kept as a string resource and parsed, so a value that is not a number
        // throws NumberFormatException here.
        nearbyRadius = Double.parseDouble(context.getResources().getString(R.string.nearbyBusStopRadius));
        searchQueryLimit = context.getResources().getInteger(R.integer.search_query_limit);
        nearbyBusStopLimit = context.getResources().getInteger(R.integer.nearby_bus_stop_limit);

        initApiClient();
    }

    //Search for nearby bus stops around the specified area
    public void searchBusStopsNearby(final String placeName, final LatLng latlng, final int level, final double radius){
        // level counts the remaining tries. Each try that finds fewer than nearbyBusStopLimit
        // stops retries with level - 1 and double the radius. Starting at level 3 with radius r
        // gives tries at r, 2r and 4r; the last one shows what it found, or no results if none.
        com.google.firebase.database.DatabaseReference locationRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStopLocation");
        // GeoFire indexes stop positions under BusStopLocation, keyed by stop code. The full stop
        // records live under BusStop with the same keys.
        com.firebase.geofire.GeoFire geoFire = new com.firebase.geofire.GeoFire(locationRef);

        final com.firebase.geofire.GeoQuery geoQuery = geoFire.queryAtLocation(new com.firebase.geofire.GeoLocation(latlng.latitude, latlng.longitude), radius);
        geoQuery.addGeoQueryEventListener(new com.firebase.geofire.GeoQueryEventListener() {
            // Each call makes its own listener, so stopCodes and totalLoaded start fresh for every
            // radius tried.
            com.google.firebase.database.DatabaseReference busStopRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStop");
            List<String> stopCodes = new ArrayList<String>();
            int totalLoaded = 0;

            @Override
            public void onKeyEntered(String stopCode, com.firebase.geofire.GeoLocation location) {
                // Codes arrive one by one for each stop inside the circle. Nothing is fetched
                // until onGeoQueryReady.
                stopCodes.add(stopCode);
            }

            @Override
            public void onKeyMoved(String key, com.firebase.geofire.GeoLocation location) { /* do nothing */ }

            @Override
            public void onGeoQueryError(com.google.firebase.database.DatabaseError error) {
                // Removing the listeners stops any further callbacks from this query.
                geoQuery.removeAllListeners();
                showNoResults();
            }

            @Override
            public void onGeoQueryReady() {
                // The codes are all in, so the query is no longer needed.
                geoQuery.removeAllListeners();
                // The list is cleared on the retry path too, so a wider try starts from an empty
                // list.
                results.clear();

                boolean completed = true;
                // With a limit of 5, for instance: 7 codes show the 5 nearest; 3 codes at level 2
                // retry at twice the radius; 3 codes at level 1 are shown as they are; 0 codes at
                // level 1 give no results.
                if (stopCodes.size() >= nearbyBusStopLimit) {
                    completed = true;
                }
                else if (level - 1 > 0){
                    //Widen the search area and try again
                    searchBusStopsNearby(placeName, latlng, level - 1, radius*2);
                    completed = false;
                }
                else if (stopCodes.isEmpty()) {
                    showNoResults();
                    completed = false;
                }

                if (completed) {
                    // Each code gets one single read, and all reads run at once. Replies may come
                    // in any order, and the list is complete only when totalLoaded reaches
                    // stopCodes.size().
                    for (final String code: stopCodes) {
                        busStopRef.child(code).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                            @Override
                            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                                //Add result to array
                                if (snapshot != null && snapshot.exists()){
                                    StopInfo stopInfo = new StopInfo(snapshot);
                                    results.add(stopInfo);
                                }

                                //Update total
                                totalLoaded++;

                                //Check if we are done
                                if (totalLoaded == stopCodes.size()){
                                    //Sort and display results
                                    Collections.sort(results, new Comparator<Object>() {
                                        // Sorts nearest first by straight-line distance in metres
                                        // from the searched place. As a side effect, each compared
                                        // stop's stopIndex is set to that distance in whole
                                        // metres; for example, 143.7 m becomes 143.
                                        @Override
                                        public int compare(Object lhs, Object rhs) {
                                            StopInfo lhsStop = (StopInfo)lhs;
                                            StopInfo rhsStop = (StopInfo)rhs;

                                            float[] lhsDist = new float[1];
                                            float[] rhsDist = new float[1];

                                            Location.distanceBetween(lhsStop.latitude, lhsStop.longitude, latlng.latitude, latlng.longitude, lhsDist);
                                            Location.distanceBetween(rhsStop.latitude, rhsStop.longitude, latlng.latitude, latlng.longitude, rhsDist);

                                            lhsStop.stopIndex = (int)lhsDist[0];
                                            rhsStop.stopIndex = (int)rhsDist[0];

                                            return Float.compare(lhsDist[0], rhsDist[0]);
                                        }
                                    });

                                    //Clear list if we have more than limit
                                    if (results.size() > nearbyBusStopLimit) {
                                        // Clearing the subList view removes those entries from
                                        // results itself, leaving only the nearest
                                        // nearbyBusStopLimit stops.
                                        results.subList(nearbyBusStopLimit, results.size()).clear();
                                    }

                                    // autocompleteMode is still set only if nothing closed or
                                    // changed the search since the suggestion tap. Otherwise the
                                    // reply is dropped.
                                    if (results.size() > 0 && autocompleteMode) {
                                        String headerText = "Found nearby bus stops for:\n" + placeName;
                                        int end = headerText.lastIndexOf(":");
                                        SpannableString spannableHeaderText = new SpannableString(headerText);
                                        spannableHeaderText.setSpan(new StyleSpan(Typeface.BOLD), (end+1), headerText.length(), 0);
                                        headerView.setText(spannableHeaderText);
                                        headerView.setVisibility(View.VISIBLE);
                                        resultsHeaderView.setText(R.string.search_results_header_bus_stop);
                                        resultsHeaderView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        emptyScreenTip.setVisibility(View.GONE);

                                        // Passes the place's LatLng to the adapter, while the
                                        // direct stop search passes null.
                                        resultsAdapter = new SearchResultsAdapter(context, results, "Bus_Stop_Search", latlng);
                                        resultsListView.setAdapter(resultsAdapter);
                                        resultsAdapter.notifyDataSetChanged();

                                        // Switching to stop mode makes a row tap open that stop's
                                        // arrivals.
                                        busServiceMode = false;
                                        busStopMode = true;
                                        autocompleteMode = false;

                                    }
                                    // No code led to a stop record.
                                    else if (autocompleteMode) {
                                        showNoResults();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                                // A failed lookup is counted as a missing stop.
                                onDataChange(null);
                            }
                        });
                    }
                }
            }

            @Override
            public void onKeyExited(String stopCode) { /* do nothing */ }
        });
    }

    public void showNoResults(){
        // Shows the no-results header and returns to an empty state with no flags set, so a tap on
        // the list does nothing afterwards.
        headerView.setText(R.string.search_results_header_no_results);
        headerView.setVisibility(View.VISIBLE);
        resultsHeaderView.setText("");
        resultsHeaderView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        emptyScreenTip.setVisibility(View.GONE);

        busServiceMode = false;
        busStopMode = false;
        autocompleteMode = false;
        results.clear();
        resultsListView.setAdapter(null);
    }

    public void hideKeyboard(){
        // Does nothing when no view has focus, because there is then no window token to hide the
        // keyboard from.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Picks the search type from the shape of the query, checked in order, and the first match
     * wins. 12, 12e and rws8 are service searches; N1234 and 83139 are stop searches; 123456 and
     * any text of three or more characters that is not all digits is a place search; ab and 1234
     * give no results.
     */
    public void performSearch(){
        // The query is lower-cased first, so 12E and RWS8 match too.
        if (query.toLowerCase().matches("^(rws\\d{0,2}|bps\\d{0,2}|ct\\d{0,2}|nr\\d{0,2}|\\d{1,3}[maxebrngwc]{0,1})$")) {
            //Bus service search
            busServiceMode = true;
            // Reads the whole BusServiceSearch node and filters on the device by key prefix, so
            // the query 1 lists every key that starts with 1, such as 10 or 190.
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusServiceSearch").addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    // Skips the reply if a close or a resubmit cleared the mode while the lookup
                    // was running.
                    if (busServiceMode && snapshot.hasChildren()) {
                        // This local list shadows the field and is handed straight to the adapter.
                        ArrayList<Object> results = new ArrayList<Object>();
                        for (com.google.firebase.database.DataSnapshot data: snapshot.getChildren()) {
                            if (data.getKey().toLowerCase().startsWith(query.toLowerCase())) {
                                KeyValuePair result = new KeyValuePair(data);
                                results.add(result);
                            }
                        }

                        if (results.size() > 0) {
                            //Display the result
                            String headerText = "Found results matching:\n" + query;
                            int end = headerText.lastIndexOf(":");
                            SpannableString spannableHeaderText = new SpannableString(headerText);
                            spannableHeaderText.setSpan(new StyleSpan(Typeface.BOLD), (end+1), headerText.length(), 0);
                            headerView.setText(spannableHeaderText);
                            headerView.setVisibility(View.VISIBLE);
                            resultsHeaderView.setText(R.string.search_results_header_bus_svc);
                            resultsHeaderView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyScreenTip.setVisibility(View.GONE);

                            resultsAdapter = new SearchResultsAdapter(context, results, "Bus_Service_Search", null);
                            resultsListView.setAdapter(resultsAdapter);
                            resultsAdapter.notifyDataSetChanged();
                        }
                        else {
                            showNoResults();
                        }
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    if (busServiceMode) {
                        showNoResults();
                    }
                }
            });
        }
        else if (query.toUpperCase().matches("^(N\\d{4}|\\d{5})$")) {
            //Bus stop search
            busStopMode = true;
            // Looks up one record by its upper-cased code, so n1234 reads the key N1234.
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStop").child(query.toUpperCase()).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                    // Drops the reply if the stop mode was cleared while the read was running.
                    if (busStopMode) {
                        //Check if result exist
                        if (snapshot.exists()) {
                            //Get object from snapshot
                            StopInfo stopInfo = new StopInfo(snapshot);

                            //Load into result arrays
                            ArrayList<Object> results = new ArrayList<Object>();
                            results.add(stopInfo);

                            //Display the result
                            String headerText = "Found results matching:\n" + query;
                            int end = headerText.lastIndexOf(":");
                            SpannableString spannableHeaderText = new SpannableString(headerText);
                            spannableHeaderText.setSpan(new StyleSpan(Typeface.BOLD), (end + 1), headerText.length(), 0);
                            headerView.setText(spannableHeaderText);
                            headerView.setVisibility(View.VISIBLE);
                            resultsHeaderView.setText(R.string.search_results_header_bus_stop);
                            resultsHeaderView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyScreenTip.setVisibility(View.GONE);

                            resultsAdapter = new SearchResultsAdapter(context, results, "Bus_Stop_Search", null);
                            resultsListView.setAdapter(resultsAdapter);
                            resultsAdapter.notifyDataSetChanged();
                        } else {
                            showNoResults();
                        }
                    }
                }

                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    if (busStopMode) {
                        showNoResults();
                    }
                }
            });
        }
        else if ((query.length() == 6 && query.matches("[0-9]+")) || (query.length() >= 3 && !query.matches("[0-9]+"))){
            //Place autocomplete search
            autocompleteMode = true;
            // Suggestions need a connected client. While it is not connected, only a toast is
            // shown.
            if (apiClient.isConnected()) {
                //Define boundary for singapore
                LatLng southwest = new LatLng(1.21939, 103.589401);
                // The bounds bias the predictions toward the area, while the country filter below
                // limits them to it.
                LatLng northeast = new LatLng(1.47887, 104.035721);
                LatLngBounds latLngBounds = new LatLngBounds(southwest, northeast);

                //Set filter and restrict to country
                AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                        .setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
                        .setCountry("SG")
                        .build();

                //Perform the search and display the results
                com.google.android.gms.location.places.Places.GeoDataApi.getAutocompletePredictions(apiClient, query, latLngBounds, autocompleteFilter)
                        .setResultCallback(new com.google.android.gms.common.api.ResultCallbacks() {
                    // The result is cast to a prediction buffer, since that is the result type of
                    // an autocomplete request.
                    @Override
                    public void onSuccess(com.google.android.gms.common.api.Result result) {
                        // Skips the reply if a close or a resubmit cleared the mode while the
                        // request was running.
                        if (autocompleteMode) {
                            showPredictions((com.google.android.gms.location.places.AutocompletePredictionBuffer)result);
                        }
                    }

                    @Override
                    public void onFailure(Status status) {
                        if (autocompleteMode) {
                            showNoResults();
                        }
                    }

                    // Copies each prediction into a list in buffer order. Rows hand these same
                    // objects back through their tags when tapped.
                    public void showPredictions(com.google.android.gms.location.places.AutocompletePredictionBuffer predictionBuffer) {
                        if (predictionBuffer.getCount() > 0) {
                            ArrayList<Object> results = new ArrayList<Object>();

                            for (com.google.android.gms.location.places.AutocompletePrediction prediction : predictionBuffer) {
                                results.add(prediction);
                            }

                            headerView.setText("Click on a suggestion below\nto get nearby bus stops");
                            headerView.setVisibility(View.VISIBLE);
                            resultsHeaderView.setText(R.string.search_results_header_suggestions);
                            resultsHeaderView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            emptyScreenTip.setVisibility(View.GONE);

                            resultsAdapter = new SearchResultsAdapter(context, results, "Autocomplete_Search", null);
                            resultsListView.setAdapter(resultsAdapter);
                            resultsAdapter.notifyDataSetChanged();
                        }
                        else {
                            showNoResults();
                        }
                    }
                });
            }
            else {
                //Not connected to Google Play API
                String generalErrorMsg = context.getString(R.string.general_error_msg);
                Toast.makeText(context.getApplicationContext(), generalErrorMsg, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Reached by queries that fit none of the three shapes, such as ab or 1234.
            showNoResults();
        }
    }
}
