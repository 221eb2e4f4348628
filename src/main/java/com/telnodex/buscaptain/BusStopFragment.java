/*
 * Shows the user's favourite bus stops as a reorderable list, keeping only stops whose code still
 * exists under the database's "BusStop" node. onCreate sets up the reference, onCreateView builds
 * the adapter over the shared favouriteStops list and hides the top-bar refresh button, and each
 * onStart clears the list and calls loadStops. loadStops issues one single-value read per saved
 * stop. Once every answer is counted, it sorts the kept stops back into saved order, renumbers
 * them and saves them.
 */
package com.telnodex.buscaptain;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnodex.buscaptain.adapters.FavouriteBusStopsAdapter;
import com.telnodex.buscaptain.dialog.FavouriteBusStopDialog;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.FavouriteBusStop;
import com.telnodex.buscaptain.touch.ReorderTouchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusStopFragment extends android.support.v4.app.Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView emptyTipImage;

    private List<FavouriteBusStop> stops;
    /**
     * The list object handed to the adapter, so loadStops fills it in place and never swaps it.
     */
    private List<FavouriteBusStop> favouriteStops = new ArrayList<>();

    private FavouriteBusStopsAdapter adapter;
    /**
     * Number of lookups answered in the current load; the final step runs when it equals
     * stops.size().
     */
    private int loadedCount;

    private Context context;
    private View rootView;

    private com.google.firebase.database.DatabaseReference stopsReference;

    public FavouriteBusStopsAdapter.OnStopClickListener adapterListener
            = new FavouriteBusStopsAdapter.OnStopClickListener() {
        @Override
        public void onStopClick(String key) {
            // Taps are not throttled here, so each tap shows a new dialog.
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FavouriteBusStopDialog.newInstance(getActivity(), key).show(fragmentManager, "Test");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_favourite_bus_stops, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyTipImage = (ImageView) rootView.findViewById(R.id.empty_screen_tip);

        // To hide refresh button
        ((MainActivity) context).topBarRefreshButton.setVisibility(View.INVISIBLE);

        adapter = new FavouriteBusStopsAdapter(favouriteStops, context, adapterListener);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // A removal that leaves the list empty brings back the empty-screen tip.
                if(favouriteStops.isEmpty()){
                    emptyTipImage.setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Setup drag-n-drop
        ReorderTouchCallback touchCallback = new ReorderTouchCallback(adapter);
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(touchCallback);
        // Dragging rows is handled by ReorderTouchCallback on this adapter.
        touchHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    public void loadStops(){
        stops = AppPreferences.getInstance().getFavouriteBusStops();

        // Main display order
        for(int i = 0; i < stops.size(); i++){
            // The saved index goes into direction so the sort below can undo the arbitrary order
            // in which answers arrive.
            stops.get(i).direction = i;
        }
        loadedCount = 0;

        if(!stops.isEmpty()) {
            for (final FavouriteBusStop favouriteBusStop : stops) {

                // The stop code serves both as the database child and as the key passed to
                // removeFavouriteBusStop below.
                final String stopCode = favouriteBusStop.stop.stopCode;

                stopsReference.child(stopCode).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {

                        // A failed lookup (no snapshot) keeps the stop, as one that exists.
                        if (snapshot == null || snapshot.exists()) {
                            // A stop that is already present is not added or counted again.
                            if(!favouriteStops.contains(favouriteBusStop)) {
                                favouriteStops.add(favouriteBusStop);
                                loadedCount++;
                            }
                        } else {
                            // The code is absent from the database, so the stop leaves preferences
                            // and is counted without being shown.
                            AppPreferences.getInstance().removeFavouriteBusStop(stopCode);
                            loadedCount++;
                        }

                        // Example: saved stops P, Q and R get 0, 1 and 2. If R is missing and
                        // answers come R, Q, P, the list is [Q, P] and loadedCount hits 3. The
                        // sort gives [P, Q], and they are saved as 0 and 1.
                        if (loadedCount == stops.size()) {
                            Collections.sort(favouriteStops, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return comparePosition((FavouriteBusStop)o1, (FavouriteBusStop)o2);
                                }

                                public int comparePosition(FavouriteBusStop item1, FavouriteBusStop item2){
                                    return Integer.compare(item1.direction, item2.direction);
                                }
                            });
                            for(int i = 0; i < favouriteStops.size(); i++){
                                favouriteStops.get(i).direction = i;
                            }
                            AppPreferences.getInstance().saveFavouriteBusStops(favouriteStops);
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            // Here the tip is hidden once loading completes, whatever the list
                            // holds.
                            emptyTipImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        // Passing through onDataChange keeps the counting and the completion step
                        // in one place.
                        onDataChange(null);
                    }
                });
            }
        }else{
            // No saved stops means no reads are made, so the empty state is shown at once.
            progressBar.setVisibility(View.GONE);
            emptyTipImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        // Must be set in onCreate, before onStart calls loadStops.
        stopsReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Emptying the list first lets each answer re-add its stop; otherwise the contains check
        // would skip the stop and leave it uncounted.
        favouriteStops.clear();
        adapter.notifyDataSetChanged();
        loadStops();
    }
}
