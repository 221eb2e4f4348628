/*
 * Stores app settings and user lists in a private SharedPreferences file through a lazily created
 * singleton. Its Context and prefs are static and set by init, which must run before any other
 * method. Scalar settings are read with fixed defaults and written with commit. Favourite stops,
 * favourite buses and boarding notifications are each kept as one Gson JSON string, so every
 * change reads the whole list, edits it in memory and rewrites it. addFavouriteBus first fetches
 * route data from Firebase Realtime Database and saves only when that node exists.
 * clearPreferences wipes user lists and view settings, stops the two notification services and
 * asks NotificationStore to remove the stored user's alarms.
 */
package com.telnodex.buscaptain.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.model.UserProfile;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.prefs.model.FavouriteBus;
import com.telnodex.buscaptain.prefs.model.FavouriteBusStop;
import com.telnodex.buscaptain.shared.NotificationAlightingService;
import com.telnodex.buscaptain.shared.NotificationBoardingService;
import com.telnodex.buscaptain.shared.NotificationStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppPreferences
{
    /**
     * Static, so state set by init through any instance is seen by every caller; context and prefs
     * stay null until init runs, and every preference method dereferences prefs.
     */
    private static Context context;
    private static SharedPreferences prefs;
    private static AppPreferences instance;

    /**
     * Eight colours paired by index with colorHexesLight; COLOR_NUM picks the same index from
     * both, so the two arrays must keep the same length and order.
     */
    public final static String[] colorHexesDark = new String [] {
            "#2379AB",
            "#0AC0C3",
            "#F37D44",
            "#F34949",
            "#F58092",
            "#791E3C",
            "#002850",
            "#4A4A4A"
    };

    public final static String[] colorHexesLight = new String [] {
            "#36B8CA",
            "#31985F",
            "#FFBC35",
            "#FF8A00",
            "#CA253E",
            "#FF0057",
            "#006DDB",
            "#176FA2"
    };

    /**
     * Created on first call; the object reads and writes nothing until init has supplied a
     * Context.
     */
    public static AppPreferences getInstance()
    {
        if (instance == null) instance = new AppPreferences();
        return instance;
    }

    /**
     * Must run before any other method. The file name is the app's package name followed by
     * .APP_PREFERENCES, and MODE_PRIVATE limits access to this app.
     */
    public void init(Context c)
    {
        context = c;
        String prefsId = c.getPackageName() + ".APP_PREFERENCES";
        prefs = context.getSharedPreferences(prefsId, Context.MODE_PRIVATE);
    }

    //
    // PREFERENCE STATE MANAGEMENT
    //

    public boolean isAppFirstLaunch()
    {
        // Defaults to true, so a fresh install reports a first launch until
        // setAppFirstLaunch(false) is stored.
        return prefs.getBoolean("APP_FIRST_LAUNCH", true);
    }

    public void setAppFirstLaunch(boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("APP_FIRST_LAUNCH", value);
        // commit writes synchronously before returning; every setter here follows the same edit,
        // put, commit pattern.
        editor.commit();
    }

    public int getAppLaunchCounter()
    {
        // Starts at 0 when never stored; this class never increments it, so the value is only what
        // callers write back.
        return prefs.getInt("APP_LAUNCH_COUNTER", 0);
    }

    public void setAppLaunchCounter(int counter)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("APP_LAUNCH_COUNTER", counter);
        editor.commit();
    }

    public String getFirebaseToken()
    {
        return prefs.getString("FIREBASE_TOKEN", "");
    }

    public void setFirebaseToken(String token)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FIREBASE_TOKEN", token);
        editor.commit();
    }

    public boolean hasNoFirebaseToken()
    {
        // True both when no token was ever stored, since the getter defaults to an empty string,
        // and when an empty token was written.
        return getFirebaseToken().isEmpty();
    }

    public int getAppHasRate()
    {
        // Stored as an int rather than a flag; 0 is returned until a caller stores another value.
        return prefs.getInt("APP_HAS_RATE", 0);
    }

    public void setAppHasRate(int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("APP_HAS_RATE", value);
        editor.commit();
    }

    public String getAppVersionName()
    {
        return prefs.getString("APP_VERSION_NAME", "");
    }

    public void setAppVersionName(String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("APP_VERSION_NAME", value);
        editor.commit();
    }

    //
    // REMOVE PREFERENCE
    //

    public void removePreference(String key)
    {
        // Accepts any key, including ones outside the lists in clearPreferences; a missing key
        // changes nothing but still commits.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Launch state, launch counter, Firebase token, rating value and version name are not among
     * the removed keys, so they survive.
     */
    public void clearPreferences()
    {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("FAVOURITE_BUS_STOPS");
        editor.remove("FAVOURITE_BUSES");
        editor.remove("BOARDING_NOTIFICATIONS");
        editor.remove("ALIGHT_BUS_STOP");
        editor.remove("ALIGHT_PRIOR_STOP_TRIGGER");
        editor.remove("DEFAULT_START_VIEW");
        editor.remove("DEFAULT_HOME_VIEW");
        editor.remove("DEFAULT_FAVOURITES_VIEW");
        editor.remove("DISPLAY_WAB");
        editor.remove("DISPLAY_BUS_TYPE");
        editor.remove("COLOR_NUM");

        // Stop notifications
        Intent serviceAlight = new Intent(context, NotificationAlightingService.class);
        // Stopping both services ends any running alighting or boarding notification along with
        // its stored settings.
        context.stopService(serviceAlight);
        Intent serviceBoarding = new Intent(context, NotificationBoardingService.class);
        context.stopService(serviceBoarding);

        // When data arrives, alarms from the user profile are removed. Cancellation is
        // ignored.
        NotificationStore.getInstance().userInfoRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no user node there is no profile to read alarms from, so nothing is
                // removed.
                if (dataSnapshot.exists()) {
                    UserProfile user = new UserProfile(dataSnapshot);
                    NotificationStore.getInstance().removeAllAlarms(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // The removals are committed here without waiting for the listener above, which is called
        // back asynchronously.
        editor.commit();
    }

    //
    // APP THEME/COLOR MANAGEMENT
    //

    public int getColorNum()
    {
        // Index into both colour arrays; 0 selects the first pair when nothing is stored.
        return prefs.getInt("COLOR_NUM", 0);
    }

    public void setColorNum(int num)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // No range check: num must be 0 to 7, or getDarkColor and getLightColor throw
        // ArrayIndexOutOfBoundsException.
        editor.putInt("COLOR_NUM", num);
        editor.commit();
    }

    public int getDarkColor()
    {
        int num = prefs.getInt("COLOR_NUM", 0);
        // Parses the hex at the stored index into an ARGB int; index 0 gives #2379AB with full
        // alpha.
        return Color.parseColor(colorHexesDark[num]);
    }

    public int getLightColor()
    {
        int num = prefs.getInt("COLOR_NUM", 0);
        // Reads the same index as getDarkColor, so the two methods return a matching pair.
        return Color.parseColor(colorHexesLight[num]);
    }

    //
    // USER PREFERENCES - DEFAULT VIEWS
    //

    public int getDefaultStartView()
    {
        // Views are plain ints whose meaning is set by the callers; 0 is the default for all three
        // view settings.
        return prefs.getInt("DEFAULT_START_VIEW", 0);
    }

    public void setDefaultStartView(int view)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DEFAULT_START_VIEW", view);
        editor.commit();
    }

    public int getDefaultHomeView()
    {
        return prefs.getInt("DEFAULT_HOME_VIEW", 0);
    }

    public void setDefaultHomeView(int view)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DEFAULT_HOME_VIEW", view);
        editor.commit();
    }

    public int getDefaultFavouritesView()
    {
        return prefs.getInt("DEFAULT_FAVOURITES_VIEW", 0);
    }

    public void setDefaultFavouritesView(int view)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DEFAULT_FAVOURITES_VIEW", view);
        editor.commit();
    }

    //
    // USER PREFERENCES - DISPLAY PREFERENCES
    //

    public boolean isDisplayWab()
    {
        // Off by default, while isDisplayBusType defaults to on.
        return prefs.getBoolean("DISPLAY_WAB", false);
    }

    public void setDisplayWab(boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DISPLAY_WAB", value);
        editor.commit();
    }

    public boolean isDisplayBusType()
    {
        return prefs.getBoolean("DISPLAY_BUS_TYPE", true);
    }

    public void setDisplayBusType(boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DISPLAY_BUS_TYPE", value);
        editor.commit();
    }

    //
    // TRIP MANAGEMENT - ALIGHT AT BUS STOP
    //

    public HashMap<String, String> getAlightBusStop()
    {
        Gson gson = new GsonBuilder().serializeNulls().create();
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        // The string, stored verbatim by setAlightBusStop, must be a JSON object; a missing or
        // empty value gives a new empty map rather than null.
        String json = prefs.getString("ALIGHT_BUS_STOP", "");

        if (json.isEmpty()) {
            return new HashMap<>();
        }
        else {
            return gson.fromJson(json, type);
        }
    }

    /**
     * Stored as given without parsing, so malformed JSON only surfaces when getAlightBusStop reads
     * it.
     */
    public void setAlightBusStop(String alightJson)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ALIGHT_BUS_STOP", alightJson);
        editor.commit();
    }

    public boolean isAlightPriorStopTrigger()
    {
        // False when never set or after clearPreferences has removed it.
        return prefs.getBoolean("ALIGHT_PRIOR_STOP_TRIGGER", false);
    }

    public void setAlightPriorStopTrigger(boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ALIGHT_PRIOR_STOP_TRIGGER", value);
        editor.commit();
    }


    //
    // FAVOURITE BUS STOPS
    //

    public List<FavouriteBusStop> getFavouriteBusStops()
    {
        // Each call decodes fresh objects, so editing a returned element changes nothing stored
        // until the list is passed to saveFavouriteBusStops.
        Gson gson = new GsonBuilder().serializeNulls().create();
        Type type = new TypeToken<List<FavouriteBusStop>>(){}.getType();
        String json = prefs.getString("FAVOURITE_BUS_STOPS", "");

        if (json.isEmpty()) {
            return new ArrayList<>();
        }
        else {
            return gson.fromJson(json, type);
        }
    }

    public void saveFavouriteBusStops(List<FavouriteBusStop> favouriteBusStops)
    {
        // Rewrites the whole list under one key; serializeNulls keeps null fields as explicit JSON
        // nulls.
        Gson gson = new GsonBuilder().serializeNulls().create();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FAVOURITE_BUS_STOPS", gson.toJson(favouriteBusStops));
        editor.commit();
    }

    /**
     * Mutates the caller's StopInfo before storing it: it is marked favourite and its label is
     * reset. The stop code becomes the key and position is kept in the direction field. No
     * duplicate check is made, so adding the same stop twice stores two entries.
     */
    public void addFavouriteStop(StopInfo stopInfo, int position)
    {
        stopInfo.favourite = true;
        stopInfo.favouriteLabel = "";

        List<FavouriteBusStop> favouriteBusStops = getFavouriteBusStops();
        favouriteBusStops.add(new FavouriteBusStop(stopInfo.stopCode, stopInfo, position));
        saveFavouriteBusStops(favouriteBusStops);
    }

    /**
     * Only the first entry with a matching key is removed; the list is saved even when nothing
     * matched.
     */
    public void removeFavouriteBusStop(String key)
    {
        List<FavouriteBusStop> favouriteBusStops = getFavouriteBusStops();

        // Remove existing favourite bus stop
        FavouriteBusStop favTrip = null;
        for (FavouriteBusStop trip : favouriteBusStops) {

            if (trip.key.equals(key)) {
                favTrip = trip;
                break;
            }
        }
        if (favTrip != null) {
            favouriteBusStops.remove(favTrip);
        }

        // Save changes
        saveFavouriteBusStops(favouriteBusStops);
    }

    /**
     * Relabels every entry with the key, not just the first, and saves even when none matched.
     */
    public void setFavouriteBusStopLabel(String key, String label)
    {
        List<FavouriteBusStop> favouriteBusStops = getFavouriteBusStops();
        for (FavouriteBusStop trip : favouriteBusStops) {
            if (trip.key.equals(key)) trip.stop.favouriteLabel = label;
        }
        saveFavouriteBusStops(favouriteBusStops);
    }

    /**
     * Returns null when no stop has the key; a found entry is a decoded copy, not a live stored
     * object.
     */
    public FavouriteBusStop getFavouriteBusStop(String key)
    {
        for (FavouriteBusStop busStop : getFavouriteBusStops()) {
            if (busStop.key.equals(key)) return busStop;
        }
        return null;
    }


    //
    // FAVOURITE BUSES
    //

    public List<FavouriteBus> getFavouriteBuses()
    {
        Gson gson = new GsonBuilder().serializeNulls().create();
        Type type = new TypeToken<List<FavouriteBus>>(){}.getType();
        String json = prefs.getString("FAVOURITE_BUSES", "");

        if (json.isEmpty()) {
            return new ArrayList<>();
        }
        else {
            return gson.fromJson(json, type);
        }
    }

    public void saveFavouriteBuses(List<FavouriteBus> favouriteBuses)
    {
        Gson gson = new GsonBuilder().serializeNulls().create();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FAVOURITE_BUSES", gson.toJson(favouriteBuses));
        editor.commit();
    }

    /**
     * Nothing is stored until the BusRoute child named by key is read. If the node is missing or
     * the read is cancelled, no favourite is added and the caller is not told.
     */
    public void addFavouriteBus(final String key, final StopInfo stopInfo, final int position)
    {
        FirebaseDatabase.getInstance().getReference()
                .child("BusRoute")
                .child(key)
                .addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.exists())
                {
                    // Read when the data arrives, so changes made while the read was pending are
                    // kept. The callback saves this list plus the new bus.
                    List<FavouriteBus> favouriteBuses = getFavouriteBuses();
                    BusStop bus = new BusStop(dataSnapshot);
                    bus.favourite = true;
                    bus.favouriteLabel = "";
                    // The route key, not the stop code, becomes the favourite's key, so
                    // getFavouriteBus and removeFavouriteBus need that same key.
                    favouriteBuses.add(new FavouriteBus(key, bus, stopInfo, position));
                    saveFavouriteBuses(favouriteBuses);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    public FavouriteBus getFavouriteBus(String key)
    {
        for (FavouriteBus service : getFavouriteBuses()) {
            if (service.key.equals(key)) return service;
        }
        return null;
    }

    /**
     * Removes only the first match, so a bus added twice needs two calls to remove.
     */
    public void removeFavouriteBus(String key)
    {
        List<FavouriteBus> favouriteBuses = getFavouriteBuses();

        // Remove existing favourite bus
        FavouriteBus favTrip = null;
        for (FavouriteBus trip : favouriteBuses) {
            if (trip.key.equals(key)) {
                favTrip = trip;
                break;
            }
        }
        if (favTrip != null) {
            favouriteBuses.remove(favTrip);
        }

        // Save changes
        saveFavouriteBuses(favouriteBuses);
    }

    public void setFavouriteBusLabel(String key, String label)
    {
        List<FavouriteBus> favouriteBuses = getFavouriteBuses();
        for (FavouriteBus trip : favouriteBuses) {
            // The label lives on the embedded BusStop, and every entry with the key is relabelled.
            if (trip.key.equals(key)) trip.service.favouriteLabel = label;
        }
        saveFavouriteBuses(favouriteBuses);
    }

    //
    // BOARDING NOTIFICATIONS
    //

    public List<BoardingNotification> getBoardingNotifications()
    {
        Gson gson = new GsonBuilder().serializeNulls().create();
        Type type = new TypeToken<List<BoardingNotification>>(){}.getType();
        String json = prefs.getString("BOARDING_NOTIFICATIONS", "");

        if (json.isEmpty()) {
            return new ArrayList<>();
        }
        else {
            return gson.fromJson(json, type);
        }
    }

    public void saveBoardingNotifications(List<BoardingNotification> favouriteTrips)
    {
        Gson gson = new GsonBuilder().serializeNulls().create();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BOARDING_NOTIFICATIONS", gson.toJson(favouriteTrips));
        editor.commit();
    }

    /**
     * No duplicate check: two notifications for the same route and stop both stay in the list.
     */
    public void addBoardingNotification(BoardingNotification boardingNotification)
    {
        List<BoardingNotification> favouriteTrips = getBoardingNotifications();
        favouriteTrips.add(boardingNotification);
        saveBoardingNotifications(favouriteTrips);
    }

    public void removeBoardingNotification(String routeNumber, String stopCode)
    {
        // Builds the key the same way BoardingNotification's constructor does. For example, route
        // 7A and stop 01019 give 7A01019, which also matches a stored 7a01019 because the
        // comparison ignores case.
        String key = routeNumber + stopCode;
        List<BoardingNotification> favouriteTrips = getBoardingNotifications();

        // Remove existing boarding notification
        BoardingNotification favTrip = null;
        for (BoardingNotification trip : favouriteTrips) {
            if (trip.key.equalsIgnoreCase(key)) {
                favTrip = trip;
                break;
            }
        }
        if (favTrip != null) {
            favouriteTrips.remove(favTrip);
        }

        // Save changes
        saveBoardingNotifications(favouriteTrips);
    }

    /**
     * Returns the first case-insensitive key match, or null when none exists.
     */
    public BoardingNotification getBoardingNotification(String routeNumber, String stopCode)
    {
        String key = routeNumber + stopCode;
        for (BoardingNotification notification : getBoardingNotifications()) {
            if (notification.key.equalsIgnoreCase(key)) return notification;
        }
        return null;
    }
}
