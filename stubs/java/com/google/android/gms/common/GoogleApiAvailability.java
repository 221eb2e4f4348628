// Stand-in for Google Play services' GoogleApiAvailability: this device has Play services, so the
// check answers ConnectionResult.SUCCESS; the other members use basement's error tables.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
    }

    /**
     * requestCode is ignored and the dialog offers only OK, whereas the real dialog offers to
     * resolve the error and reports back under requestCode.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(GooglePlayServicesUtilLight.getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
