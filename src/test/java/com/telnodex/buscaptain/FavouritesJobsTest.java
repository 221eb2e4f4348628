package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.DayOfWeek;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@Config(shadows = {FavouritesJobsTest.RealTabHost.class, FavouritesJobsTest.RealTabSpec.class})
public class FavouritesJobsTest extends AppRunner {

    /**
     * Robolectric's own TabHost shadow finds the tab widget only through the activity and never
     * adds indicators to it, so the favourites and notifications tab hosts can't be built: this
     * one lets TabHost run its real code.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Opens the app on a stop's arrivals, as a tap on a stop notification does. */
    MainActivity openStop(String stopCode) {
        MainActivity main = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", stopCode));
        GridView grid = main.findViewById(R.id.bus_arrivals_gridview);
        idleUntil("arrivals at " + stopCode, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        pass(2);
        return main;
    }

    /** Lets time go by on the device clock, running what is due. */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps a service in the arrivals grid and, in its dialog, the favourite toggle. */
    void addFavouriteBus(MainActivity main, String service) {
        int before = AppPreferences.getInstance().getFavouriteBuses().size();
        GridView grid = main.findViewById(R.id.bus_arrivals_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((BusArrivals) grid.getAdapter().getItem(i)).label.equals(service)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        idle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("Test");
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite).performClick();
        idleUntil("favourite bus stored", () -> AppPreferences.getInstance().getFavouriteBuses().size() > before);
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_close).performClick();
        idle();
        pass(2);
    }

    static RecyclerView shownList(MainActivity main) {
        return shownFragment(main).getView().findViewById(R.id.favourite_content).findViewById(R.id.recyclerView);
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void removeRoute(String key) {
        FirebaseDatabase.getInstance().getReference().child("BusRoute/" + key).removeValue();
        idle();
    }

    @Test
    public void favouriteBusesTabShowsEachFavouriteWithItsNextArrivals() {
        MainActivity main = openStop("81019");
        addFavouriteBus(main, "12");
        addFavouriteBus(main, "90");
        removeRoute("90-1-6");

        tapTab(main, R.id.tab_favourites);
        RecyclerView list = shownList(main);
        idleUntil("arrival times", () -> row(list, 0) != null
                && text(row(list, 0), R.id.favourite_bus_arrivals_third_status).matches("\\d+"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("12 @ Paya Lebar Stn Exit A", "12", "Paya Lebar Stn Exit A", "81019", "Sims Ave",
                "4", "Bendy", "14", "Single", "24", "Double"), visibleTexts(row(list, 0)));
        assertEquals("12-1-3", AppPreferences.getInstance().getFavouriteBuses().get(0).key);
        assertEquals(1, AppPreferences.getInstance().getFavouriteBuses().size());

        // The refresh button, then the refresh every 20 s, ask the stand-in again.
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 1);
        main.findViewById(R.id.topbar_refresh).performClick();
        idleUntil("refreshed arrivals", () -> text(row(list, 0), R.id.favourite_bus_arrivals_first_status).equals("3"));
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 3);
        pass(20);
        idleUntil("auto-refreshed arrivals", () -> text(row(list, 0), R.id.favourite_bus_arrivals_first_status).equals("1"));

        // With the last favourite's route gone too, the tab shows its tip.
        removeRoute("12-1-3");
        tapTab(main, R.id.tab_favourites);
        View tip = shownFragment(main).getView().findViewById(R.id.empty_screen_tip);
        assertEquals(0, shownList(main).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(AppPreferences.getInstance().getFavouriteBuses().isEmpty());
    }
}
