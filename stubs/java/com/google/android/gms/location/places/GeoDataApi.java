// Stand-in for Google Play services' GeoDataApi: autocomplete and place lookup over the gazetteer
// /places-gazetteer.json on the class path. A query matches a place when it starts a word of the
// name or the address (case-insensitive) or starts the postal code; at most five predictions, as
// the real service gives.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {

    private static List<Place> gazetteer;

    /**
     * bounds, client and filter are never read, so results are not biased or restricted as the
     * real service does with bounds and the filter.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            String query, LatLngBounds bounds, AutocompleteFilter filter) {
        String key = query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : places()) {
            int nameMatch = wordStart(place.name, key);
            int addressMatch = wordStart(place.address, key);
            boolean postalMatch = place.postalCode.startsWith(key);
            if (postalMatch) {
                addressMatch = place.address.indexOf(place.postalCode);
            }
            if ((nameMatch >= 0 || addressMatch >= 0 || postalMatch) && predictions.size() < 5) {
                predictions.add(new AutocompletePrediction(place, nameMatch, addressMatch, key.length()));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(predictions, new Status(CommonStatusCodes.SUCCESS)));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String placeId : placeIds) {
            for (Place place : places()) {
                if (place.placeId.equals(placeId)) {
                    found.add(place);
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(found, new Status(CommonStatusCodes.SUCCESS)));
    }

    /** Index in text where key starts a word, or -1. */
    private static int wordStart(String text, String key) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + 1)) {
            if (i == 0 || !Character.isLetterOrDigit(lower.charAt(i - 1))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The gazetteer is read and searched on the calling thread, blocking it, whereas the real API
     * does its work away from the caller's thread.
     */
    private static synchronized List<Place> places() {
        if (gazetteer == null) {
            gazetteer = Arrays.asList(new Gson().fromJson(new InputStreamReader(
                    GeoDataApi.class.getResourceAsStream("/places-gazetteer.json"), StandardCharsets.UTF_8),
                    Place[].class));
        }
        return gazetteer;
    }
}
