package com.telnodex.buscaptain.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.a.ad;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.R;

/**
 * Class for handling data sent through Firebase Cloud Messaging.
 * Used for creating local push notifications.
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(String topic, String title, String body, String stopCode, String announcementType) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("stopCode", stopCode);
        intent.putExtra("announcementType", announcementType);

        // Every announcement shares request code 3001, so with FLAG_UPDATE_CURRENT each new one
        // overwrites the extras of the earlier pending intent, and older notifications open with
        // the latest stop code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                3001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ad.c builder = new ad.c(this)
                .b(1)
                .c(android.support.v4.b.b.c(this, R.color.app_blue))
                .a(R.drawable.bus_arrival_nav_icon)
                .a(title)
                .b(body)
                .a(pendingIntent)
                .a(new ad.b().a(body))
                .a(true)
                .a(defaultSoundUri);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id 3001 together identify the notification: a new message on the same topic
        // replaces the old one, while different topics stack.
        notificationManager.notify(topic, 3001, builder.a());
    }

    @Override
    public void a(com.google.firebase.messaging.b message) {
        showNotification(message.b(), message.c().a(), message.c().b(),
                message.a().get("stopCode"), message.a().get("announcementType"));
    }
}
