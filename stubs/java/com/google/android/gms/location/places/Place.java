// Stand-in for Google Play services' Place: one entry of the gazetteer /places-gazetteer.json
// (fields named as in the file, filled by Gson).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    String placeId;
    String name;
    String address;
    String postalCode;
    double lat;
    double lng;

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
