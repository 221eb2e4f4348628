// Stand-in for Google Play services' Places: the API to build a GoogleApiClient with and the
// GeoDataApi, which answers from the gazetteer file /places-gazetteer.json on the class path.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api GEO_DATA_API = new Api();

    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
