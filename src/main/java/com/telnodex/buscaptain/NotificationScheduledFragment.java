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

import com.google.firebase.database.e;
import com.telnodex.buscaptain.adapters.ScheduledNotificationAdapter;
import com.telnodex.buscaptain.touch.ReorderTouchCallback;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.shared.NotificationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists stored scheduled notifications after checking each against its route entry. Entries whose
 * route is gone or whose stop code differs are removed from the store and reported together in one
 * toast.
 */
public class NotificationScheduledFragment extends android.support.v4.a.j {
    private Context context;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;

    private e routeRef;
    private List<BusTrip> favouriteStops = new ArrayList<>();
    private ScheduledNotificationAdapter scheduledAdapter;
    private List<BusStop> sortedArrivals = new ArrayList<>();
    private List<BusTrip> allFavourites = new ArrayList<>();
    private List<BusStop> arrivals = new ArrayList<>();

    private ImageView emptyScreenTip;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_scheduled, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyScreenTip = (ImageView) rootView.findViewById(R.id.empty_screen_tip);

        scheduledAdapter = new ScheduledNotificationAdapter(context, favouriteStops, sortedArrivals);
        scheduledAdapter.a(new RecyclerView.c() {
            @Override
            public void a(int positionStart, int itemCount) {
                super.a(positionStart, itemCount);
                if (favouriteStops.isEmpty()) {
                    emptyScreenTip.setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerView.setAdapter(scheduledAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        ReorderTouchCallback reorderTouchCallback = new ReorderTouchCallback(scheduledAdapter);
        android.support.v7.widget.a.a touchHelper = new android.support.v7.widget.a.a(reorderTouchCallback);
        touchHelper.a(recyclerView);
        return rootView;
    }

    public void loadFavourites(){
        NotificationStore.getInstance().notificationRef.a(new com.google.firebase.database.o() {
            @Override
            public void a(final com.google.firebase.database.b snapshot) {
                // When this check fails, only the empty-screen tip shows and no route lookups are
                // made.
                if (snapshot.a()) {
                    //collect the stored notifications
                    final ArrayList<String> invalidArrivals = new ArrayList<>();
                    // allFavourites is cleared before each load, so only this snapshot's trips are
                    // checked.
                    for (com.google.firebase.database.b stop : snapshot.g())
                        allFavourites.add(new BusTrip(stop));

                    // Each trip is looked up by its route key on its own. Replies come in any
                    // order, so sorting and display wait until every trip is accounted for.
                    for (final BusTrip trip : allFavourites) {
                        routeRef.a(trip.getRouteKey()).a(new com.google.firebase.database.o() {
                            @Override
                            public void a(com.google.firebase.database.b snapshot) {
                                if (snapshot.b()) {
                                    BusStop arrival = new BusStop(snapshot);
                                    // A route whose stop code no longer equals the trip's stop
                                    // counts as invalid, and the stored notification is removed.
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

                                // Every trip ends up in either arrivals or invalidArrivals. With 5
                                // stored, 3 valid and 2 invalid, this block runs after the fifth
                                // reply.
                                if (arrivals.size() + invalidArrivals.size() == allFavourites.size()) {
                                    //sort favourites
                                    Collections.sort(favouriteStops, new Comparator() {
                                        // orderKey is compared as text, so "10" sorts before "9".
                                        public int compareStopIds(BusTrip left, BusTrip right) {
                                            return left.orderKey.compareTo(right.orderKey);
                                        }

                                        @Override
                                        public int compare(Object lhs, Object rhs) {
                                            return compareStopIds((BusTrip) lhs, (BusTrip) rhs);
                                        }
                                    });
                                    //sort arrivals 'list' according to the favourite notifications
                                    for (BusTrip stop : favouriteStops)
                                        for (BusStop arrival : arrivals)
                                            if (stop.getRouteKey().equals(arrival.key)) {
                                                // sortedArrivals follows favouriteStops order, so
                                                // position i in both lists refers to the same trip;
                                                // the first matching route key wins.
                                                sortedArrivals.add(arrival);
                                                break;
                                            }

                                    scheduledAdapter.c();
                                    progressBar.setVisibility(View.GONE);
                                    emptyScreenTip.setVisibility(View.GONE);

                                    if (!invalidArrivals.isEmpty()) {
                                        // The heading is singular or plural by count, and each
                                        // removed trip goes on its own line.
                                        String warning = "";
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
                            public void a(com.google.firebase.database.c firebaseError) {

                            }
                        });
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    emptyScreenTip.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void a(com.google.firebase.database.c firebaseError) {

            }
        });
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        context = k();
        // routeRef must be set here before loadFavourites looks up any trip.
        routeRef = com.google.firebase.database.g.a().b().a("BusRoute");
    }

    @Override
    public void e() {
        super.e();
        // All four lists are cleared in place, keeping the same list objects that were passed to
        // the adapter, so each load starts empty.
        favouriteStops.clear();
        sortedArrivals.clear();
        allFavourites.clear();
        arrivals.clear();
        scheduledAdapter.c();
        loadFavourites();
    }
}
