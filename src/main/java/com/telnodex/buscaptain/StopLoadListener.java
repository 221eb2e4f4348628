package com.telnodex.buscaptain;

import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.telnodex.buscaptain.model.StopInfo;

import java.util.Collections;
import java.util.List;

/**
 * Each response is counted, and the response that matches the key count triggers the sort, trim
 * and display.
 */
class StopLoadListener implements com.google.firebase.database.ValueEventListener {

	final NearbyStopSearch search;
	final List<StopInfo> loadedStops;

	StopLoadListener(NearbyStopSearch search, List<StopInfo> loadedStops) {
		this.search = search;
		this.loadedStops = loadedStops;
	}

	@Override
	public void onDataChange(DataSnapshot dataSnapshot) {
		if (dataSnapshot != null && dataSnapshot.exists()) {
			StopInfo item = new StopInfo(dataSnapshot);
			loadedStops.add(item);
		}

		// Missing records and failed lookups are counted too, so completion still happens when
		// some keys have no stop.
		search.completedQueries++;

		if (search.completedQueries == search.nearbyKeys.size()) {
			Collections.sort(loadedStops, new DistanceComparator(this));

			// In current-location mode the nearest stop becomes the displayed stop. With no stop
			// loaded, the displayed stop stays as it was.
			search.fragment.busStop = search.fragment.isBasedOnCurrentLocation && !loadedStops.isEmpty() ?
					loadedStops.get(0) : search.fragment.busStop;

			// With no stop to display at all, only the spinners are hidden.
			if (search.fragment.busStop == null) {
				search.fragment.progressBarLayout.setVisibility(View.GONE);
				search.fragment.listProgressBarLayout.setVisibility(View.GONE);
				return;
			}

			// Trimming happens after sorting, so the nearest stops are kept. For example, with a
			// limit of 5 and 8 loaded, the 5 closest remain.
			if (loadedStops.size() > search.fragment.nearbyLimit) {
				loadedStops.subList(search.fragment.nearbyLimit, loadedStops.size()).clear();
			}

			search.fragment.nearbyHeader.setText("Bus Stops near " + search.fragment.busStop.description);
			search.fragment.nearbyStops.clear();
			search.fragment.nearbyStops.addAll(loadedStops);
			search.fragment.nearbyStopAdapter.notifyDataSetChanged();
			search.fragment.showBusStopDetails();
			search.fragment.listProgressBarLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancelled(DatabaseError databaseError) {
		// A failed lookup is counted as a missing record.
		onDataChange(null);
	}
}
