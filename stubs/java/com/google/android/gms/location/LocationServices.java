// Stand-in for Google Play services' LocationServices: the API to build a GoogleApiClient with and
// the fused location provider (over the device's LocationManager).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
