// Stand-in for Google Play services' FusedLocationProviderApi: works over the device's own
// LocationManager, so a fix the device reports reaches the app's LocationListener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    /**
     * Only the GPS provider's cached fix is read, so this gives null when GPS has none even if the
     * network provider has one, unlike the real fused provider, which combines sources.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        // A new request for the same listener replaces the old one.
        removeLocationUpdates(client, listener);
        android.location.LocationListener deviceListener = listener::onLocationChanged;
        requests.put(listener, deviceListener);
        manager(client).requestLocationUpdates(request.provider(), request.interval,
                request.smallestDisplacement, deviceListener, Looper.getMainLooper());
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener deviceListener = requests.remove(listener);
        if (deviceListener != null) {
            manager(client).removeUpdates(deviceListener);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
