package com.telnodex.buscaptain;

import static com.telnodex.buscaptain.FavouritesJobsTest.drag;
import static com.telnodex.buscaptain.FavouritesJobsTest.openStop;
import static com.telnodex.buscaptain.FavouritesJobsTest.pass;
import static com.telnodex.buscaptain.FavouritesJobsTest.row;
import static com.telnodex.buscaptain.FavouritesJobsTest.serviceDialog;
import static com.telnodex.buscaptain.FavouritesJobsTest.showTab;
import static com.telnodex.buscaptain.FavouritesJobsTest.shownList;
import static com.telnodex.buscaptain.FavouritesJobsTest.shownTexts;
import static com.telnodex.buscaptain.FavouritesJobsTest.swipe;
import static com.telnodex.buscaptain.FavouritesJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.shared.NotificationBoardingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = {FavouritesJobsTest.RealTabHost.class, FavouritesJobsTest.RealTabSpec.class})
public class NotificationJobsTest extends AppRunner {

    /** Opens a stop's arrivals and, in a service's dialog, turns on "notify when arriving". */
    static void addBoardingAlert(MainActivity main, String service) {
        int before = AppPreferences.getInstance().getBoardingNotifications().size();
        DialogFragment dialog = serviceDialog(main, service);
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_toggle_notify_arriving).performClick();
        idleUntil("boarding alert stored", () -> AppPreferences.getInstance().getBoardingNotifications().size() > before);
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_close).performClick();
        idle();
        pass(2);
    }

    @Test
    public void boardingTabListsTheAlertsSortedAndSwipeDeletesThem() throws Exception {
        setNetworkTime(DayOfWeek.WEDNESDAY, 23, 35);
        addBoardingAlert(openStop(this, "80331"), "NR1");
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 0);
        MainActivity main = openStop(this, "81019");
        addBoardingAlert(main, "90");
        addBoardingAlert(main, "12");
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        tapTab(main, R.id.tab_notifications);
        showTab(main, 1);
        RecyclerView list = shownList(main);
        assertEquals(Arrays.asList("12", "90", "NR1"), shownTexts(list, R.id.bus_service_num));
        assertEquals(Arrays.asList("81019", "81019", "80331"), shownTexts(list, R.id.bus_stop_code));

        swipe(list, 2);
        swipe(list, 1);
        assertEquals(Arrays.asList("12"), shownTexts(list, R.id.bus_service_num));
        assertEquals(1, AppPreferences.getInstance().getBoardingNotifications().size());
        assertTrue(shadowOf(app).getNextStoppedService() == null);
        row(list, 0).performClick();
        idleUntil("the stop's arrivals", () -> main.findViewById(R.id.bus_arrivals_bus_stop_description) != null
                && text(main.findViewById(R.id.main_container), R.id.bus_arrivals_bus_stop_description).equals("Paya Lebar Stn Exit A"));

        tapTab(main, R.id.tab_notifications);
        showTab(main, 1);
        swipe(shownList(main), 0);
        assertTrue(AppPreferences.getInstance().getBoardingNotifications().isEmpty());
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    static String alertText(String tag) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = shadowOf(manager).getNotification(tag, 2002);
        return alert == null ? null : alert.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void boardingServiceAlertsWhenTheBusIsNearAndStopsWhenNoneAreLeft() {
        MainActivity main = openStop(this, "81019");
        addBoardingAlert(main, "12");
        addBoardingAlert(main, "90");
        ServiceController<NotificationBoardingService> running = Robolectric.buildService(
                NotificationBoardingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification ongoing = shadowOf(running.get()).getLastForegroundNotification();
        assertEquals("Bus Captain will notify you when your bus is arriving.",
                ongoing.extras.getString(Notification.EXTRA_TEXT));

        // Two minutes later bus 12 is 2 minutes away (within 3), bus 90 five.
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 2);
        pass(60);
        idleUntil("the alert for 12", () -> alertText("1281019") != null);
        assertEquals("Bus 12 is arriving soon!", alertText("1281019"));
        assertEquals(Arrays.asList("9081019"), keys(AppPreferences.getInstance().getBoardingNotifications()));
        assertFalse(shadowOf(running.get()).isStoppedBySelf());

        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 5);
        pass(60);
        idleUntil("the alert for 90", () -> alertText("9081019") != null);
        assertEquals("Bus 90 is arriving soon!", alertText("9081019"));
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        running.destroy();

        // The ongoing notification's cancel action stops the service.
        ServiceController<NotificationBoardingService> again = Robolectric.buildService(
                NotificationBoardingService.class).create().startCommand(0, 1);
        PendingIntent cancel = shadowOf(again.get()).getLastForegroundNotification().actions[0].actionIntent;
        again.withIntent(shadowOf(cancel).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
    }

    static List<String> keys(List<BoardingNotification> alerts) {
        List<String> keys = new ArrayList<>();
        for (BoardingNotification alert : alerts) {
            keys.add(alert.key);
        }
        return keys;
    }
}
