/*
 * Foreground service that checks, once a minute, the next arrival for every boarding entry saved
 * in preferences and alerts when one is close. onCreate reads the arrival URL template from the
 * manifest meta-data, schedules the repeating poll on a Handler and shows a notification with a
 * cancel action. Each poll sends one request per entry. A close enough reply raises an alert and
 * removes that entry, and the service stops itself when none are left. onDestroy cancels the
 * polling and deletes every saved entry.
 */
package com.telnodex.buscaptain.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;

import java.util.List;

import org.json.JSONObject;

/**
 * Class for performing polling of bus arrivals to alert users when their buses near a bus stop.
 * Can be stopped by clicking on a button in the notification.
 */

public class NotificationBoardingService extends Service {

    private String busArrivalUrl;
    /**
     * Created with the service on the main thread, so polls run on the main looper.
     */
    private Handler handler = new Handler();

    /** Creates a notification that the bus will be arriving soon */
    private void showArrivalNotification(String key, String busService, String stopCode) {
        String msg = "Bus " + busService + " is arriving soon!";

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("stopCode", stopCode);

        // One request code per entry, like the alert's tag, so with FLAG_UPDATE_CURRENT each alert
        // keeps its own stop code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                key.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The vibration pattern buzzes 500 ms, pauses 500 ms and buzzes 500 ms again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_blue))
                .setSmallIcon(R.drawable.bus_arrival_nav_icon)
                .setContentTitle("Boarding Notification")
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 0, 500, 500, 500 });

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The key as tag with id 2002 gives each entry its own alert; a repeat for the same key
        // replaces it.
        mNotificationManager.notify(key, 2002, builder.build());
    }

    /** Polls bus arrivals to check if a bus is soon arriving at a bus stop */
    private void pollBusArrivals() {
        List<BoardingNotification> boardingNotifications = AppPreferences.getInstance()
                .getBoardingNotifications();

        // Entries are reread on every poll, so those removed by earlier replies are not requested
        // again.
        if (boardingNotifications.isEmpty()) {
            stopSelf();
            return;
        }

        for (final BoardingNotification notification : boardingNotifications) {
            // The template takes the stop code, then the route number.
            String url = String.format(busArrivalUrl, notification.stop.stopCode, notification.routeNumber);

            BusStopRequest busStopRequest = new BusStopRequest(this, com.android.volley.Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers this on the main thread, like the polls, so entry
                            // reads and removals happen on one thread.
                            BusArrivals arrival = BusArrivalParser.parseNextBus(response);

                            if (arrival != null) {
                                String status = arrival.getStatus();

                                boolean hasBusArrivedNearby;

                                // A status with any digit is read as whole minutes, so parseInt
                                // needs it to be digits only; any other status counts as not yet
                                // near.
                                if (status.matches(".*\\d.*")) {
                                    int minutesToArrive = Integer.parseInt(status);

                                    // With a threshold of 3, a status of 3 alerts now and a status
                                    // of 4 waits for a later poll.
                                    hasBusArrivedNearby = (minutesToArrive <= getResources()
                                            .getInteger(R.integer.minutes_before_boarding_notification));
                                } else {
                                    hasBusArrivedNearby = false;
                                }

                                if (hasBusArrivedNearby) {
                                    showArrivalNotification(notification.key, notification.routeNumber,
                                            notification.stop.stopCode);
                                    AppPreferences.getInstance().removeBoardingNotification(notification.routeNumber,
                                            notification.stop.stopCode);

                                    // Rereads the entries after the removal, so the last entry
                                    // answered stops the service.
                                    if (AppPreferences.getInstance().getBoardingNotifications().isEmpty()) {
                                        NotificationBoardingService.this.stopSelf();
                                    }
                                }
                            } else {
                                // A reply the parser rejects drops the entry for good.
                                AppPreferences.getInstance().removeBoardingNotification(notification.routeNumber,
                                        notification.stop.stopCode);
                            }
                        }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError e) {}

            });

            RequestManager.getInstance(this).addToRequestQueue(busStopRequest);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            ApplicationInfo ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing meta-data bundle throws NullPointerException, which is caught together
            // with a missing package.
            busArrivalUrl = bundle.getString("BusArrivalByServiceURL");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            busArrivalUrl = "";
        }

        // The first poll runs 60 s after creation, not at once, and each run schedules the next
        // one 60 s later. onCreate runs once per instance, so repeated start commands add no
        // second loop.
        handler.postDelayed(new Runnable() {

            public void run() {
                pollBusArrivals();
                handler.postDelayed(this, 60000L);
            }

        }, 60000L);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                2001,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent exitIntent = new Intent(this, NotificationBoardingService.class);
        exitIntent.setAction("exit");

        PendingIntent exitPendingIntent = PendingIntent.getService(this,
                0,
                exitIntent,
                0);

        String msg = "Bus Captain will notify you when your bus is arriving.";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_blue))
                .setSmallIcon(R.drawable.bus_arrival_nav_icon)
                .setContentTitle("Boarding Notification")
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .addAction(R.drawable.button_close, "Cancel Notification", exitPendingIntent);

        startForeground(2001, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the pending poll so nothing runs after the service is gone.
        handler.removeCallbacksAndMessages(null);

        // Stopping by any path, including the cancel button, deletes all saved boarding entries.
        AppPreferences.getInstance().removePreference("BOARDING_NOTIFICATIONS");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the "exit" action does anything; other starts leave the running service as it is.
        if (intent.getAction() != null && intent.getAction().equals("exit")) {
            stopSelf();
        }

        return START_NOT_STICKY;
    }
}
