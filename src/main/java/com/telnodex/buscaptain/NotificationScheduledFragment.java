/*
 * Shows the scheduled notifications stored under NotificationStore's reference, checks each one
 * against the Firebase "BusRoute" node and lists the valid ones. onStart clears all four lists and
 * calls loadFavourites, which reads every stored trip once and then fetches each trip's route
 * entry. A trip is kept when its route exists and the route's stop code matches the trip's stop;
 * otherwise it is removed from the store and named in a toast. Once every trip has been checked,
 * the kept trips are sorted by orderKey, and a parallel list of their route entries goes to the
 * adapter.
 */
package com.telnodex.buscaptain;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.telnodex.buscaptain.adapters.ScheduledNotificationAdapter;
import com.telnodex.buscaptain.touch.ReorderTouchCallback;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.shared.NotificationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationScheduledFragment extends android.support.v4.app.Fragment {
    private Context context;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;

    private DatabaseReference routeRef;
    private List<BusTrip> favouriteStops = new ArrayList<>();
    /**
     * Receives favouriteStops and sortedArrivals, which are kept parallel: entry i of
     * sortedArrivals is the route entry for trip i.
     */
    private ScheduledNotificationAdapter scheduledAdapter;
    private List<BusStop> sortedArrivals = new ArrayList<>();
    /**
     * allFavourites holds every stored trip, and arrivals holds the route entries of kept trips in
     * answer order, before sortedArrivals reorders them.
     */
    private List<BusTrip> allFavourites = new ArrayList<>();
    private List<BusStop> arrivals = new ArrayList<>();

    private ImageView emptyScreenTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_scheduled, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyScreenTip = (ImageView) rootView.findViewById(R.id.empty_screen_tip);

        scheduledAdapter = new ScheduledNotificationAdapter(context, favouriteStops, sortedArrivals);
        scheduledAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Shows the tip when a removal empties the list; unlike the boarding screen, no
                // service is stopped here.
                super.onItemRangeRemoved(positionStart, itemCount);
                if (favouriteStops.isEmpty()) {
                    emptyScreenTip.setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerView.setAdapter(scheduledAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Touch gestures reach the adapter through ReorderTouchCallback, attached by an
        // ItemTouchHelper.
        ReorderTouchCallback reorderTouchCallback = new ReorderTouchCallback(scheduledAdapter);
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(reorderTouchCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        return rootView;
    }

    public void loadFavourites(){
        NotificationStore.getInstance().notificationRef.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(final com.google.firebase.database.DataSnapshot snapshot) {
                // An empty store skips all route lookups and goes straight to the empty tip.
                if (snapshot.hasChildren()) {
                    //collect the stored notifications
                    final ArrayList<String> invalidArrivals = new ArrayList<>();
                    // allFavourites is cleared before each load. A trip that an earlier load, still
                    // running, has collected is not added again, as the check below counts it once.
                    for (com.google.firebase.database.DataSnapshot stop : snapshot.getChildren())
                        if (!allFavourites.contains(new BusTrip(stop))) allFavourites.add(new BusTrip(stop));

                    // invalidArrivals, shared by every route listener of this load, collects one
                    // line per dropped trip. Each trip's route entry is fetched by its route key,
                    // and the answers come back in any order.
                    for (final BusTrip trip : allFavourites) {
                        routeRef.child(trip.getRouteKey()).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                            @Override
                            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    BusStop arrival = new BusStop(snapshot);
                                    // The route entry must still point at the trip's stop code; a
                                    // mismatch, like a missing entry, drops the trip from the
                                    // store and lists it in the warning.
                                    if (arrival.stopCode.equals(trip.busStopCode)){
                                        //unique favourites only
                                        if (!favouriteStops.contains(trip)) {
                                            favouriteStops.add(trip);
                                            arrivals.add(arrival);
                                        }
                                    }else{
                                        invalidArrivals.add("Bus " + trip.serviceNumber + " at Bus Stop " + trip.busStopCode);
                                        NotificationStore.getInstance().removeNotification(trip, true);
                                    }
                                }else{
                                    invalidArrivals.add("Bus " + trip.serviceNumber + " at Bus Stop " + trip.busStopCode);
                                    NotificationStore.getInstance().removeNotification(trip, true);
                                }

                                // Counts kept and dropped answers to detect the last one. For
                                // example, with 4 trips of which 3 are kept and 1 dropped, the
                                // final answer gives 3 + 1 = 4 and finishes the load.
                                if (arrivals.size() + invalidArrivals.size() == allFavourites.size()) {
                                    //sort favourites
                                    Collections.sort(favouriteStops, new Comparator() {
                                        public int compareOrderKeys(BusTrip left, BusTrip right) {
                                            // Ascending by orderKey.
                                            return left.orderKey.compareTo(right.orderKey);
                                        }

                                        @Override
                                        public int compare(Object lhs, Object rhs) {
                                            return compareOrderKeys((BusTrip) lhs, (BusTrip) rhs);
                                        }
                                    });
                                    //sort arrivals 'list' according to the favourite notifications
                                    for (BusTrip stop : favouriteStops)
                                        for (BusStop arrival : arrivals)
                                            if (stop.getRouteKey().equals(arrival.key)) {
                                                // Taking the first arrival whose key matches each
                                                // trip's route key, in sorted trip order, makes
                                                // sortedArrivals line up index by index with
                                                // favouriteStops.
                                                sortedArrivals.add(arrival);
                                                break;
                                            }

                                    scheduledAdapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.GONE);
                                    emptyScreenTip.setVisibility(View.GONE);

                                    if (!invalidArrivals.isEmpty()) {
                                        String warning = "";
                                        // The header is singular for one dropped trip and plural
                                        // otherwise, followed by one line per trip.
                                        if (invalidArrivals.size() > 1)
                                            warning = "The following favourites are no longer available:";
                                        else
                                            warning = "The following favourite is no longer available:";

                                        for (String invalidArrival : invalidArrivals)
                                            warning += ("\n" + invalidArrival);

                                        Toast.makeText(context, warning, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

                            }
                        });
                    }
                } else {
                    // No stored notifications.
                    progressBar.setVisibility(View.GONE);
                    emptyScreenTip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
                // A failed read also ends with the empty tip.
                progressBar.setVisibility(View.GONE);
                emptyScreenTip.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Created here so it exists before onStart calls loadFavourites.
        routeRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusRoute");
    }

    @Override
    public void onStart() {
        super.onStart();
        // All four lists are cleared before every load, because loadFavourites only appends.
        favouriteStops.clear();
        sortedArrivals.clear();
        allFavourites.clear();
        arrivals.clear();
        scheduledAdapter.notifyDataSetChanged();
        loadFavourites();
    }
}
