/*
 * Tests for the data layer that the app screens rely on. It covers favourite stops and buses kept
 * by AppPreferences, scheduled trips written by NotificationStore under UserInfo and
 * NotificationJob, and the push token copied into those job nodes. loadStop reads a stop record
 * from the seeded database, and other test classes use it to build favourites without opening a
 * screen.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.shared.NotificationStore;

import org.junit.Test;

/** Favourites in the preferences and scheduled trips in the database. */
public class DataLayerTest extends AppRunner {

    static StopInfo loadStop(String code) {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final StopInfo[] stop = new StopInfo[1];
        FirebaseDatabase.getInstance().getReference().child("BusStop/" + code)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The StopInfo is built straight from the snapshot. If the read is
                        // cancelled, stop[0] stays null and idleUntil keeps waiting.
                        stop[0] = new StopInfo(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        idleUntil("stop " + code, () -> stop[0] != null);
        return stop[0];
    }

    @Test
    public void favouriteStopIsAddedRelabelledAndRemoved() {
        AppPreferences prefs = AppPreferences.getInstance();
        // The stop is stored at position 0. Its description from the stop record is kept with the
        // favourite.
        prefs.addFavouriteStop(loadStop("81019"), 0);
        assertEquals("Paya Lebar Stn Exit A", prefs.getFavouriteBusStop("81019").stop.description);

        // The label is set by stop code on the stored favourite, and getFavouriteBusStops returns
        // it.
        prefs.setFavouriteBusStopLabel("81019", "Work");
        assertEquals("Work", prefs.getFavouriteBusStops().get(0).stop.favouriteLabel);

        prefs.removeFavouriteBusStop("81019");
        assertTrue(prefs.getFavouriteBusStops().isEmpty());
    }

    @Test
    public void favouriteBusesAddedAndRemovedTogetherAreAllKept() {
        AppPreferences prefs = AppPreferences.getInstance();
        StopInfo payaLebar = loadStop("81019"), dakota = loadStop("80341");
        prefs.addFavouriteBus("90-1-6", payaLebar, 0);
        // addFavouriteBus completes after an asynchronous route read, so this waits until 90 is
        // stored.
        idleUntil("90 stored", () -> prefs.getFavouriteBus("90-1-6") != null);
        // Both are added, and 90 removed, before the route reads answer.
        prefs.addFavouriteBus("12-1-3", payaLebar, 1);
        prefs.addFavouriteBus("43-1-4", dakota, 2);
        prefs.removeFavouriteBus("90-1-6");
        idle();
        assertEquals(2, prefs.getFavouriteBuses().size());
        assertNull(prefs.getFavouriteBus("90-1-6"));
    }

    private String signIn() {
        // Signs in anonymously so that getCurrentUser has a uid to key the user's nodes on.
        FirebaseAuth.getInstance().signInAnonymously();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void scheduledTripIsSavedThenRemovedAndTheRestRenumbered() {
        String uid = signIn();
        AppPreferences.getInstance().setFirebaseToken("token-1");
        NotificationStore store = NotificationStore.getInstance();
        // A BusTrip takes a stop, service, two route numbers, a day rule, an HHmm time and a
        // three-digit key. The day rules used here are "wd", "we" and "sd" followed by day
        // numbers.
        BusTrip weekdays = new BusTrip("81019", "12", 1, 3, "wd", "0830", "001");
        BusTrip someDays = new BusTrip("81019", "90", 1, 6, "sd+1+3", "0745", "002");
        BusTrip weekend = new BusTrip("80341", "43", 1, 4, "we", "0900", "003");
        store.saveAlarm(weekdays);
        store.saveAlarm(someDays);
        store.saveAlarm(weekend);

        assertEquals("001", readNode("UserInfo/" + uid + "/notification/" + weekdays.key));
        // Each job node is keyed stop-service-uid under its day rule and time, and holds the
        // user's token.
        assertEquals("token-1", readNode("NotificationJob/wd/0830/81019-12-" + uid));
        // "sd+1+3" is split into one job node per day, here mon and wed.
        assertEquals("token-1", readNode("NotificationJob/sd/mon/0745/81019-90-" + uid));
        assertEquals("token-1", readNode("NotificationJob/sd/wed/0745/81019-90-" + uid));

        // After removing the first trip, the remaining trips are renumbered from "001", so
        // someDays moves from "002" to "001" and weekend from "003" to "002".
        store.removeNotification(weekdays, true);
        idle();
        assertNull(readNode("UserInfo/" + uid + "/notification/" + weekdays.key));
        assertNull(readNode("NotificationJob/wd/0830/81019-12-" + uid));
        assertEquals("001", readNode("UserInfo/" + uid + "/notification/" + someDays.key));
        assertEquals("002", readNode("UserInfo/" + uid + "/notification/" + weekend.key));
    }

    @Test
    public void newTokenReachesTheUsersJobNodes() {
        String uid = signIn();
        AppPreferences.getInstance().setFirebaseToken("token-1");
        NotificationStore store = NotificationStore.getInstance();
        // The trip is saved with "token-1" so that saveToken has job nodes to rewrite.
        store.saveAlarm(new BusTrip("81019", "90", 1, 6, "sd+1+3", "0745", "001"));

        // saveToken writes the new token both to the user's node and to every job node of that
        // user's trips.
        store.saveToken("token-2");
        idle();
        assertEquals("token-2", readNode("UserInfo/" + uid + "/token"));
        assertEquals("token-2", readNode("NotificationJob/sd/mon/0745/81019-90-" + uid));
        assertEquals("token-2", readNode("NotificationJob/sd/wed/0745/81019-90-" + uid));
    }
}
