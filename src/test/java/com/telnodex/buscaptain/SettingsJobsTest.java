/*
 * Works through the Settings tab row by row. Each case opens the tab with openSettings, taps a row
 * of settingsList by position with MainScreenJobsTest's tapRow, and checks both the stored
 * AppPreferences and what the screens show afterwards. The row positions are fixed: 3 is default
 * views, 4 and 5 are the two switches, 6 is the theme, 7 clears saved preferences, and 9 to 11 are
 * tutorial, feedback and rate. Some cases start a second MainActivity to see the changed settings
 * take effect on a fresh start.
 */
package com.telnodex.buscaptain;

import static com.telnodex.buscaptain.MainScreenJobsTest.row;
import static com.telnodex.buscaptain.MainScreenJobsTest.tapRow;
import static com.telnodex.buscaptain.MainScreenJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import com.google.firebase.auth.FirebaseAuth;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.shared.NotificationStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsJobsTest extends AppRunner {

    MainActivity openSettings() {
        MainActivity main = startMain(null);
        tapTab(main, R.id.tab_settings);
        return main;
    }

    ListView settingsList(MainActivity main) {
        return main.findViewById(R.id.settingsList);
    }

    @Test
    public void wabAndBusTypeSwitchesChangeTheArrivalsGrid() {
        MainActivity main = openSettings();
        tapRow(settingsList(main), 4);
        tapRow(settingsList(main), 5);
        // After one tap each, row 4's switch is on and row 5's is off, and the preferences match
        // them: WAB shown, bus type hidden.
        assertTrue(((Switch) row(settingsList(main), 4).findViewById(R.id.settingsSwitch)).isChecked());
        assertFalse(((Switch) row(settingsList(main), 5).findViewById(R.id.settingsSwitch)).isChecked());
        assertTrue(AppPreferences.getInstance().isDisplayWab());
        assertFalse(AppPreferences.getInstance().isDisplayBusType());

        // A fresh MainActivity with a stopCode extra opens that stop's arrivals. Its first grid
        // cell then shows the WAB status and hides the bus-type status, as the switches set.
        MainActivity stop = startMain(new Intent(app, MainActivity.class).putExtra("stopCode", "80341"));
        GridView grid = stop.findViewById(R.id.bus_arrivals_gridview);
        idleUntil("arrivals", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        View first = row(grid, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_bus_arrivals_first_status_wab).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.item_bus_arrivals_first_status_bus_type).getVisibility());
    }

    @Test
    public void defaultViewsAreObeyedOnTheNextStart() {
        MainActivity main = openSettings();
        tapRow(settingsList(main), 3);
        ListView views = main.findViewById(R.id.default_views_list);
        // Rows 2, 6 and 9 of the default-views list are picked in turn. The next start shows the
        // favourites tab on its second inner tab, and back from the arrivals tab returns to
        // favourites.
        tapRow(views, 2);
        tapRow(views, 6);
        tapRow(views, 9);
        assertEquals(View.VISIBLE, row(views, 9).findViewById(R.id.selected_icon).getVisibility());
        // Row 8's tick stays invisible next to row 9's visible one, so only the tapped row of that
        // pair is marked.
        assertEquals(View.INVISIBLE, row(views, 8).findViewById(R.id.selected_icon).getVisibility());

        MainActivity next = startMain(null);
        assertEquals(R.id.tab_favourites, ((BottomNavigationView) next.findViewById(R.id.btm_nav_bar)).getSelectedItemId());
        assertTrue(shownFragment(next) instanceof FavouritesFragment);
        // getCurrentTab counts from zero, so 1 is the second tab.
        assertEquals(1, ((TabHost) shownFragment(next).getView()).getCurrentTab());
        tapTab(next, R.id.tab_bus_arrivals);
        assertTrue(shownFragment(next) instanceof BusStopMapFragment2);
        next.onBackPressed();
        assertTrue(shownFragment(next) instanceof FavouritesFragment);
    }

    @Test
    public void themeRecoloursTheBarsAndThemedDrawables() {
        MainActivity main = openSettings();
        tapRow(settingsList(main), 6);
        GridView colours = main.findViewById(R.id.gridview_colortheme);
        tapRow(colours, 2);
        // Colour row 2 is this orange. The status bar, the top bar, the tick's circle and, on
        // another tab, the nearby header all take it.
        int orange = Color.parseColor("#F37D44");
        assertEquals(orange, main.getWindow().getStatusBarColor());
        assertEquals(orange, ((ColorDrawable) main.findViewById(R.id.topbar).getBackground()).getColor());
        View tick = row(colours, 2).findViewById(R.id.color_theme_selected_icon);
        assertEquals(View.VISIBLE, tick.getVisibility());
        // A GradientDrawable's colour is a ColorStateList, and getDefaultColor reads its plain
        // colour.
        assertEquals(orange, ((GradientDrawable) tick.getBackground()).getColor().getDefaultColor());

        tapTab(main, R.id.tab_bus_arrivals);
        View nearbyHeader = main.findViewById(R.id.bus_arrivals_nearby_bus_stops_header);
        assertEquals(orange, ((GradientDrawable) nearbyHeader.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void clearSavedPreferencesResetsSettingsAndRemovesScheduledJobs() {
        MainActivity main = openSettings();
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setColorNum(3);
        prefs.setDisplayWab(true);
        prefs.setDefaultStartView(1);
        // The favourite is written straight into the preferences file as JSON; the size check
        // shows AppPreferences reads that key from that file.
        app.getSharedPreferences(app.getPackageName() + ".APP_PREFERENCES", 0).edit()
                .putString("FAVOURITE_BUS_STOPS", "[{\"key\":\"81011\"}]").commit();
        assertEquals(1, prefs.getFavouriteBusStops().size());
        prefs.setFirebaseToken("device-token");
        NotificationStore.getInstance().saveAlarm(new BusTrip("12", "1", 3, 0, "sd13", "0830", "001"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Saving the alarm puts the device token at a job node under the Monday 0830 path, keyed
        // "12-1-" plus the signed-in user's id.
        assertEquals("device-token", readNode("NotificationJob/sd/mon/0830/12-1-" + uid));

        tapRow(settingsList(main), 7);
        // The confirmation dialog is found by the empty tag it is shown under.
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("");
        touch(dialog.getView().findViewById(R.id.btnYes));
        assertEquals("Cleared successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getColorNum());
        assertFalse(prefs.isDisplayWab());
        assertEquals(0, prefs.getDefaultStartView());
        assertTrue(prefs.getFavouriteBusStops().isEmpty());
        // With the colour number back at 0, the open activity's status bar returns to #2379AB, so
        // clearing also recolours what is already on screen.
        assertEquals(Color.parseColor("#2379AB"), main.getWindow().getStatusBarColor());
        assertNull(readNode("NotificationJob/sd/mon/0830/12-1-" + uid));
        // The Monday and Wednesday job nodes and the user's notification node are all gone after
        // clearing.
        assertNull(readNode("NotificationJob/sd/wed/0830/12-1-" + uid));
        assertNull(readNode("UserInfo/" + uid + "/notification"));
    }

    @Test
    public void tutorialFeedbackAndRateRowsSendTheirIntents() {
        MainActivity main = openSettings();
        tapRow(settingsList(main), 9);
        // getNextStartedActivity takes the oldest recorded start off the list, so each row's
        // intent is read straight after its tap.
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity shown = launch(TutorialActivity.class, tutorial);
        shown.findViewById(R.id.btn_close_tutorial).performClick();
        assertTrue(shown.isFinishing());
        // Opened from settings, the tutorial's close button finishes it and starts nothing, unlike
        // on first launch, where the same button starts MainActivity.
        assertNull(shadowOf(shown).getNextStartedActivity());
        tapRow(settingsList(main), 10);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Feedback goes out as a chooser that wraps an ACTION_SEND mail intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapRow(settingsList(main), 11);
        // The rate row opens a market link for the app's package.
        assertEquals("market://details?id=com.telnodex.buscaptain",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
