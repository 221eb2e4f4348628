/*
 * Orders StopInfo objects nearest first by straight-line distance from the centre of the
 * listener's NearbyStopSearch, using Location.distanceBetween.
 */
package com.telnodex.buscaptain;

import android.location.Location;

import com.telnodex.buscaptain.model.StopInfo;

import java.util.Comparator;

class DistanceComparator implements Comparator {

	final StopLoadListener listener;

	DistanceComparator(StopLoadListener listener) {
		this.listener = listener;
	}

	public int compareByDistance(StopInfo lhs, StopInfo rhs) {
		float[] dist1 = new float[1];
		Location.distanceBetween(lhs.latitude,
				lhs.longitude,
				listener.search.location.getLatitude(),
				listener.search.location.getLongitude(),
				dist1);
		float[] dist2 = new float[1];
		Location.distanceBetween(rhs.latitude,
				rhs.longitude,
				listener.search.location.getLatitude(),
				listener.search.location.getLongitude(),
				dist2);
		// As a side effect, each compared stop's stopIndex receives its distance in whole metres,
		// so 152.8 m becomes 152.
		lhs.stopIndex = (int) dist1[0];
		rhs.stopIndex = (int) dist2[0];

		return Float.compare(dist1[0], dist2[0]);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareByDistance((StopInfo) lhs, (StopInfo) rhs);
	}
}
