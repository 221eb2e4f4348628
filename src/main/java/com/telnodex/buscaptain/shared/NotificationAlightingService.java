/*
 * Foreground service that follows the device's location and alerts the passenger near the stop
 * where they mean to alight. onStartCommand takes both stops' coordinates from the starting intent
 * and shows a persistent notification with a cancel action. onCreate connects the location client,
 * onConnected asks for a fix every 3 seconds, and each fix goes through checkAlightStop. Checking
 * has two stages: first the prior stop must come within its radius, which sets a preference flag;
 * only then is the alighting stop checked, where a hit raises the alert and stops the service.
 */
package com.telnodex.buscaptain.shared;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.google.android.gms.location.LocationRequest;
import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;

/**
 * Class for performing location monitoring in the background to alert users when they're nearing
 * their intended alighting stop. Can be in toggled off using a button in the notification.
 */

public class NotificationAlightingService extends Service implements
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    /**
     * Latest fix; null until the last known location or the first update arrives.
     */
    private Location currentLocation;

    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    private String alightStopCode;

    private Location priorStopLocation;
    private int priorStopRadius;
    /**
     * Stage flag: false until a fix falls within priorStopRadius of the prior stop; each new start
     * command resets it.
     */
    boolean priorStopReached;

    private Location alightStopLocation;
    private String alightStopDescription;
    /**
     * Metres; taken from the starting intent, 300 when absent.
     */
    private int alightStopRadius;

    /** Creates a notification that the passenger has reached near their alighting stop */
    private void showAlightAlert(String stopCode) {
        String title = getString(R.string.alight_alert_notification_title);
        String msg = getString(R.string.alight_alert_notification_alight_msg);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("stopCode", stopCode);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                1002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The vibration pattern waits 1 s and then buzzes for 2 s, three times over.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_blue))
                .setSmallIcon(R.drawable.bus_arrival_nav_icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setVibrate(new long[] { 1000, 2000, 1000, 2000, 1000, 2000 });

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 1002 differs from the foreground notification's 1001, so this alert stays after the
        // service stops and its own notification goes.
        mNotificationManager.notify(1002, builder.build());

        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // A single stream with alarm usage plays the tone separately from the notification.
        SoundPool.Builder builder1 = new SoundPool.Builder();
        builder1.setAudioAttributes(audioAttrib).setMaxStreams(1);

        final SoundPool soundPool = builder1.build();

        final int soundId = soundPool.load(this, R.raw.tri_tone, 1);

        // Playback waits for the load to finish, since SoundPool can't play a sample that is still
        // loading.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool2, int sampleId, int status) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                // Plays at the notification stream's own level: 5 of 7 gives about 0.71 on both
                // channels. Loop 3 repeats the tone three times, four plays in all.
                float volume = actualVolume / maxVolume;
                soundPool.play(soundId, volume, volume, 1, 3, 1f);
            }
        });
    }

    /** Connects to the location client API */
    private void connectLocationApi() {
        // Builds and connects the client only once; connection results come back to this service's
        // callbacks.
        if (apiClient == null) {
            apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();

            apiClient.connect();
        }
    }

    /** Checks with current location is near the prior stop / alighting stop */
    public void checkAlightStop() {
        if (! priorStopReached) {
            // Needs a non-null currentLocation, which both callers ensure; distances are in
            // metres.
            float distanceFromPriorStop = currentLocation.distanceTo(priorStopLocation);

            // The fix that reaches the prior stop isn't tested against the alighting stop; that
            // starts with the next fix.
            if (distanceFromPriorStop <= priorStopRadius) {
                AppPreferences.getInstance().setAlightPriorStopTrigger(true);
                priorStopReached = true;
            }
        } else {
            float distanceFromAlightStop = currentLocation.distanceTo(alightStopLocation);

            // With the default radius of 300, a fix 250 m away raises the alert and ends the
            // service.
            if (distanceFromAlightStop <= alightStopRadius) {
                showAlightAlert(alightStopCode);
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /** Receives location updates */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        checkAlightStop();
    }

    /** Starts location updates once the location client is connected */
    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission nothing is requested, and the service only waits for
        // its cancel action.
        if (hasLocationPermission()) {
            // The last known fix may be null; then checking waits for the first update.
            currentLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (currentLocation != null) {
                checkAlightStop();
            }

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(3000L);

            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {}

    public boolean hasLocationPermission() {
        return android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The prior stop's radius comes from resources, while the alighting radius comes from each
        // start intent.
        priorStopRadius = getResources().getInteger(R.integer.alight_prior_bus_stop_radius);
        connectLocationApi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the alighting state kept in preferences whenever the service ends, whether by
        // alert or by cancel.
        AppPreferences.getInstance().removePreference("ALIGHT_BUS_STOP");
        AppPreferences.getInstance().removePreference("ALIGHT_PRIOR_STOP_TRIGGER");

        // apiClient is always non-null here, because onCreate creates it. It is disconnected
        // even while still connecting.
        if (apiClient.isConnected()) {
            // removeLocationUpdates needs a connected client, hence the check.
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "exit" action comes from the notification's cancel button.
        if (intent.getAction() != null && intent.getAction().equals("exit")) {
            stopSelf();
        } else {
            Location priorStopLoc = new Location("");
            priorStopLoc.setLatitude(intent.getDoubleExtra("prior_stop_latitude", 0));
            // Missing coordinates default to 0.
            priorStopLoc.setLongitude(intent.getDoubleExtra("prior_stop_longitude", 0));

            // A new start replaces both targets and starts again from the prior-stop stage.
            priorStopLocation = priorStopLoc;
            priorStopReached = false;

            Location alightStopLoc = new Location("");
            alightStopLoc.setLatitude(intent.getDoubleExtra("alight_stop_latitude", 0));
            alightStopLoc.setLongitude(intent.getDoubleExtra("alight_stop_longitude", 0));

            alightStopLocation = alightStopLoc;
            alightStopRadius = intent.getIntExtra("alight_stop_radius", 300);
            alightStopDescription = intent.getStringExtra("alight_stop_description");
            alightStopCode = intent.getStringExtra("alight_stop_code");

            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    1001,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent exitIntent = new Intent(this, NotificationAlightingService.class);
            exitIntent.setAction("exit");

            // Tapping the cancel action sends the "exit" intent back to onStartCommand.
            PendingIntent exitPendingIntent = PendingIntent.getService(this,
                    0,
                    exitIntent,
                    0);

            String longMsg =
                    "Bus Captain is using your location. We will notify you when reaching bus stop: \n" +
                            alightStopDescription;

            // Bold runs from the last colon to the end, covering the stop description; a colon
            // inside the description moves the start of the bold there.
            int colonIndex = longMsg.lastIndexOf(":");

            SpannableString spanStr = new SpannableString(longMsg);
            spanStr.setSpan(new StyleSpan(Typeface.BOLD), colonIndex, spanStr.length(), 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_blue))
                    .setSmallIcon(R.drawable.bus_arrival_nav_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(spanStr))
                    .setContentTitle("Alighting Notification")
                    .setContentText(spanStr)
                    .setContentIntent(pendingIntent)
                    .addAction(R.drawable.button_close, "Cancel Notification", exitPendingIntent);

            // Id 1001 keeps this notification shown for as long as the service runs in the
            // foreground.
            startForeground(1001, builder.build());
        }
        // The system does not restart the service if it is killed.
        return START_NOT_STICKY;
    }
}
