/*
 * Acts as the launch screen. It saves the stopCode and announcementType extras, checks that Google
 * Play Services are usable, then hands off to the next screen and finishes. On the first launch it
 * clears the first-launch flag, asks for fine location on Android M and later, and goes to the
 * tutorial, which is told to open MainActivity afterwards. On later launches it goes straight to
 * MainActivity with the saved extra. The hand-off runs either from onResume or from the permission
 * result.
 */
package com.telnodex.buscaptain;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.telnodex.buscaptain.prefs.AppPreferences;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set on the first launch, so that the tutorial is opened instead of MainActivity.
     */
    private boolean launchTutorial = false;
    private String stopCode, announcementType;

    /**
     * Returns true only when services report SUCCESS. Otherwise it shows the resolution dialog if
     * the error is user-resolvable, or a toast if it is not. onResume then launches nothing, so
     * the splash stays until a later resume passes the check.
     */
    private boolean checkPlayServices() {
        com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // 0 means Google Play Services are available
        if(result != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        9000).show();
            } else {
                Toast.makeText(this, "Google Play Services not supported", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * The tutorial route passes only the launchMainActivity flag, so the stop and announcement
     * extras are not forwarded on that path. For MainActivity a stop code takes precedence, and
     * announcementType is sent only when there is no stop code.
     */
    private void launchNextActivity() {
        Intent launchActivity;
        if(launchTutorial) {
            launchActivity = new Intent(SplashActivity.this, TutorialActivity.class);
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchActivity.putExtra("launchMainActivity",true);
        } else {
            launchActivity = new Intent(SplashActivity.this, MainActivity.class);
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(stopCode != null) {
                launchActivity.putExtra("stopCode",stopCode);
            } else {
                if(announcementType != null) {
                    launchActivity.putExtra("announcementType",announcementType);
                }
            }
        }


        startActivity(launchActivity);
        // Finishing takes the splash off the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    /**
     * Preferences are initialized here, before onResume reads the first-launch flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extras are copied into fields because the hand-off happens later, from onResume or
        // from the permission result.
        if (intent.getExtras() != null) {
            String zoomToStopCode = intent.getExtras().getString("stopCode");
            if(zoomToStopCode != null) {
                stopCode = zoomToStopCode;
            }

            String announcementTypeExtra = intent.getExtras().getString("announcementType");
            if(announcementTypeExtra != null) {
                announcementType = announcementTypeExtra;
            }
        }

        // Init AppPreferences
        AppPreferences.getInstance().init(getApplicationContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Launches whether or not the permission was granted.
        launchNextActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean playServices = checkPlayServices();
        // The permission answer arrives just before this resume and has already launched the
        // next screen and finished this one.
        if(playServices && !isFinishing()) {
            if(AppPreferences.getInstance().isAppFirstLaunch()) {
                launchTutorial = true;


                // The flag is cleared before the request, so a later resume does not ask for the
                // permission again.
                AppPreferences.getInstance().setAppFirstLaunch(false);

                // try and get permission for this app
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Marshmallow
                    android.support.v4.app.ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            0);
                } else {
                    // Below M, permissions are granted at install, so there is nothing to request.
                    launchNextActivity();
                }
            } else {
                launchNextActivity();
            }
        }
    }
}
