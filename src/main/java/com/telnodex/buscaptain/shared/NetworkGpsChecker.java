package com.telnodex.buscaptain.shared;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkGpsChecker {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo info = cm.getActiveNetworkInfo();
        // A null result means there is no default network; an active network counts only while
        // it is connected.
        return info != null && info.isConnected();
    }

    public static boolean isGpsAvailable(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(context.LOCATION_SERVICE);

        // This reflects only the location setting, not whether a position fix is currently
        // available.
        boolean hasGpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // GPS only counts as available when fine location permission is granted
        boolean hasPermission = android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest
                .permission.ACCESS_FINE_LOCATION) == PackageManager
                .PERMISSION_GRANTED;

        return hasGpsEnabled && hasPermission;
    }
}
