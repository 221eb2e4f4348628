/*
 * Drives the app through Robolectric to check two kinds of alert: boarding alerts, which are kept
 * in AppPreferences and watched by NotificationBoardingService, and scheduled notifications, which
 * are written to the Firebase tree under UserInfo and NotificationJob. It also checks the Boarding
 * and Scheduled tabs that list them. Each test opens screens with helpers shared from
 * FavouritesJobsTest and AppRunner and sets the network clock with setNetworkTime. It then idles
 * the main looper until the expected state appears, and only then asserts. The helpers here are
 * used in a fixed order: open a stop, open a service's dialog or edit screen, change it, then save
 * and read the toast or database node.
 */
package com.telnodex.buscaptain;

import static com.telnodex.buscaptain.FavouritesJobsTest.drag;
import static com.telnodex.buscaptain.FavouritesJobsTest.openStop;
import static com.telnodex.buscaptain.FavouritesJobsTest.pass;
import static com.telnodex.buscaptain.FavouritesJobsTest.removeRoute;
import static com.telnodex.buscaptain.FavouritesJobsTest.row;
import static com.telnodex.buscaptain.FavouritesJobsTest.serviceDialog;
import static com.telnodex.buscaptain.FavouritesJobsTest.showTab;
import static com.telnodex.buscaptain.FavouritesJobsTest.shownList;
import static com.telnodex.buscaptain.FavouritesJobsTest.shownTexts;
import static com.telnodex.buscaptain.FavouritesJobsTest.swipe;
import static com.telnodex.buscaptain.FavouritesJobsTest.tap;
import static com.telnodex.buscaptain.FavouritesJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TimePicker;
import android.support.v7.widget.RecyclerView;
import android.widget.ToggleButton;

import com.google.firebase.auth.FirebaseAuth;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.shared.MyFirebaseInstanceIDService;
import com.telnodex.buscaptain.shared.NotificationBoardingService;
import com.telnodex.buscaptain.shared.NotificationStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Tests rely on the app, clock and stored preferences that AppRunner sets up, so counts such as
 * three boarding alerts or two scheduled rows assume each test starts from that state.
 */
public class NotificationJobsTest extends AppRunner {

    /** Opens a stop's arrivals and, in a service's dialog, turns on "notify when arriving". */
    static void addBoardingAlert(MainActivity main, String service) {
        // The count taken before the click lets the wait end as soon as this service's alert is
        // added, even when earlier alerts already exist; waiting for a fixed size would break on
        // the second and third calls.
        int before = AppPreferences.getInstance().getBoardingNotifications().size();
        DialogFragment dialog = serviceDialog(main, service);
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_toggle_notify_arriving).performClick();
        // The alert is stored asynchronously, so closing the dialog before this wait would race
        // the save.
        idleUntil("boarding alert stored", () -> AppPreferences.getInstance().getBoardingNotifications().size() > before);
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_close).performClick();
        idle();
        pass(2);
    }

    @Test
    public void boardingTabListsTheAlertsSortedAndSwipeDeletesThem() throws Exception {
        // The first alert is added at 23:31 on a Wednesday, inside NR1's 2330 - 0130 hours checked
        // in RouteJobsTest. The clock then goes back to 10:00, so that services 90 and 12 are
        // listed at 81019.
        setNetworkTime(DayOfWeek.WEDNESDAY, 23, 31);
        addBoardingAlert(openStop(this, "80331"), "NR1");
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 0);
        MainActivity main = openStop(this, "81019");
        addBoardingAlert(main, "90");
        addBoardingAlert(main, "12");
        // Adding a boarding alert starts NotificationBoardingService; getNextStartedService takes
        // the earliest start recorded by the shadow.
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        tapTab(main, R.id.tab_notifications);
        // Index 1 is the boarding list; index 2, used further down, is the Scheduled list.
        showTab(main, 1);
        RecyclerView list = shownList(main);
        // The alerts were added as NR1, 90, 12, so this order shows the tab sorts them rather than
        // listing them as stored. The stop codes on the next line follow their services.
        assertEquals(Arrays.asList("12", "90", "NR1"), shownTexts(list, R.id.bus_service_num));
        assertEquals(Arrays.asList("81019", "81019", "80331"), shownTexts(list, R.id.bus_stop_code));

        // The last row is swiped first so the other index does not shift: removing row 2 (NR1)
        // leaves 12 and 90 at rows 0 and 1, then row 1 removes 90.
        swipe(list, 2);
        swipe(list, 1);
        assertEquals(Arrays.asList("12"), shownTexts(list, R.id.bus_service_num));
        assertEquals(1, AppPreferences.getInstance().getBoardingNotifications().size());
        // While one alert remains, the service must not have been stopped.
        assertTrue(shadowOf(app).getNextStoppedService() == null);
        // Tapping the remaining row opens the arrivals of its stop, 81019, whose description is
        // Paya Lebar Stn Exit A.
        row(list, 0).performClick();
        idleUntil("the stop's arrivals", () -> main.findViewById(R.id.bus_arrivals_bus_stop_description) != null
                && text(main.findViewById(R.id.main_container), R.id.bus_arrivals_bus_stop_description).equals("Paya Lebar Stn Exit A"));

        tapTab(main, R.id.tab_notifications);
        showTab(main, 1);
        // Deleting the last alert empties the stored list, and only then is the service stopped.
        swipe(shownList(main), 0);
        assertTrue(AppPreferences.getInstance().getBoardingNotifications().isEmpty());
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Returns the text of the notification posted with this tag and id 2002, or null while none is
     * posted, which is what idleUntil polls for. The tags used below join the service number and
     * the stop code, such as "12" and "81019" giving "1281019".
     */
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
        // The service is built from the intent the app started it with, so it sees the same
        // extras; startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<NotificationBoardingService> running = Robolectric.buildService(
                NotificationBoardingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification ongoing = shadowOf(running.get()).getLastForegroundNotification();
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TEXT)
                .endsWith(" will notify you when your bus is arriving."));

        // Two minutes later bus 12 is 2 minutes away (within 3), bus 90 five.
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 2);
        // pass(60) gives the running service time to poll arrivals at the new clock.
        pass(60);
        idleUntil("the alert for 12", () -> alertText("1281019") != null);
        assertEquals("Bus 12 is arriving soon!", alertText("1281019"));
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("1281019", 2002);
        // The alert's content intent carries the stop code, so tapping it can open that stop's
        // arrivals.
        assertEquals("81019", shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("stopCode"));
        // The alert for 12 fired and was removed from storage, leaving only service 90 at 81019
        // under key "9081019".
        assertEquals(Arrays.asList("9081019"), keys(AppPreferences.getInstance().getBoardingNotifications()));
        // One pending alert keeps the service running.
        assertFalse(shadowOf(running.get()).isStoppedBySelf());

        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 5);
        pass(60);
        idleUntil("the alert for 90", () -> alertText("9081019") != null);
        assertEquals("Bus 90 is arriving soon!", alertText("9081019"));
        // The last stored alert has fired, so the service stops itself; running.destroy() then
        // ends its lifecycle as the system would.
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        running.destroy();

        // The ongoing notification's cancel action stops the service.
        ServiceController<NotificationBoardingService> again = Robolectric.buildService(
                NotificationBoardingService.class).create().startCommand(0, 1);
        // The ongoing notification's first action is the cancel. Its saved intent is delivered
        // back to the service as a second start command with start id 2.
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

    /** In a service's dialog on the arrivals screen, "Schedule notification": the edit screen. */
    static View scheduleScreen(MainActivity main, String service) {
        // Opens the service's dialog and taps "Schedule notification"; editScreen then waits for
        // the fragment to finish loading.
        tap(serviceDialog(main, service), R.id.dialog_item_bus_arrivals_schedule_notification);
        return editScreen(main);
    }

    static View editScreen(MainActivity main) {
        // The edit fragment shows a progress overlay while it loads the service's data. It counts
        // as ready only once that overlay is GONE, otherwise fields read afterwards could still be
        // empty.
        idleUntil("the edit screen", () -> shownFragment(main) instanceof NotificationScheduledItemEditFragment
                && shownFragment(main).getView().findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
        return shownFragment(main).getView();
    }

    /** The day toggles as shown, Monday first. */
    static ToggleButton day(View screen, int number) {
        // Grid children exist only after layout, so the grid is measured and laid out at 1080 by
        // 200 pixels before a child is read. Day number 1 is child 0.
        GridView grid = screen.findViewById(R.id.gridView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 200);
        return grid.getChildAt(number - 1).findViewById(R.id.toggle_button);
    }

    static String saveGives(View screen) {
        screen.findViewById(R.id.btn_save).performClick();
        idle();
        // Returns the latest toast, which may still be an older one if saving shows none.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void scheduledNotificationIsAddedEditedAndDeleted() {
        // Refreshing the token stores a Firebase token in AppPreferences; scheduled jobs below are
        // written with that token as their value.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        MainActivity main = openStop(this, "81019");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String token = AppPreferences.getInstance().getFirebaseToken();

        View screen = scheduleScreen(main, "12");
        assertEquals("Add Notification", text(main.findViewById(R.id.topbar), R.id.topbar_text));
        // Cancelling a new notification writes nothing, so the user's notification node stays
        // absent.
        screen.findViewById(R.id.btn_delete_cancel).performClick();
        idle();
        assertNull(readNode("UserInfo/" + uid + "/notification"));

        screen = scheduleScreen(main, "12");
        assertEquals(Arrays.asList("12", "Paya Lebar Stn Exit A", "81019", "Sims Ave"), visibleTexts(screen).subList(0, 4));
        assertEquals("Repeat every weekday", text(screen, R.id.days_picker_display_text));
        // Monday to Friday start selected. Clicking 2, 4 and 5 turns off Tuesday, Thursday and
        // Friday, and clicking 6 turns on Saturday, leaving mon, wed, sat.
        for (int number : new int[] {2, 4, 5, 6}) {
            day(screen, number).performClick();
        }
        assertEquals("Repeat every mon, wed, sat", text(screen, R.id.days_picker_display_text));
        TimePicker time = screen.findViewById(R.id.notification_scheduled_item_edit_time_picker);
        // The minute spinner steps through displayed values, so setMinute(2) picks the third
        // entry, which reads "30"; with hour 4 the chosen time is 04:30.
        time.setHour(4);
        time.setMinute(2);
        NumberPicker minutes = time.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        assertEquals("30", minutes.getDisplayedValues()[minutes.getValue()]);
        // The first bus at this stop is at 05:35.
        assertEquals("Set time within operating hours.", saveGives(screen));
        // Hour 8 gives 08:30, after the first bus, so the save is accepted.
        time.setHour(8);
        assertEquals("Saved.", saveGives(screen));
        // The key joins stop 81019, service 12, the 1-3 part, "sd+1+3+6" for mon, wed, sat, and
        // the time 0830. It is stored with the value "001".
        String key = "81019-12-1-3-sd+1+3+6-0830";
        assertEquals("001", readNode("UserInfo/" + uid + "/notification/" + key));
        for (String day : new String[] {"mon", "wed", "sat"}) {
            // Each chosen day gets a job under NotificationJob, keyed by stop, service and user
            // id, that holds the device token.
            assertEquals(token, readNode("NotificationJob/sd/" + day + "/0830/81019-12-" + uid));
        }

        // Its row on the Scheduled tab opens it for editing; a new time replaces it.
        tapTab(main, R.id.tab_notifications);
        showTab(main, 2);
        idleUntil("the scheduled row", () -> row(shownList(main), 0) != null);
        row(shownList(main), 0).performClick();
        // An existing notification opens as "Edit Notification" with its saved days restored.
        screen = editScreen(main);
        assertEquals("Edit Notification", text(main.findViewById(R.id.topbar), R.id.topbar_text));
        assertEquals("Repeat every mon, wed, sat", text(screen, R.id.days_picker_display_text));
        ((TimePicker) screen.findViewById(R.id.notification_scheduled_item_edit_time_picker)).setMinute(3);
        // Minute index 3 reads 45, giving 08:45. Saving replaces the old key rather than adding a
        // second one, as the single-entry map below shows.
        assertEquals("Saved.", saveGives(screen));
        idle();
        assertEquals(Collections.singletonMap("81019-12-1-3-sd+1+3+6-0845", "001"),
                readNode("UserInfo/" + uid + "/notification"));
        // The 0830 jobs are removed together with the old key.
        assertNull(readNode("NotificationJob/sd/mon/0830"));
        assertEquals(token, readNode("NotificationJob/sd/sat/0845/81019-12-" + uid));

        tapTab(main, R.id.tab_notifications);
        showTab(main, 2);
        idleUntil("the scheduled row", () -> row(shownList(main), 0) != null);
        row(shownList(main), 0).performClick();
        screen = editScreen(main);
        // On an existing notification the same button deletes it instead of cancelling.
        screen.findViewById(R.id.btn_delete_cancel).performClick();
        idle();
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(readNode("UserInfo/" + uid + "/notification"));
        assertNull(readNode("NotificationJob/sd/sat/0845"));
    }

    static int fill(ToggleButton day) {
        // Reads the solid fill colour of a day toggle's background, which the screen sets for each
        // day's state; the cast requires a GradientDrawable background.
        return ((GradientDrawable) day.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void daysWithoutServiceAreGreyedOutAndTheHoursRowOpensItsDialog() {
        MainActivity main = openStop(this, "81019");
        View screen = scheduleScreen(main, "90");
        // Service 90 runs on weekdays (preselected) and Saturdays, not on Sundays.
        assertEquals(AppPreferences.getInstance().getDarkColor(), fill(day(screen, 1)));
        assertEquals(Color.WHITE, fill(day(screen, 6)));
        assertEquals(Color.GRAY, fill(day(screen, 7)));
        // Clicking Sunday, which has no service, leaves the selection unchanged.
        day(screen, 7).performClick();
        assertEquals("Repeat every weekday", text(screen, R.id.days_picker_display_text));
        // Toggling Monday to Friday off leaves no day selected, so the save is refused.
        for (int number = 1; number <= 5; number++) {
            day(screen, number).performClick();
        }
        assertEquals(Color.WHITE, fill(day(screen, 1)));
        assertEquals(Color.GRAY, fill(day(screen, 7)));
        assertEquals("Select a day.", saveGives(screen));
        // Monday's row, recycled by the grid for Sunday, can't select Sunday either.
        GridView grid = screen.findViewById(R.id.gridView);
        // Makes the adapter bind position 6 (Sunday) into Monday's existing view, then clicks it;
        // the toggle must act for the day now bound, not the day the view showed before.
        grid.getAdapter().getView(6, grid.getChildAt(0), grid).findViewById(R.id.toggle_button).performClick();
        assertEquals("Select a day.", saveGives(screen));

        pass(2);
        screen.findViewById(R.id.notification_scheduled_item_edit_schedule).performClick();
        // The operating hours dialog is added with an empty tag.
        idleUntil("the operating hours", () -> main.getFragmentManager().findFragmentByTag("") != null);
        View hours = ((DialogFragment) main.getFragmentManager().findFragmentByTag("")).getDialog().getWindow().getDecorView();
        assertEquals("TTS", text(hours, R.id.operator));
        assertEquals("Uni-Directional", text(hours, R.id.routeType));
    }

    /**
     * Rows load from the database after the tab shows, so this waits until the adapter holds
     * exactly count rows.
     */
    static RecyclerView scheduledTab(MainActivity main, int count) {
        tapTab(main, R.id.tab_notifications);
        showTab(main, 2);
        idleUntil("the scheduled list", () -> shownList(main).getAdapter().getItemCount() == count);
        return shownList(main);
    }

    @Test
    public void scheduledTabListsTheUsersNotificationsInTheirStoredOrder() throws Exception {
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        MainActivity main = startMain(new Intent(app, MainActivity.class));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        NotificationStore store = NotificationStore.getInstance();
        // Four alarms are saved through NotificationStore with the values 001 to 004. Route 90-1-3
        // is then removed, so the alarm for 90 at 80341 points to a route that no longer exists.
        store.saveAlarm(new BusTrip("81019", "12", 1, 3, "wd", "0830", "001"));
        store.saveAlarm(new BusTrip("80341", "43", 1, 4, "sd+1+3", "0745", "002"));
        store.saveAlarm(new BusTrip("81019", "90", 1, 6, "we", "0900", "003"));
        store.saveAlarm(new BusTrip("80341", "90", 1, 3, "d", "1800", "004"));
        removeRoute("90-1-3");

        // Three rows remain: loading drops the alarm whose route is gone, tells the user with a
        // toast and deletes its node.
        RecyclerView list = scheduledTab(main, 3);
        assertEquals("The following favourite is no longer available:\nBus 90 at Bus Stop 80341",
                ShadowToast.getTextOfLatestToast());
        assertNull(readNode("UserInfo/" + uid + "/notification/80341-90-1-3-d-1800"));
        // Time "0830" shows as 8:30 AM. The day code "wd" reads "every weekday", and "sd+1+3"
        // reads "every mon, wed".
        assertEquals(Arrays.asList("12", "Paya Lebar Stn Exit A", "81019", "Sims Ave", "8:30 AM", "every weekday"),
                visibleTexts(row(list, 0)));
        assertEquals(Arrays.asList("43", "Dakota Stn", "80341", "Old Airport Rd", "7:45 AM", "every mon, wed"),
                visibleTexts(row(list, 1)));
        assertEquals(Arrays.asList("7:45 AM", "9:00 AM"), shownTexts(list, R.id.notification_scheduled_time_slot).subList(1, 3));

        // Dragging row 2 (90 at 81019) to the top renumbers the stored values, so that row now
        // holds "001".
        drag(list, 2, 0);
        assertEquals("001", readNode("UserInfo/" + uid + "/notification/81019-90-1-6-we-0900"));
        // After the drag the rows are 90, 12, 43, so swiping row 1 removes service 12 and its 0830
        // weekday job.
        swipe(list, 1);
        assertNull(readNode("NotificationJob/wd/0830"));
        assertEquals(Arrays.asList("90", "43"), shownTexts(scheduledTab(main, 2), R.id.bus_service_num));
        // 43 moves to second place, so its value is renumbered to "002".
        assertEquals("002", readNode("UserInfo/" + uid + "/notification/80341-43-1-4-sd+1+3-0745"));

        // Opened, left and opened again faster than the list loads: it is shown once loaded.
        showTab(main, 1);
        TabWidget tabs = ((TabHost) shownFragment(main).getView()).getTabWidget();
        // Clicks Scheduled, Boarding, Scheduled without idling in between, so the first load can
        // finish after the tab has been left and reopened. The list must still show once its
        // progress bar is gone.
        for (int tab : new int[] {2, 1, 2}) {
            tabs.getChildTabViewAt(tab).performClick();
        }
        idleUntil("the scheduled list",
                () -> ((View) shownList(main).getParent()).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("90", "43"), shownTexts(shownList(main), R.id.bus_service_num));
    }
}
