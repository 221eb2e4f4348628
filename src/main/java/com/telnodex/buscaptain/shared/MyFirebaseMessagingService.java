/*
 * Turns each incoming Firebase Cloud Messaging message into a high-priority notification that
 * opens MainActivity with the message's stop code and announcement type. onMessageReceived pulls
 * the title and body from the notification payload and the two extras from the data map.
 * showNotification then builds the notification and posts it, tagged by sender.
 */
package com.telnodex.buscaptain.shared;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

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
        // Either extra is null when the message's data map lacks that key.
        intent.putExtra("stopCode", stopCode);
        intent.putExtra("announcementType", announcementType);

        // One request code per sender, like the notification's tag: with FLAG_UPDATE_CURRENT a new
        // message updates the extras of its sender's pending intent only, so each notification
        // opens its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                topic.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_blue))
                .setSmallIcon(R.drawable.bus_arrival_nav_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The sender is the tag and 3001 the fixed id, so a new message from the same sender
        // replaces its last notification while other senders' notifications stay.
        notificationManager.notify(topic, 3001, builder.build());
    }

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {
        // Title and body come from the notification payload; stop code and announcement type come
        // from the data map.
        showNotification(message.getFrom(), message.getNotification().getTitle(), message.getNotification().getBody(),
                message.getData().get("stopCode"), message.getData().get("announcementType"));
    }
}
