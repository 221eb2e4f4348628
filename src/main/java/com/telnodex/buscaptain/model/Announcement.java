/*
 * Builds an announcement from a Firebase child whose key is a digit timestamp and whose value map
 * holds the message and type.
 */
package com.telnodex.buscaptain.model;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Announcement {
    public Date time;
    public String message;
    public String type;

    public Announcement(com.google.firebase.database.DataSnapshot dataSnapshot) {
        String firebaseTime = dataSnapshot.getKey();
        // Parse Date Time String
        int year = Integer.parseInt(firebaseTime.substring(0,4));
        int month = Integer.parseInt(firebaseTime.substring(4,6));
        int day = Integer.parseInt(firebaseTime.substring(6,8));
        int hour = Integer.parseInt(firebaseTime.substring(8,10));
        int minute = Integer.parseInt(firebaseTime.substring(10,12));

        Calendar c = Calendar.getInstance();
        // Cleared first, so the seconds and milliseconds are 0 and not the current clock's.
        c.clear();
        // Calendar months start at 0, so a parsed month of 3 is set as 2.
        c.set(year, month-1, day, hour, minute);

        time = c.getTime();
        HashMap<String, String> fields = (HashMap<String, String>) dataSnapshot.getValue();
        message = fields.get("message");
        type = fields.get("type");
    }
}
