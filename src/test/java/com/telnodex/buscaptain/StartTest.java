/*
 * Follows the launch path from SplashActivity. A first launch asks for fine location and then
 * opens the tutorial, whose close button starts MainActivity. A later launch goes straight to
 * MainActivity on the arrivals tab. A stopCode extra is carried through to MainActivity, which
 * shows that stop. Each case launches the next activity from the intent the previous one recorded,
 * so the chain is checked one screen at a time.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.telnodex.buscaptain.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppRunner {

    @Test
    public void firstLaunchOpensTheTutorialAndItsCloseButtonOpensMain() {
        setDeviceLocation(app, DEVICE_LAT, DEVICE_LNG);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The splash asks for the location permission; the answer moves it on, once.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Starts recorded before the answer are cleared, so the check below sees only what the
        // permission answer causes.
        shadowOf(splash).clearNextStartedActivities();
        // The activity is paused while the answer arrives and resumed after, as it would be around
        // a permission dialog. The grant is also set on the shadow app, so a later permission
        // check agrees with the result array, where 0 means granted.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {0});
        controller.resume();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // A second read finds nothing: the answer and the resume together started only one
        // activity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        TutorialActivity tutorial = launch(TutorialActivity.class, next);
        tutorial.findViewById(R.id.btn_close_tutorial).performClick();
        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void laterLaunchOpensMainOnTheHomeTab() {
        // With the first-launch flag off, the splash skips the tutorial.
        AppPreferences.getInstance().setAppFirstLaunch(false);
        SplashActivity splash = launch(SplashActivity.class, null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = launch(MainActivity.class, next);
        BottomNavigationView nav = main.findViewById(R.id.btm_nav_bar);
        assertEquals(R.id.tab_bus_arrivals, nav.getSelectedItemId());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof BusArrivalsFragment);
    }

    @Test
    public void launchWithAStopCodeShowsThatStopsArrivals() {
        AppPreferences.getInstance().setAppFirstLaunch(false);
        Intent intent = new Intent(app, SplashActivity.class).putExtra("stopCode", "80341");
        SplashActivity splash = launch(SplashActivity.class, intent);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash copies the stop code into the intent it starts MainActivity with.
        assertEquals("80341", next.getStringExtra("stopCode"));

        MainActivity main = launch(MainActivity.class, next);
        // The stop's name arrives after a load, so it is waited for rather than read at once.
        idleUntil("the stop's name", () -> "Dakota Stn".equals(
                ((TextView) main.findViewById(R.id.bus_arrivals_bus_stop_description)).getText().toString()));
        assertNotNull(main.findViewById(R.id.bus_arrivals_gridview));
    }
}
