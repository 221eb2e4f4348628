/*
 * Shares one tracker that connects to Google Play services' fused location provider and passes
 * each new fix to a single registered callback. init stores the context and, on the first call,
 * builds and connects the client. Once the client is connected, onConnected builds the location
 * request and calls startUpdates. Each fix is saved in lastLocation before it goes to the
 * callback, if one is set. startUpdates and isLocationEnabled read the context, so init has to run
 * before them.
 */
package com.telnodex.buscaptain.shared;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static LocationTracker instance;
    private Context context;
    private LocationRequest locationRequest;
    private LocationCallback callback;

    public GoogleApiClient googleApiClient;
    public Location lastLocation;
    /**
     * Set true only when startUpdates actually requests updates; stopUpdates clears it whether or
     * not a request was ever made.
     */
    public boolean requestingUpdates = false;

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    public LocationTracker() {
    }

    private void buildApiClient() {
        // A later init call replaces the context but keeps this client, so the client stays built
        // from the first context it was given.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();

            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Connection suspended
    }

    public void init(Context context) {

        this.context = context;

        buildApiClient();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        if (callback != null) {
            callback.onLocation(location);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connected to Google Play services

        // Create the location request
        locationRequest = new LocationRequest();

        // Asks for a high-accuracy fix about every 5000 ms; with a 20 m smallest displacement, a
        // fix is delivered only after the device has moved at least 20 m.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000L);
        locationRequest.setSmallestDisplacement(20.0F);

        startUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failed
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void startUpdates() {
        // If GPS is off or fine-location permission is missing, nothing is requested and
        // requestingUpdates keeps its earlier value; a later call checks both again.
        if (isLocationEnabled()) {
            requestingUpdates = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
                    this);
        }
    }

    public void stopUpdates() {
        requestingUpdates = false;

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    public boolean isLocationEnabled() {
        // Only the GPS provider counts here, so location from the network provider alone still
        // gives false.
        boolean gpsEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        int fineLocationPermission = android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasLocationPermission = fineLocationPermission == PackageManager.PERMISSION_GRANTED;

        return gpsEnabled && hasLocationPermission;
    }

    public interface LocationCallback {
        public void onLocation(Location location);
    }
}
