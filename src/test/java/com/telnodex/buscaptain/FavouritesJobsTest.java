/*
 * UI jobs for the favourites tab. Stops and buses are made favourites through the arrivals screen,
 * then the favourites lists, their dialogs and the edit screen are checked against AppPreferences.
 * Helpers such as openStop, serviceDialog and addFavouriteBus drive the app as a user would. They
 * wait for each asynchronous step and pass the 1 s tap guards between taps. Rows of the
 * RecyclerView lists are forced into layout by row(), and drag and swipe are driven through the
 * list's ItemTouchHelper callback.
 */
package com.telnodex.buscaptain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.database.FirebaseDatabase;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.NotificationBoardingService;
import com.telnodex.buscaptain.shared.RequestManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.BusArrivalServer;

public class FavouritesJobsTest extends AppRunner {

    /** Opens the app on a stop's arrivals, as a tap on a stop notification does. */
    static MainActivity openStop(AppRunner runner, String stopCode) {
        // The stopCode extra opens the arrivals of that stop directly, without needing a location
        // fix.
        MainActivity main = runner.startMain(new Intent(runner.app, MainActivity.class).putExtra("stopCode", stopCode));
        GridView grid = main.findViewById(R.id.bus_arrivals_gridview);
        idleUntil("arrivals at " + stopCode, () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The two extra seconds let the next tap pass the grid's tap guard.
        pass(2);
        return main;
    }

    /** Lets time go by on the device clock, running what is due. */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps a service in the arrivals grid: its dialog. */
    static android.app.DialogFragment serviceDialog(MainActivity main, String service) {
        // The grid is checked for null first, because the arrivals screen may not be attached yet.
        idleUntil("the arrivals", () -> main.findViewById(R.id.bus_arrivals_gridview) != null
                && ((GridView) main.findViewById(R.id.bus_arrivals_gridview)).getCount() > 0);
        pass(2);
        GridView grid = main.findViewById(R.id.bus_arrivals_gridview);
        // The dialog is opened by adapter item rather than by a laid-out cell, so a service
        // outside the visible area can still be tapped. A fresh view from getView serves as the
        // clicked view.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((BusArrivals) grid.getAdapter().getItem(i)).label.equals(service)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        idle();
        // Returns the dialog fragment tagged "Test". The result is null if no item's label
        // matched.
        return (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("Test");
    }

    /** In a service's dialog, the favourite toggle. */
    static void addFavouriteBus(MainActivity main, String service) {
        // The count before the tap tells when the asynchronous add has stored the favourite.
        int before = AppPreferences.getInstance().getFavouriteBuses().size();
        android.app.DialogFragment dialog = serviceDialog(main, service);
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_toggle_favourite).performClick();
        idleUntil("favourite bus stored", () -> AppPreferences.getInstance().getFavouriteBuses().size() > before);
        // The dialog is closed only after the favourite is stored, and the closing seconds let the
        // next tap through.
        dialog.getDialog().findViewById(R.id.dialog_item_bus_arrivals_close).performClick();
        idle();
        pass(2);
    }

    static RecyclerView shownList(MainActivity main) {
        // Returns the RecyclerView of whichever fragment is shown, so the same helper serves both
        // the bus and the stop lists.
        return shownFragment(main).getView().findViewById(R.id.recyclerView);
    }

    static View row(RecyclerView list, int position) {
        // The list is measured and laid out at a fixed 1080×1920 each time, so its layout manager
        // creates the row views. Positions beyond that area give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void removeRoute(String key) {
        // Deleting a route record makes a favourite of that route invalid. idle() lets the
        // database write complete.
        FirebaseDatabase.getInstance().getReference().child("BusRoute/" + key).removeValue();
        idle();
    }

    @Test
    public void favouriteBusesTabShowsEachFavouriteWithItsNextArrivals() {
        MainActivity main = openStop(this, "81019");
        addFavouriteBus(main, "12");
        // 90 is added and then its route record is deleted. The tab should drop that favourite
        // both from the list and from the preferences.
        addFavouriteBus(main, "90");
        removeRoute("90-1-6");

        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 0);
        tapTab(main, R.id.tab_favourites);
        RecyclerView list = shownList(main);
        // Waiting until the third slot shows digits means all three arrivals of 12 are bound.
        idleUntil("arrival times", () -> row(list, 0) != null
                && text(row(list, 0), R.id.favourite_bus_arrivals_third_status).matches("\\d+"));
        assertEquals(1, list.getAdapter().getItemCount());
        // At 10:00 the three buses of 12 at 81019 are 4, 14 and 24 minutes away, on trips whose
        // types follow the Bendy, Single, Double cycle.
        assertEquals(Arrays.asList("12 @ Paya Lebar Stn Exit A", "12", "Paya Lebar Stn Exit A", "81019", "Sims Ave",
                "4", "Bendy", "14", "Single", "24", "Double"), visibleTexts(row(list, 0)));
        assertEquals("12-1-3", AppPreferences.getInstance().getFavouriteBuses().get(0).key);
        assertEquals(1, AppPreferences.getInstance().getFavouriteBuses().size());

        // The refresh button, then the refresh every 20 s, ask the stand-in again.
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 1);
        // The top bar's refresh asks again at 10:01, so the first bus moves from 4 to 3 minutes.
        main.findViewById(R.id.topbar_refresh).performClick();
        idleUntil("refreshed arrivals", () -> text(row(list, 0), R.id.favourite_bus_arrivals_first_status).equals("3"));
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 3);
        // With no tap, 20 s of looper time fetches again at 10:03, and the first bus shows 1.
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

    /** Opens a stop's arrivals and taps its star. */
    MainActivity starStop(String stopCode) {
        MainActivity main = openStop(this, stopCode);
        ToggleButton star = main.findViewById(R.id.bus_arrivals_toggle_favourite_bus_stop);
        // The star is enabled once the stop has loaded. A tap before that would not toggle the
        // favourite.
        idleUntil("the star", star::isEnabled);
        star.performClick();
        return main;
    }

    static void showTab(MainActivity main, int index) {
        ((TabHost) shownFragment(main).getView()).getTabWidget().getChildTabViewAt(index).performClick();
        idle();
    }

    /** The callback of the ItemTouchHelper attached to the list. */
    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper keeps its callback in the private field mCallback. The helper is the
        // list's first item decoration, and reflection on it lets tests call onMove and onSwiped
        // directly.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(0));
    }

    /** A long-press drag of the row at from onto the row at to. */
    static void drag(RecyclerView list, int from, int to) throws Exception {
        // Laying the list out first creates the view holders that findViewHolderForAdapterPosition
        // needs.
        row(list, 0);
        ItemTouchHelper.Callback callback = touchCallback(list);
        assertTrue(callback.isLongPressDragEnabled());
        // onMove is called once from the first row to the second, as one step of a long-press
        // drag.
        callback.onMove(list, list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
    }

    static void swipe(RecyclerView list, int position) throws Exception {
        row(list, 0);
        // A START swipe on a row deletes that favourite. idle() lets the list and the preferences
        // update.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.START);
        idle();
    }

    static List<String> shownTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position goes through row(), which lays the list out again so that row exists.
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    @Test
    public void dragReordersFavouritesForTheNextVisitAndSwipeDeletesOne() throws Exception {
        MainActivity main = openStop(this, "81019");
        addFavouriteBus(main, "12");
        addFavouriteBus(main, "90");
        tapTab(main, R.id.tab_favourites);
        // 90 is dragged above 12. The tab is reopened to show the new order came from stored
        // preferences, not from the old adapter.
        drag(shownList(main), 1, 0);
        tapTab(main, R.id.tab_favourites);
        idleUntil("favourite buses", () -> shownList(main).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("90", "12"), shownTexts(shownList(main), R.id.favourite_bus_service));
        // Swiping the first row deletes 90, leaving only 12-1-3 in both the list and the
        // preferences.
        swipe(shownList(main), 0);
        assertEquals(Arrays.asList("12"), shownTexts(shownList(main), R.id.favourite_bus_service));
        assertEquals("12-1-3", AppPreferences.getInstance().getFavouriteBuses().get(0).key);

        starStop("81019");
        starStop("81011");
        // Each starStop starts a new activity. The last one is kept, and its stops list holds the
        // three stops in the order they were starred.
        MainActivity later = starStop("80341");
        tapTab(later, R.id.tab_favourites);
        showTab(later, 1);
        idleUntil("favourite stops", () -> shownList(later).getAdapter().getItemCount() == 3);
        // Moving the third stop to the top gives 80341, 81019, 81011, and that order is read back
        // after reopening the tab.
        drag(shownList(later), 2, 0);
        tapTab(later, R.id.tab_favourites);
        showTab(later, 1);
        idleUntil("favourite stops", () -> shownList(later).getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("80341", "81019", "81011"), shownTexts(shownList(later), R.id.bus_stop_code));
        swipe(shownList(later), 1);
        assertEquals(Arrays.asList("80341", "81011"), shownTexts(shownList(later), R.id.bus_stop_code));
        assertEquals(2, AppPreferences.getInstance().getFavouriteBusStops().size());
    }

    /** Opens the favourites tab and taps the first favourite bus once its arrivals are in. */
    static android.app.DialogFragment openFavouriteBus(MainActivity main, int position) {
        tapTab(main, R.id.tab_favourites);
        RecyclerView list = shownList(main);
        // A row's tag is waited on as the sign that its arrivals are bound, as the rebinding test
        // below relies on.
        idleUntil("arrival times", () -> row(list, position) != null && row(list, position).getTag() != null);
        pass(2);
        row(list, position).performClick();
        idle();
        return (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("Test");
    }

    static void tap(android.app.DialogFragment dialog, int id) {
        // A plain click followed by idle(), for buttons that act on click.
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    /** A finger put down on a dialog's button and lifted, which the dialogs' touch handlers act on. */
    static void touch(android.app.DialogFragment dialog, int id) {
        // Delegates to MainScreenJobsTest.touch for buttons that act on touch events rather than
        // clicks.
        MainScreenJobsTest.touch(dialog.getDialog().findViewById(id));
    }

    @Test
    public void aRowReusedForAnotherServiceKeepsNoneOfTheFormerServicesArrivals() {
        // Favourites are written straight into the preferences, with 12 first and the night bus
        // NR1 second.
        AppPreferences.getInstance().addFavouriteBus("12-1-3", DataLayerTest.loadStop("81019"), 0);
        idleUntil("12 stored", () -> AppPreferences.getInstance().getFavouriteBuses().size() == 1);
        // The night bus doesn't run by day, so its answer leaves its row as it is.
        AppPreferences.getInstance().addFavouriteBus("NR1-1-3", DataLayerTest.loadStop("80341"), 1);
        idleUntil("NR1 stored", () -> AppPreferences.getInstance().getFavouriteBuses().size() == 2);
        MainActivity main = startMain(null);
        tapTab(main, R.id.tab_favourites);
        RecyclerView list = shownList(main);
        idleUntil("arrival times", () -> row(list, 0) != null && row(list, 0).getTag() != null);

        // The row of 12 asks again and, before the answer, is bound to the night bus, as scrolling does.
        AtomicBoolean answered = new AtomicBoolean();
        // The flag turns true the first time a finished request's URL ends in ServiceNo=12.
        // compareAndSet from false never sets it back.
        RequestManager.getInstance(app).getRequestQueue().addRequestFinishedListener(
                request -> answered.compareAndSet(false, request.getUrl().endsWith("ServiceNo=12")));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Binding position 0 again starts a new request for 12. Binding the same holder to NR1 at
        // once is what recycling a row while scrolling does.
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        // The tag is cleared on rebinding, and after 12's late answer it must still be null. That
        // answer may not write 12's arrivals into a row that now shows NR1.
        assertNull(holder.itemView.getTag());
        idleUntil("12's answer", answered::get);
        idle();
        assertNull(holder.itemView.getTag());
    }

    @Test
    public void favouriteBusDialogOffersItsActions() {
        MainActivity main = openStop(this, "81019");
        addFavouriteBus(main, "12");

        android.app.DialogFragment dialog = openFavouriteBus(main, 0);
        assertEquals(Arrays.asList("12", "Paya Lebar Stn Exit A", "81019  Sims Ave"),
                visibleTexts(dialog.getDialog().getWindow().getDecorView()).subList(0, 3));
        ToggleButton notify = dialog.getDialog().findViewById(R.id.dialog_item_favourite_bus_toggle_notify_arriving);
        // The boarding alert needs arrival times, so the clock is set first.
        setNetworkTime(DayOfWeek.WEDNESDAY, 10, 0);
        notify.performClick();
        idleUntil("boarding alert", () -> !AppPreferences.getInstance().getBoardingNotifications().isEmpty());
        assertTrue(notify.isChecked());
        // A boarding alert is keyed by the service followed by the stop code: "12" + "81019".
        assertEquals("1281019", AppPreferences.getInstance().getBoardingNotifications().get(0).key);
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(dialog, R.id.dialog_item_favourite_bus_close);
        assertFalse(dialog.isAdded());

        // Each action closes the dialog, so the dialog is reopened for every button.
        tap(openFavouriteBus(main, 0), R.id.dialog_item_favourite_bus_view_bus_route);
        assertTrue(shownFragment(main) instanceof BusDetailsFragment);

        tap(openFavouriteBus(main, 0), R.id.dialog_item_favourite_bus_view_next_bus_location);
        assertTrue(shownFragment(main) instanceof RouteMapFragment2);

        tap(openFavouriteBus(main, 0), R.id.dialog_item_favourite_bus_schedule_notification);
        // The schedule screen fills in its service number later, so the test waits for "12".
        idleUntil("the schedule screen", () -> shownFragment(main) instanceof NotificationScheduledItemEditFragment);
        TextView service = shownFragment(main).getView().findViewById(R.id.bus_service_num);
        idleUntil("the service", () -> service.getText().toString().equals("12"));

        tap(openFavouriteBus(main, 0), R.id.dialog_item_favourite_bus_edit);
        assertTrue(shownFragment(main) instanceof FavouriteItemEditFragment);
        assertEquals("12", text(shownFragment(main).getView(), R.id.favourite_item_edit_bus_service));
    }

    @Test
    public void favouriteBusDialogBoardingAlertWhenClosedEarlyOrOffline() throws Exception {
        MainActivity main = openStop(this, "81019");
        addFavouriteBus(main, "12");

        // Closed before the answer: the alert asked for is still set.
        android.app.DialogFragment dialog = openFavouriteBus(main, 0);
        // touch rather than tap: these dialog buttons act on touch events. dismiss() comes right
        // after, before the request answers.
        touch(dialog, R.id.dialog_item_favourite_bus_toggle_notify_arriving);
        dialog.dismiss();
        idleUntil("boarding alert", () -> !AppPreferences.getInstance().getBoardingNotifications().isEmpty());
        assertEquals(NotificationBoardingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Offline: the toggle goes back off and the dialog's buttons still answer.
        AppPreferences.getInstance().removeBoardingNotification("12", "81019");
        dialog = openFavouriteBus(main, 0);
        // A BusArrivalServer is started on 18080 and stopped at once, after which the next request
        // fails, as the check below expects.
        BusArrivalServer.start(18080).stop();
        ToggleButton notify = dialog.getDialog().findViewById(R.id.dialog_item_favourite_bus_toggle_notify_arriving);
        touch(dialog, R.id.dialog_item_favourite_bus_toggle_notify_arriving);
        // When the request fails, the toggle goes back off and no alert is stored.
        idleUntil("the failed request", () -> !notify.isChecked());
        assertTrue(AppPreferences.getInstance().getBoardingNotifications().isEmpty());
        touch(dialog, R.id.dialog_item_favourite_bus_close);
        assertFalse(dialog.isAdded());
    }

    static android.app.DialogFragment openFavouriteStop(MainActivity main, int position) {
        // The stops list is tab 1 of the favourites fragment.
        tapTab(main, R.id.tab_favourites);
        showTab(main, 1);
        RecyclerView list = shownList(main);
        idleUntil("favourite stops", () -> row(list, position) != null);
        row(list, position).performClick();
        idle();
        return (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("Test");
    }

    @Test
    public void favouriteStopsTabAndDialog() {
        starStop("81019");
        MainActivity main = starStop("82051");
        tapTab(main, R.id.tab_favourites);
        showTab(main, 1);
        RecyclerView list = shownList(main);
        idleUntil("favourite stops", () -> list.getAdapter().getItemCount() == 2);
        // Each stop row shows its description twice, then the code and road name.
        assertEquals(Arrays.asList("Paya Lebar Stn Exit A", "Paya Lebar Stn Exit A", "81019", "Sims Ave"),
                visibleTexts(row(list, 0)));
        assertEquals(Arrays.asList("Paya Lebar Ind Est", "Paya Lebar Ind Est", "82051", "Paya Lebar Rd"),
                visibleTexts(row(list, 1)));
        // Paya Lebar station serves two lines; no station is near the other stop.
        assertEquals(2, ((ViewGroup) row(list, 0).findViewById(R.id.train_station_layout)).getChildCount());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.train_station_layout).getVisibility());

        android.app.DialogFragment dialog = openFavouriteStop(main, 0);
        assertEquals(Arrays.asList("Paya Lebar Stn Exit A", "81019  Sims Ave"),
                visibleTexts(dialog.getDialog().getWindow().getDecorView()).subList(0, 2));
        tap(dialog, R.id.dialog_item_favourite_bus_stop_close);
        assertFalse(dialog.isAdded());

        // The view-arrivals button switches to the arrivals screen for 82051, and the test waits
        // for its name.
        tap(openFavouriteStop(main, 1), R.id.dialog_item_favourite_bus_stop_view_bus_arrivals);
        TextView name = main.findViewById(R.id.bus_arrivals_bus_stop_description);
        idleUntil("the stop's arrivals", () -> name.getText().toString().equals("Paya Lebar Ind Est"));

        tap(openFavouriteStop(main, 1), R.id.dialog_item_favourite_bus_stop_edit);
        assertTrue(shownFragment(main) instanceof FavouriteItemEditFragment);
        assertEquals("82051", text(shownFragment(main).getView(), R.id.favourite_item_edit_bus_stop_code));
    }

    /** On the edit screen, types a name and taps Save, or taps Delete when the name is null. */
    static void edit(MainActivity main, String name) {
        View screen = shownFragment(main).getView();
        // A null name means delete, so the name field is left as it is.
        if (name != null) {
            ((EditText) screen.findViewById(R.id.favourite_item_edit_name)).setText(name);
        }
        screen.findViewById(name != null ? R.id.btn_save : R.id.btn_delete).performClick();
        idle();
    }

    @Test
    public void renamedFavouritesShowTheNewNameAndDeletedOnesGo() {
        MainActivity main = starStop("81019");
        addFavouriteBus(main, "12");
        addFavouriteBus(main, "90");

        // The bus edit screen is opened from the first favourite's dialog. Saving shows "Saved."
        // and returns to the list.
        tap(openFavouriteBus(main, 0), R.id.dialog_item_favourite_bus_edit);
        edit(main, "To work");
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        // Saving goes back to the list, which shows the new name.
        idleUntil("the renamed favourite", () -> shownFragment(main) instanceof FavouritesFragment
                && row(shownList(main), 0) != null
                && text(row(shownList(main), 0), R.id.favourite_bus_item_name).equals("To work"));
        // Deleting the second favourite (90) leaves only 12-1-3 under its new name.
        tap(openFavouriteBus(main, 1), R.id.dialog_item_favourite_bus_edit);
        edit(main, null);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        tapTab(main, R.id.tab_favourites);
        idleUntil("favourite buses", () -> shownList(main).getAdapter().getItemCount() == 1);
        assertEquals("To work", text(row(shownList(main), 0), R.id.favourite_bus_item_name));
        assertEquals("12-1-3", AppPreferences.getInstance().getFavouriteBuses().get(0).key);

        tap(openFavouriteStop(main, 0), R.id.dialog_item_favourite_bus_stop_edit);
        // A stop that was never named opens the edit screen with an empty name field.
        assertEquals("", text(shownFragment(main).getView(), R.id.favourite_item_edit_name));
        edit(main, "Home");
        tapTab(main, R.id.tab_favourites);
        showTab(main, 1);
        idleUntil("favourite stop", () -> shownList(main).getAdapter().getItemCount() == 1);
        assertEquals("Home", text(row(shownList(main), 0), R.id.favourite_bus_stop_item_name));

        // Reopening the editor shows the saved name "Home". Deleting it then empties the favourite
        // stops.
        tap(openFavouriteStop(main, 0), R.id.dialog_item_favourite_bus_stop_edit);
        assertEquals("Home", text(shownFragment(main).getView(), R.id.favourite_item_edit_name));
        edit(main, null);
        assertTrue(AppPreferences.getInstance().getFavouriteBusStops().isEmpty());
    }
}
