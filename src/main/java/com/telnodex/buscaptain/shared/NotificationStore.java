/*
 * Writes and clears the signed-in user's bus-alarm data in Firebase Realtime Database, in two
 * places: the user's token and notification nodes under UserInfo, and per-trip entries in the
 * shared NotificationJob tree that hold the device token, filed by day and time. saveAlarm writes
 * a trip to both places, and removeNotification clears one trip and can renumber the ones that
 * remain. removeAllAlarms clears each trip that a given profile lists. saveToken stores a new
 * token locally and under UserInfo, then rewrites it into the job entries of each trip read back
 * from the user's profile. updateOrder rewrites order values from a list the caller has arranged.
 */
package com.telnodex.buscaptain.shared;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.model.UserProfile;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BusTrip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Firebase paths for one user's bus alarms. removeAllAlarms, saveAlarm, removeNotification and
 * saveToken each build the same job paths. Keep the four formats identical, or a write and a later
 * clear will land on different nodes.
 */
public class NotificationStore {

    private static NotificationStore instance;
    /**
     * Read once, when the singleton is created, and kept for the life of the process.
     * getCurrentUser returns null when nobody is signed in, and the constructor then throws on
     * currentUser.getUid(). So the first getInstance call must come after sign-in.
     */
    private FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    public DatabaseReference userInfoRef;
    public DatabaseReference tokenRef;
    public DatabaseReference notificationRef;
    public DatabaseReference jobRef;

    public static NotificationStore getInstance() {
        if (instance == null) {
            instance = new NotificationStore();
        }

        return instance;
    }

    private NotificationStore() {
        // Per-user nodes sit under UserInfo/ followed by currentUser.getUid(). jobRef points at the
        // top-level NotificationJob node, which holds every user's entries. That is why each job entry
        // key ends with currentUser.getUid().
        userInfoRef = FirebaseDatabase.getInstance().getReference().child(String.format("UserInfo/%s", currentUser.getUid()));
        tokenRef = FirebaseDatabase.getInstance().getReference().child(String.format("UserInfo/%s/token", currentUser.getUid()));
        notificationRef = FirebaseDatabase.getInstance().getReference()
                .child(String.format("UserInfo/%s/notification", currentUser.getUid()));
        jobRef = FirebaseDatabase.getInstance().getReference().child("NotificationJob");
    }

    public void removeAllAlarms(UserProfile userProfile) {
        // Job paths come from the profile passed in, not from a database read, so a job entry
        // whose trip is missing from userProfile.notifications stays in NotificationJob.
        for (BusTrip trip : userProfile.notifications) {
            // For example, stop code "81019" and service number "12" give "81019-12-" followed by
            // currentUser.getUid().
            String jobEntryKey = String.format("%s-%s-%s", trip.busStopCode, trip.serviceNumber, currentUser.getUid());
            // When days contains "sd", each digit in it names one weekday (1 to 7 map to mon
            // through sun) and gets its own node under sd/; other characters are skipped. For
            // example, days "sd135" at time "0830" gives sd/mon/0830, sd/wed/0830 and sd/fri/0830.
            if (trip.days.contains("sd")) {
                for (char c : trip.days.toCharArray()) {
                    if (!Character.isDigit(c)) {
                        continue;
                    }

                    String day = "";
                    switch (Integer.parseInt(String.valueOf(c))) {
                        case 1:
                            day = "mon";
                            break;
                        case 2:
                            day = "tue";
                            break;
                        case 3:
                            day = "wed";
                            break;
                        case 4:
                            day = "thu";
                            break;
                        case 5:
                            day = "fri";
                            break;
                        case 6:
                            day = "sat";
                            break;
                        case 7:
                            day = "sun";
                            break;
                    }
                    String jobNode = String.format("sd/%s/%s", day, trip.time);
                    jobRef.child(jobNode).child(jobEntryKey).removeValue();
                }
            } else {
                // Otherwise days is used whole as a single path segment, with no split into
                // weekdays.
                String jobNode = String.format("%s/%s", trip.days, trip.time);
                jobRef.child(jobNode).child(jobEntryKey).removeValue();
            }
        }

        // These two removals are issued only after the loop; any other children of userInfoRef
        // stay in place.
        tokenRef.removeValue();
        notificationRef.removeValue();
    }

    public void saveAlarm(BusTrip trip) {
        String token = AppPreferences.getInstance().getFirebaseToken();

        // With no stored token, nothing at all is written: neither the user's notification entry
        // nor any job entry, so the alarm is not saved.
        if (!token.isEmpty()) {
            // The token node is rewritten on each save, so it matches the token placed in the job
            // entries written just below.
            tokenRef.setValue(token);
            // The notification entry is keyed by trip.key and holds trip.orderKey.
            notificationRef.child(trip.key).setValue(trip.orderKey);

            String jobEntryKey = String.format("%s-%s-%s", trip.busStopCode, trip.serviceNumber, currentUser.getUid());

            // Same day expansion as in removeAllAlarms: one job node per weekday digit, each
            // holding the token.
            if (trip.days.contains("sd")) {
                for (char c : trip.days.toCharArray()) {
                    if (!Character.isDigit(c)) {
                        continue;
                    }

                    String day = "";
                    switch (Integer.parseInt(String.valueOf(c))) {
                        case 1:
                            day = "mon";
                            break;
                        case 2:
                            day = "tue";
                            break;
                        case 3:
                            day = "wed";
                            break;
                        case 4:
                            day = "thu";
                            break;
                        case 5:
                            day = "fri";
                            break;
                        case 6:
                            day = "sat";
                            break;
                        case 7:
                            day = "sun";
                            break;
                    }
                    String jobNode = String.format("sd/%s/%s", day, trip.time);
                    // Under each job node, the job entry key holds the device token.
                    jobRef.child(jobNode).child(jobEntryKey).setValue(token);
                }
            } else {
                String jobNode = String.format("%s/%s", trip.days, trip.time);
                jobRef.child(jobNode).child(jobEntryKey).setValue(token);
            }
        }
    }

    /**
     * Clears one trip's job entries and its notification entry; when renumber is true, it then
     * compacts the order values of the entries that remain.
     */
    public void removeNotification(final BusTrip busTrip, boolean renumber) {
        String jobEntryKey = String.format("%s-%s-%s", busTrip.busStopCode, busTrip.serviceNumber, currentUser.getUid());
        if (busTrip.days.contains("sd")) {
            for (char c : busTrip.days.toCharArray()) {
                if (!Character.isDigit(c)) {
                    continue;
                }

                String day = "";
                switch (Integer.parseInt(String.valueOf(c))) {
                    case 1:
                        day = "mon";
                        break;
                    case 2:
                        day = "tue";
                        break;
                    case 3:
                        day = "wed";
                        break;
                    case 4:
                        day = "thu";
                        break;
                    case 5:
                        day = "fri";
                        break;
                    case 6:
                        day = "sat";
                        break;
                    case 7:
                        day = "sun";
                        break;
                }
                String jobNode = String.format("sd/%s/%s", day, busTrip.time);
                jobRef.child(jobNode).child(jobEntryKey).removeValue();
            }
        } else {
            String jobNode = String.format("%s/%s", busTrip.days, busTrip.time);
            jobRef.child(jobNode).child(jobEntryKey).removeValue();
        }

        notificationRef.child(busTrip.key).removeValue();

        if (renumber) {
            // Reads the user's remaining notification entries, sorts them by orderKey and writes
            // each entry's rank back under its key.
            notificationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // With no remaining entries there is nothing to renumber.
                    if (dataSnapshot.hasChildren()) {
                        ArrayList<BusTrip> list = new ArrayList<>();

                        for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                            BusTrip trip = new BusTrip(singleSnapshot);
                            list.add(trip);
                        }

                        Collections.sort(list, new Comparator<BusTrip>() {
                            @Override
                            public int compare(BusTrip o1, BusTrip o2) {
                                // Every entry needs a non-null orderKey, since the comparison calls
                                // orderKey.compareTo.
                                return o1.orderKey.compareTo(o2.orderKey);
                            }
                        });
                        // Ranks start at 1 and are zero-padded to three digits, so the stored
                        // strings sort as numbers do: "009" comes before "010", while an unpadded
                        // "9" would sort after "10". For example, remaining orders "002" and "005"
                        // become "001" and "002".
                        for (int i = 0; i < list.size(); i++) {
                            int index = i + 1;
                            String newOrder = "";

                            if (index < 10) {
                                newOrder = "00" + index;
                            } else if (index < 100) {
                                newOrder = "0" + index;
                            } else if (index < 1000) {
                                newOrder = "" + index;
                            }

                            // Only the value changes; each entry keeps its trip.key, so the entry
                            // removed above is not recreated.
                            notificationRef.child(list.get(i).key).setValue(newOrder);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    public void saveToken(final String token) {
        // saveAlarm reads its token from AppPreferences, so storing it there first lets alarms
        // saved later use the new token.
        AppPreferences.getInstance().setFirebaseToken(token);

        tokenRef.setValue(token);

        // The user's profile under UserInfo lists the trips whose job nodes get the new token.
        userInfoRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only job entries are touched here; the user's notification entries keep
                    // their order values.
                    UserProfile userProfile = new UserProfile(dataSnapshot);

                    for (BusTrip trip : userProfile.notifications) {
                        String jobEntryKey = String.format("%s-%s-%s", trip.busStopCode, trip.serviceNumber, currentUser.getUid());
                        if (trip.days.contains("sd")) {
                            for (char c : trip.days.toCharArray()) {
                                if (!Character.isDigit(c)) {
                                    continue;
                                }

                                String day = "";
                                switch (Integer.parseInt(String.valueOf(c))) {
                                    case 1:
                                        day = "mon";
                                        break;
                                    case 2:
                                        day = "tue";
                                        break;
                                    case 3:
                                        day = "wed";
                                        break;
                                    case 4:
                                        day = "thu";
                                        break;
                                    case 5:
                                        day = "fri";
                                        break;
                                    case 6:
                                        day = "sat";
                                        break;
                                    case 7:
                                        day = "sun";
                                        break;
                                }
                                String jobNode = String.format("sd/%s/%s", day, trip.time);
                                // The job entry key does not depend on the token, so setValue
                                // overwrites the old token in place and adds no second entry.
                                jobRef.child(jobNode).child(jobEntryKey).setValue(token);
                            }
                        } else {
                            String jobNode = String.format("%s/%s", trip.days, trip.time);
                            jobRef.child(jobNode).child(jobEntryKey).setValue(token);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The list order becomes the stored order: trips.get(0) gets "001", trips.get(1) gets "002".
     * The same 999 limit applies as in removeNotification's renumbering.
     */
    public void updateOrder(List<BusTrip> trips) {
        for (int i = 0; i < trips.size(); i++) {
            int index = i + 1;
            String newOrder = "";

            if (index < 10) {
                newOrder = "00" + index;
            } else if (index < 100) {
                newOrder = "0" + index;
            } else if (index < 1000) {
                newOrder = "" + index;
            }

            // Only the listed keys are written; an entry under notificationRef that is not in
            // trips keeps its old value and can end up sharing a rank with a listed one.
            notificationRef.child(trips.get(i).key).setValue(newOrder);
        }
    }
}
