package com.telnodex.buscaptain;

import android.location.Location;
import android.view.View;

import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.telnodex.buscaptain.model.StopInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance exists per radius pass. It collects the keys reported by the query, then on
 * completion either widens the search or loads the stops.
 */
class NearbyStopSearch implements com.firebase.geofire.GeoQueryEventListener {

	final BusArrivalsFragment fragment;
	final int expansions;
	final Location location;
	final double radius;
	List<String> nearbyKeys;
	int completedQueries;

	NearbyStopSearch(BusArrivalsFragment fragment, int expansions, Location location, double radius) {
		this.fragment = fragment;
		this.expansions = expansions;
		this.location = location;
		this.radius = radius;

		nearbyKeys = new ArrayList<>();
		completedQueries = 0;
	}

	// Collects the key of each stop found by the query
	@Override
	public void onKeyEntered(String key, GeoLocation keyLocation) {
		nearbyKeys.add(key);
	}

	@Override
	public void onKeyExited(String key) {

	}

	@Override
	public void onKeyMoved(String key, GeoLocation keyLocation) {

	}

	// Either widens the search or loads the stops found so far
	@Override
	public void onGeoQueryReady() {

		boolean isQueryFinished = true;

		// Expansions count down, so with 3 and radius 200 the passes run at 200, 400 and 800. The
		// last pass loads whatever it found, even if that is fewer than nearbyLimit.
		if (nearbyKeys.size() < fragment.nearbyLimit && expansions - 1 > 0) {
			isQueryFinished = false;
			fragment.loadNearbyStops(location, expansions - 1, radius * 2);
		}

		if (isQueryFinished) {
			DatabaseReference databaseReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusStop");
			List<StopInfo> loadedStops = new ArrayList<>();
			// One lookup runs per key, and all share loadedStops. When no keys were found, no
			// lookup runs, so the spinners are hidden here.
			for (String key : nearbyKeys) {
				databaseReference.child(key).addListenerForSingleValueEvent(new StopLoadListener(this, loadedStops));
			}
			if (nearbyKeys.isEmpty()) {
				fragment.progressBarLayout.setVisibility(View.GONE);
				fragment.listProgressBarLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onGeoQueryError(DatabaseError error) {
		// The search ends here, with no stops, as when the last pass finds none.
		fragment.progressBarLayout.setVisibility(View.GONE);
		fragment.listProgressBarLayout.setVisibility(View.GONE);
	}
}
