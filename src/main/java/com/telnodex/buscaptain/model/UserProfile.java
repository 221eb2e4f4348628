/*
 * Builds a user record from a Firebase child keyed by user id, collecting its notification trips
 * and last login time.
 */
package com.telnodex.buscaptain.model;

import com.telnodex.buscaptain.prefs.model.BusTrip;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserProfile {
    public String key;
    public String userId;
    public String pushToken;
    public Date lastLogin;
    public ArrayList<BusTrip> notifications;

    public UserProfile(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // Parse Firebase DataSnapshot
        key = dataSnapshot.getKey();
        HashMap<String, Object> fields = (HashMap<String, Object>) dataSnapshot.getValue();
        userId = key;
        pushToken = (String) fields.get("token");
        notifications = new ArrayList<>();

        // Each notification entry becomes a BusTrip built from its key and value text, in the
        // map's iteration order, which HashMap does not define.
        if (fields.get("notification") != null) {
            for (Map.Entry<String, Object> tripEntry : ((HashMap<String, Object>) fields.get("notification")).entrySet()) {
                BusTrip busTrip = new BusTrip(tripEntry.getKey().toString(), tripEntry.getValue().toString());
                notifications.add(busTrip);
            }
        }

        // The Z pattern matches numeric offsets such as +0100. Text that fails to parse leaves
        // lastLogin null after the stack trace is printed, while a missing value defaults to the
        // current time.
        DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        if (fields.get("lastLogin") != null) {
            String lastLoginText = (String) fields.get("lastLogin");
            try {
                lastLogin = isoFormat.parse(lastLoginText);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            lastLogin = new Date();
        }
    }
}
