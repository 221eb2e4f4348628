/*
 * Shows the user's favourite bus services as a reorderable list, keeping only those whose key
 * still exists under the database's "BusRoute" node. onCreate gets the context and database
 * reference, onCreateView builds the adapter over the shared favouriteRoutes list, and each
 * onStart clears that list and calls loadRoutes. loadRoutes fires one single-value read per saved
 * favourite and counts the answers in loadedCount. After the last answer it sorts, renumbers and
 * saves the kept favourites before revealing the list. It also takes over the activity's top-bar
 * refresh button and starts a 20-second timer that presses it until the button turns invisible or
 * onPause clears the handler.
 */
package com.telnodex.buscaptain;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telnodex.buscaptain.adapters.FavouriteBusesAdapter;
import com.telnodex.buscaptain.dialog.FavouriteBusDialog;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.FavouriteBus;
import com.telnodex.buscaptain.touch.ReorderTouchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BusRouteFragment extends android.support.v4.app.Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ImageView emptyTipImage;

    /**
     * Snapshot of the saved favourites for the current load; its size is the number of answers
     * loadRoutes waits for.
     */
    private List<FavouriteBus> routes;
    /**
     * The same list object the adapter renders, so it is filled in place and never replaced.
     */
    private List<FavouriteBus> favouriteRoutes = new ArrayList<>();

    private FavouriteBusesAdapter adapter;

    /**
     * Answers received so far in the current load; compared with routes.size() to detect the last
     * one.
     */
    private int loadedCount;

    private Context context;
    private View rootView;

    private com.google.firebase.database.DatabaseReference busRouteRef;
    
    private ImageButton refreshButton;
    
    /**
     * Both hold SystemClock.elapsedRealtime() values and are used to ignore a refresh or dialog
     * request that comes less than 1000 ms after the previous accepted one.
     */
    private long lastRefreshTime = 0;
    private long lastDialogTime = 0;
    
    private Handler handler = new Handler();

    public FavouriteBusesAdapter.OnArrivalsClickListener adapterListener
            = new FavouriteBusesAdapter.OnArrivalsClickListener() {
        @Override
        public void onArrivalsClick(String key, BusArrivals busArrivals) {
            // For example, with a dialog opened at 5000 ms, a tap at 5600 ms gives 600 and is
            // dropped, while one at 6000 ms gives exactly 1000 and opens a new dialog.
            if ((SystemClock.elapsedRealtime() - lastDialogTime) >= 1000) {
                lastDialogTime = SystemClock.elapsedRealtime();
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FavouriteBusDialog.newInstance(getActivity(), key, busArrivals).show(fragmentManager, "Test");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_favourite_buses, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyTipImage = (ImageView) rootView.findViewById(R.id.empty_screen_tip);

        adapter = new FavouriteBusesAdapter(favouriteRoutes, context, adapterListener);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Only removals are watched here, so a removal that empties the shared list brings
                // the empty-screen tip back; after a load, loadRoutes sets the tip itself.
                if(favouriteRoutes.isEmpty()){
                    emptyTipImage.setVisibility(View.VISIBLE);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Setup drag-n-drop
        ReorderTouchCallback touchCallback = new ReorderTouchCallback(adapter);
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(touchCallback);
        // The helper passes drag gestures on the list to ReorderTouchCallback, which holds the
        // adapter.
        touchHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    public void loadRoutes(){

        routes = AppPreferences.getInstance().getFavouriteBuses();

        // Main display order
        for(int i = 0; i < routes.size(); i++){
            // Each favourite's direction field is overwritten with its saved index, so the final
            // sort can restore the saved order even though database answers arrive in any order.
            routes.get(i).direction = i;
        }

        loadedCount = 0;

        if(!routes.isEmpty()) {

            for (final FavouriteBus favouriteBus : routes) {

                final String key = favouriteBus.service.key;

                busRouteRef.child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {

                        // A null snapshot comes only from onCancelled below. A favourite that is
                        // already in the list is neither added again nor counted.
                        if (snapshot == null || snapshot.exists()) {
                            if (!favouriteRoutes.contains(favouriteBus)) {
                                favouriteRoutes.add(favouriteBus);
                                loadedCount++;
                            }
                        } else {
                            // The key is absent from the database, so the favourite is dropped
                            // from preferences and only counted, never shown.
                            AppPreferences.getInstance().removeFavouriteBus(key);
                            loadedCount++;
                        }

                        // Worked example: saved A, B and C get directions 0, 1 and 2, B's key is
                        // missing, and answers arrive C, A, B. The list becomes [C, A] and
                        // loadedCount reaches 3. Sorting gives [A, C], and renumbering saves them
                        // as 0 and 1.
                        if (loadedCount == routes.size()) {
                            Collections.sort(favouriteRoutes, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareDirection((FavouriteBus)o1, (FavouriteBus)o2);
                                }

                                public int compareDirection(FavouriteBus item1, FavouriteBus item2){
                                    return Integer.valueOf(item1.direction).compareTo(item2.direction);
                                }
                            });
                            for(int i = 0; i < favouriteRoutes.size(); i++){
                                favouriteRoutes.get(i).direction = i;
                            }
                            // Writing back stores the pruned, renumbered list, so the next load
                            // starts from it.
                            AppPreferences.getInstance().saveFavouriteBuses(favouriteRoutes);
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            emptyTipImage.setVisibility(favouriteRoutes.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                        // A failed read doesn't show the route gone, so the favourite is kept and
                        // counted as found.
                        onDataChange(null);
                    }
                });
            }
        }else{
            // With nothing saved no reads are made, so the spinner is dropped straight away.
            progressBar.setVisibility(View.GONE);
            emptyTipImage.setVisibility(View.VISIBLE);
        }
        
        // Auto refresh setup
        refreshButton = ((MainActivity)context).topBarRefreshButton;
        // The button belongs to the activity and is shared; BusStopFragment hides it, and the
        // timer below stops once it is INVISIBLE.
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    if ((SystemClock.elapsedRealtime() - lastRefreshTime) >= 1000) {
                        lastRefreshTime = SystemClock.elapsedRealtime();
                        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.full_rotation));
                        // Refresh only asks the adapter to rebind its rows; no database reads are
                        // repeated.
                        adapter.notifyDataSetChanged();
                    }
                }
            } 
        });
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The task reposts itself only while this check passes, so hiding the button ends
                // the loop at the next tick. onPause removes it as well, and the next onStart
                // posts a new one.
                if ((refreshButton != null) && (refreshButton.getVisibility() != View.INVISIBLE) && (handler != null)) {
                    refreshButton.performClick();
                    handler.postDelayed(this, 20000);
                }
            }
        }, 20000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();

        // loadRoutes uses this reference for every lookup, so it must exist before onStart runs.
        busRouteRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusRoute");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first lets the contains check in loadRoutes add and count each favourite
        // afresh, and the notify empties the visible rows until the answers come back.
        favouriteRoutes.clear();
        adapter.notifyDataSetChanged();
        loadRoutes();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
