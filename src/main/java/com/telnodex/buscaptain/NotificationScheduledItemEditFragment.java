/*
 * Lets the user add or edit one scheduled bus notification for a stop and service, then stores it
 * through NotificationStore. onCreate reads the route key and an optional BusTrip from the
 * arguments, and a BusTrip there means edit mode. onCreateView loads that route once from the
 * database, and only then sets up the time picker, the seven day entries, both buttons and the day
 * grid. Day toggles flow through dayListener into currentDays, the operating-hours window kept in
 * startTimes and endTimes, and the repeat label. Saving needs at least one selected day and a
 * picker time inside that window; tapping the schedule row looks up the service's directions and
 * shows its operating hours.
 */
package com.telnodex.buscaptain;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.telnodex.buscaptain.adapters.ScheduledDaysAdapter;
import com.telnodex.buscaptain.dialog.OperatingHoursDialog;
import com.telnodex.buscaptain.model.BusService;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.model.UserProfile;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.shared.NetworkGpsChecker;
import com.telnodex.buscaptain.shared.NotificationStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class NotificationScheduledItemEditFragment extends android.support.v4.app.Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Key of the route record under "BusRoute", taken from the arguments in onCreate and read in
     * onCreateView.
     */
    private String busRouteKey;
    /**
     * Set from getContext() in onCreate and used for toasts, colours and the day adapter.
     */
    private Context context ;
    /**
     * Stays null until the route snapshot arrives. The schedule row and both buttons get their
     * listeners only after it is set, so their handlers can read it.
     */
    private BusStop busRoute;
    /**
     * The trip being edited, or null when adding; isEditing mirrors that.
     */
    private BusTrip scheduledItem;
    private boolean isEditing;
    private View rootView;

    private RelativeLayout progressLayout;
    private TextView daysDisplayText;
    private LinearLayout scheduleLayout;
    private Button saveButton;
    private Button deleteCancelButton;
    private TimePicker timePicker;
    private NumberPicker minutePicker;
    /**
     * Minutes per step of the minute picker: 15 once it is narrowed to quarters, else 1.
     */
    private int minuteStep = 1;

    /**
     * Seven entries in Monday-to-Sunday order, so index i holds day number i + 1. The add-mode
     * defaults pick entries by index and rely on this. The same list is handed to the day adapter,
     * and toRepeatCode and the save check read its selected flags.
     */
    private List<DayEntry> dayEntries;

    /**
     * Label of the service's direction layout, set by the schedule-row lookups before the
     * operating-hours dialog is shown.
     */
    private String direction;
    /**
     * Points at the "BusService" node. Children are looked up as the service name plus "-1" or
     * "-2".
     */
    private DatabaseReference serviceReference;
    /**
     * Start times of the selected days, sorted latest first by updateOperatingHours, so index 0 is
     * the latest start.
     */
    private ArrayList<String> startTimes = new ArrayList<>();
    /**
     * End times of the selected days, sorted earliest first, so index 0 is the earliest end. An
     * end past midnight is stored plus 2400.
     */
    private ArrayList<String> endTimes = new ArrayList<>();

    /**
     * Day numbers as loaded, or as defaulted for a new trip. saveSchedule compares this list with
     * currentDays.
     */
    private ArrayList<Integer> originalDays = new ArrayList<>();
    private ArrayList<Integer> currentDays = new ArrayList<>();

    /**
     * The edited trip's "HHMM" time. saveSchedule compares it with the new picker time.
     */
    private String originalSchedule;
    /**
     * Zero-padded "HHMM" built by saveSchedule. The add path's database callback reads it later.
     */
    private String selectedTime;

    /**
     * The button's frame in its parent's coordinates at the last ACTION_DOWN. Moves are tested
     * against it.
     */
    private Rect touchBounds;
    /**
     * Set when a press slides off the button, so the matching ACTION_UP does not click.
     */
    boolean touchCancelled;

    /**
     * elapsedRealtime of the last accepted schedule-row tap. Taps less than 1000 ms after it are
     * dropped.
     */
    private long lastClickTime = 0;

    /**
     * Day numbers follow Weekday: 1 is Monday and 7 is Sunday.
     */
    private static final ArrayList<Integer> ALL_DAYS = new ArrayList<>(
            Arrays.asList(1, 2, 3, 4, 5, 6, 7 ) );

    private static final ArrayList<Integer> WEEKDAYS = new ArrayList<>(
            Arrays.asList(1, 2, 3, 4, 5 ) );

    private static final ArrayList<Integer> WEEKEND_DAYS = new ArrayList<>(
            Arrays.asList(6, 7 ) );

    /**
     * This rebuilds only currentDays from the adapter's toggles. originalDays keeps the days as
     * loaded, so saveSchedule can compare the two lists to detect a change. The comparison is
     * order-sensitive.
     */
    private ScheduledDaysAdapter.OnDaysChangedListener dayListener = new ScheduledDaysAdapter.OnDaysChangedListener() {
        // currentDays is rebuilt in entry order, Monday first, whatever order the days were
        // toggled in.
        @Override
        public void onDaysChanged(List<DayEntry> days) {
            currentDays.clear();
            for (DayEntry entry : days) {
                if (entry.selected) {
                    currentDays.add(entry.day.getNumber());
                }
            }
            // The return value is ignored. When no day is selected, the call returns before
            // clearing, so startTimes and endTimes keep the window of the last non-empty
            // selection.
            updateOperatingHours(currentDays);
            updateRepeatLabel();
        }
    };

    public NotificationScheduledItemEditFragment() { }

    /**
     * Passing null for scheduledBusData puts the fragment in add mode, because onCreate sets
     * isEditing only when a trip is present.
     */
    public static NotificationScheduledItemEditFragment newInstance(String busRouteKey, BusTrip scheduledBusData) {
        NotificationScheduledItemEditFragment fragment = new NotificationScheduledItemEditFragment();

        Bundle args = new Bundle();
        args.putString("ARG_BUS_ROUTE_KEY", busRouteKey);
        args.putParcelable("ARG_NOTIFICATION_SCHEDULED", scheduledBusData);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the inflated view at once with the progress layout showing. Everything else is
     * filled in by the single database read. If the route snapshot does not exist, or the read is
     * cancelled, nothing is wired and the progress layout stays visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_scheduled_item_edit, container, false);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progressBarLayout);

        daysDisplayText = (TextView) rootView.findViewById(R.id.days_picker_display_text);
        final TextView descriptionText = (TextView) rootView.findViewById(R.id.bus_stop_description);
        final TextView codeText = (TextView) rootView.findViewById(R.id.bus_stop_code);
        final TextView roadText = (TextView) rootView.findViewById(R.id.bus_stop_road_name);
        final TextView serviceText = (TextView) rootView.findViewById(R.id.bus_service_num);

        // Reads BusRoute/<busRouteKey> once; later changes to the record are not observed.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference()
                .child("BusRoute")
                .child(busRouteKey)
                .addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            busRoute = new BusStop(dataSnapshot);
                            descriptionText.setText(busRoute.stopDescription);
                            descriptionText.setTextColor(AppPreferences.getInstance().getDarkColor());
                            codeText.setText(busRoute.stopCode);
                            roadText.setText(busRoute.stopRoad);
                            serviceText.setText(busRoute.serviceName);

                            // The schedule row gets its click listener only here, so its handler
                            // never runs before busRoute is set.
                            scheduleLayout = (LinearLayout) rootView.findViewById(R.id.notification_scheduled_item_edit_schedule);
                            scheduleLayout.setOnClickListener(NotificationScheduledItemEditFragment.this);

                            timePicker = (TimePicker) rootView.findViewById(R.id.notification_scheduled_item_edit_time_picker);

                            // Restrict the internal minute picker to quarter-hour steps
                            try {
                                // The minute picker is narrowed to four entries, so from here on
                                // it holds a quarter index 0–3 and not minutes. Every read
                                // multiplies by minuteStep (15) and every write divides by it:
                                // index 2 is 30 minutes, and minute 52 becomes index 3, shown as
                                // 45. If this lookup throws, the exception is only printed, the
                                // picker keeps its stock range and minuteStep stays 1.
                                Class<?> idClass = Class.forName("com.android.internal.R$id");
                                Field minuteField = idClass.getField("minute");
                                int id = minuteField.getInt(null);
                                minutePicker = (NumberPicker) timePicker.findViewById(id);
                                minutePicker.setMinValue(0);
                                minutePicker.setMaxValue(3);
                                minuteStep = 15;
                                List<String> values = new ArrayList<>();
                                values.add("00");
                                values.add("15");
                                values.add("30");
                                values.add("45");
                                minutePicker.setDisplayedValues(values.toArray(new String[values.size()]));
                                minutePicker.setWrapSelectorWheel(true);

                                // The AM/PM labels are set after the minute picker has been
                                // narrowed. A failure here leaves minuteStep at 15 and the
                                // four-entry range in place.
                                Field amPmField = idClass.getField("amPm");
                                NumberPicker amPmPicker = (NumberPicker) timePicker.findViewById(amPmField.getInt(null));
                                amPmPicker.setDisplayedValues(new String[] { "AM", "PM" });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // All seven entries start unselected. The edit or add branch below
                            // marks the ones to show as chosen.
                            dayEntries = new ArrayList<>(7);
                            dayEntries.add(new DayEntry(Weekday.mon, false));
                            dayEntries.add(new DayEntry(Weekday.tue, false));
                            dayEntries.add(new DayEntry(Weekday.wed, false));
                            dayEntries.add(new DayEntry(Weekday.thu, false));
                            dayEntries.add(new DayEntry(Weekday.fri, false));
                            dayEntries.add(new DayEntry(Weekday.sat, false));
                            dayEntries.add(new DayEntry(Weekday.sun, false));


                            // Each button gets both listeners. onTouch consumes every event and
                            // calls performClick itself, and that call is what reaches onClick.
                            saveButton = (Button) rootView.findViewById(R.id.btn_save);
                            saveButton.setOnTouchListener(NotificationScheduledItemEditFragment.this);
                            saveButton.setOnClickListener(NotificationScheduledItemEditFragment.this);


                            deleteCancelButton = (Button) rootView.findViewById(R.id.btn_delete_cancel);
                            deleteCancelButton.setOnTouchListener(NotificationScheduledItemEditFragment.this);
                            deleteCancelButton.setOnClickListener(NotificationScheduledItemEditFragment.this);


                            // originalDays is refilled from scratch, from either the stored repeat
                            // code or the route's default period.
                            originalDays.clear();
                            int hour;
                            int minute;

                            if (isEditing) {
                                originalSchedule = scheduledItem.time;
                                // The stored time is "HHMM": "0715" gives hour 7 and minute 15.
                                hour = Integer.parseInt(scheduledItem.time.substring(0, 2));
                                minute = Integer.parseInt(scheduledItem.time.substring(2, 4));

                                // The codes are the ones toRepeatCode writes: "d" for all seven
                                // days, "wd" for Monday to Friday, "we" for Saturday and Sunday,
                                // otherwise "sd+" followed by day digits joined with "+".
                                switch (scheduledItem.days) {
                                    case "d":
                                        originalDays.addAll(ALL_DAYS);
                                        for (DayEntry entry : dayEntries) {
                                            entry.selected = true;
                                        }
                                        break;

                                    case "wd":
                                        originalDays.addAll(WEEKDAYS);
                                        for (DayEntry entry : dayEntries) {
                                            if (WEEKDAYS.contains(entry.day.getNumber())) {
                                                entry.selected = true;
                                            }
                                        }
                                        break;

                                    case "we":
                                        originalDays.addAll(WEEKEND_DAYS);
                                        for (DayEntry entry : dayEntries) {
                                            if (WEEKEND_DAYS.contains(entry.day.getNumber())) {
                                                entry.selected = true;
                                            }
                                        }
                                        break;

                                    default:
                                        // Each digit character is one day number, and other
                                        // characters are skipped. A digit outside 1–7 is added to
                                        // originalDays but marks no entry.
                                        for (Character c : scheduledItem.days.toCharArray()) {
                                            if (Character.isDigit(c)) {
                                                int digit = Integer.parseInt(c.toString());
                                                originalDays.add(digit);
                                                for (DayEntry entry : dayEntries) {
                                                    if (entry.day.getNumber() == digit) {
                                                        entry.selected = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                }
                                deleteCancelButton.setText(R.string.btn_delete);
                                // In edit mode the second button deletes the stored trip, shown in
                                // red; in add mode it only cancels.
                                deleteCancelButton.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.capacity_red));

                            } else {
                                // A new schedule starts at the current time. On the narrowed picker
                                // the minute is later cut to a quarter index, so 14:52 shows as 14:45.
                                Calendar globalCalendar = Calendar.getInstance();
                                // On the quarter-hour picker this minute is later divided by 15,
                                // so 52 becomes index 3.
                                hour = globalCalendar.get(Calendar.HOUR_OF_DAY);
                                minute = globalCalendar.get(Calendar.MINUTE);

                                // "-,-" marks a period with no service. A new trip defaults to
                                // Monday to Friday when weekdays run; otherwise to Saturday, then
                                // Sunday. When all three are "-,-", nothing is preselected and
                                // originalDays stays empty.
                                if (!busRoute.weekdayTime.equals("-,-")) {
                                    dayEntries.get(0).selected = true;
                                    dayEntries.get(1).selected = true;
                                    dayEntries.get(2).selected = true;
                                    dayEntries.get(3).selected = true;
                                    dayEntries.get(4).selected = true;
                                    originalDays.add(1);
                                    originalDays.add(2);
                                    originalDays.add(3);
                                    originalDays.add(4);
                                    originalDays.add(5);
                                } else if (!busRoute.saturdayTime.equals("-,-")) {
                                    dayEntries.get(5).selected = true;
                                    originalDays.add(6);
                                } else if (!busRoute.sundayTime.equals("-,-")) {
                                    dayEntries.get(6).selected = true;
                                    originalDays.add(7);
                                }

                                deleteCancelButton.setText(R.string.btn_cancel);
                            }

                            // currentDays starts as a copy of originalDays, so an edit with
                            // untouched days compares equal in saveSchedule.
                            currentDays.addAll(originalDays);

                            // Computes the starting window for the preselected days. With no day
                            // preselected it returns at once and both lists stay empty.
                            updateOperatingHours(currentDays);
                            updateRepeatLabel();

                            // Both branches take the same picker value; only the setter names
                            // differ by API level.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The picker takes a quarter index when narrowed, so minute 30 is
                                // set as 2. With minuteStep 1 the minute passes through unchanged.
                                timePicker.setMinute(minute / minuteStep);
                                timePicker.setHour(hour);
                            } else {
                                //noinspection deprecation
                                timePicker.setCurrentMinute(minute / minuteStep);
                                //noinspection deprecation
                                timePicker.setCurrentHour(hour);
                            }


                            // The adapter gets the same dayEntries list and dayListener, so a
                            // toggle in the grid reaches currentDays and the label through
                            // onDaysChanged.
                            ScheduledDaysAdapter dayAdapter = new ScheduledDaysAdapter(context, rootView.getId(), dayEntries, busRoute, dayListener);
                            GridView gridView = (GridView) rootView.findViewById(R.id.gridView);
                            gridView.setAdapter(dayAdapter);


                            // The progress layout is hidden only on this path, after every view
                            // has been wired.
                            progressLayout.setVisibility(View.GONE);
                        }
                    }

                    // A cancelled read leaves the screen showing its progress layout with no
                    // controls wired.
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError databaseError) { }
                });

        return rootView;
    }

    /**
     * The numbers match ALL_DAYS, WEEKDAYS and WEEKEND_DAYS, the single digits in repeat codes,
     * and BusTrip.DAY_NAMES at number − 1.
     */
    public enum Weekday {
        mon(1),
        tue(2),
        wed(3),
        thu(4),
        fri(5),
        sat(6),
        sun(7);

        private int number;

        Weekday(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * One toggle in the day grid. The constructor is private, so entries are created only inside
     * this class.
     */
    public static class DayEntry {
        public Weekday day;
        public boolean selected;

        private DayEntry(Weekday day, boolean selected) {
            this.day = day;
            this.selected = selected;
        }
    }

    /**
     * Collects selected day numbers in entry order. The same size plus containsAll means exactly
     * that set, because each day appears once. Example: Monday, Wednesday and Friday match none of
     * the three sets and give "sd+1+3+5"; Saturday plus Sunday gives "we". No selection gives
     * "sd+". Every number is one digit, which lets the edit path and updateRepeatLabel read the
     * code back one character at a time.
     */
    public String toRepeatCode(List<DayEntry> entries) {

        String repeatCode;
        ArrayList<Integer> selectedItems = new ArrayList<>();

        for (DayEntry entry : entries) {
            if (entry.selected) {
                selectedItems.add(entry.day.getNumber());
            }
        }

        if (selectedItems.size() == ALL_DAYS.size() && selectedItems.containsAll(ALL_DAYS)) {
            repeatCode = "d";

        } else if (selectedItems.size() == WEEKDAYS.size() && selectedItems.containsAll(WEEKDAYS)) {
            repeatCode = "wd";

        } else if (selectedItems.size() == WEEKEND_DAYS.size() && selectedItems.containsAll(WEEKEND_DAYS)) {
            repeatCode = "we";

        } else {
            ArrayList<String> stringDays = new ArrayList<>();
            for (DayEntry entry : entries) {
                if (entry.selected) {
                    stringDays.add(Integer.toString(entry.day.getNumber()));
                }
            }
            // TextUtils.join puts "+" only between items, so {"2","4"} becomes "2+4".
            String concatDays = TextUtils.join("+", stringDays);
            repeatCode = "sd+" + concatDays;
        }
        return repeatCode;
    }

    /**
     * Builds the time as zero-padded "HHMM" from the picker, so 9 and index 3 give "0945". When an
     * edit changes something, the replacement keeps the old orderKey.
     */
    public void saveSchedule() {

        // minuteStep turns the quarter index back into minutes: index 3 × 15 = 45.
        int hour;
        int minute;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute() * minuteStep;
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute() * minuteStep;
        }
        // Both parts are padded to two digits: hour 7 and minute 0 give "0700".
        String hourString = ((hour < 10) ? "0" + hour : Integer.toString(hour));
        String minuteString = ((minute < 10) ? "0" + minute : Integer.toString(minute));
        selectedTime = hourString + minuteString;


        if (isEditing) {
            // List equality depends on order. Both lists run Monday first when built from a stored
            // code or a toggle, so an untouched day set compares equal. When neither days nor time
            // changed, nothing is written, but the toast and the pop still happen.
            if (!originalDays.equals(currentDays) || !originalSchedule.equals(selectedTime)) {

                // The old trip is removed before its replacement is saved with the same orderKey.
                // Here the flag is false; the delete button passes true.
                NotificationStore.getInstance().removeNotification(scheduledItem, false);

                BusTrip newSchedule = new BusTrip(busRoute.stopCode, busRoute.serviceName,
                        busRoute.direction, busRoute.sequence, toRepeatCode(dayEntries), selectedTime, scheduledItem.orderKey);
                NotificationStore.getInstance().saveAlarm(newSchedule);
            }

            Toast.makeText(context, "Saved.", Toast.LENGTH_SHORT).show();
            ((MainActivity)getActivity()).popFragment();

        } else {

            // Add mode reads the user profile once to number the new trip. The save, toast and pop
            // happen only inside this callback.
            NotificationStore.getInstance().userInfoRef.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                    // The id is the current notification count plus one, padded to three digits: 4
                    // stored notifications give "005", 42 give "043". With no profile, or a count
                    // of 999 or more, it stays "001".
                    String scheduledId = "001";
                    if (dataSnapshot.exists()) {
                        UserProfile user = new UserProfile(dataSnapshot);
                        int num = user.notifications.size() + 1;

                        if (num < 10) {
                            scheduledId = "00" + num;
                        } else if (num < 100) {
                            scheduledId = "0" + num;
                        } else if (num < 1000) {
                            scheduledId = "" + num;
                        }
                    }

                    BusTrip newSchedule = new BusTrip(busRoute.stopCode, busRoute.serviceName,
                            busRoute.direction, busRoute.sequence, toRepeatCode(dayEntries), selectedTime, scheduledId);
                    NotificationStore.getInstance().saveAlarm(newSchedule);

                    Toast.makeText(context, "Saved.", Toast.LENGTH_SHORT).show();
                    ((MainActivity)getActivity()).popFragment();
                }

                // A cancelled read saves nothing and leaves the fragment open.
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

                }
            });
        }
    }


    /**
     * Runs before onCreateView, so busRouteKey, scheduledItem, isEditing and context are set
     * before the route read uses them. Without arguments, isEditing stays false and busRouteKey
     * stays null. The screen title is set through a cast to MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            busRouteKey = getArguments().getString("ARG_BUS_ROUTE_KEY");
            scheduledItem = getArguments().getParcelable("ARG_NOTIFICATION_SCHEDULED");
            isEditing = (scheduledItem != null);
        }

        if (isEditing) {
            ((MainActivity) getActivity()).setTitle("Edit Notification");
        } else {
            ((MainActivity) getActivity()).setTitle("Add Notification");
        }

        this.context = getContext();
        serviceReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("BusService");
        // A missing network only shows a toast; setup continues.
        if (!NetworkGpsChecker.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.error_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both times are "HHMM", as produced by updateOperatingHours. The start minute is cut down to
     * a quarter so a quarter-step picker can hit it: "0533" becomes 05:30. The end minute is not
     * rounded.
     */
    public boolean isWithinOperatingHours(String startTime, String endTime) {

        int startHour = Integer.parseInt(startTime.substring(0, 2));
        int startMinute = (Integer.parseInt(startTime.substring(2, 4)));
        startMinute = (startMinute/15)*15;

        int endHour = Integer.parseInt(endTime.substring(0, 2));
        int endMinute = Integer.parseInt(endTime.substring(2, 4));

        int currentHour;
        int currentMinute;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currentHour = timePicker.getHour();
            currentMinute = timePicker.getMinute() * minuteStep;
        } else {
            currentHour = timePicker.getCurrentHour();
            currentMinute = timePicker.getCurrentMinute() * minuteStep;
        }

        // A picker hour before the start hour counts as the next day. With window "0530" to
        // "2430", 00:15 becomes 24:15 and is inside, while 04:00 becomes 28:00 and is outside.
        if (currentHour < startHour) {
            currentHour += 24;
        }

        // The bounds are inclusive at both ends. With start 05:30 and end 23:30, both 05:30 and
        // 23:30 pass.
        boolean afterStart = currentHour > startHour || (currentHour == startHour && currentMinute >= startMinute);
        boolean beforeEnd = currentHour < endHour || (currentHour == endHour && currentMinute <= endMinute);
        return afterStart && beforeEnd;
    }


    // End times past midnight are shifted by 2400 so they sort after the start time
    public boolean updateOperatingHours(ArrayList<Integer> selectedDays) {
        // An empty selection returns before clearing, so the previous window stays in both lists.
        if (selectedDays.isEmpty()) return false;

        startTimes.clear();
        endTimes.clear();

        // Each selected day adds one start and one end. All five weekdays add five copies of the
        // weekday pair, which sorting leaves harmless.
        for (Integer day : selectedDays) {
            // 6 reads saturdayTime, 7 reads sundayTime, and every other number reads weekdayTime.
            // Each is a "start,end" pair of HHMM numbers.
            switch (day) {
                case 6:
                    String[] saturdayHours = busRoute.saturdayTime.split(",");
                    int startSaturday = Integer.parseInt(saturdayHours[0]);
                    int endSaturday = Integer.parseInt(saturdayHours[1]);
                    boolean isNextDay = false;
                    // An end earlier than its start runs past midnight: "0600,0030" is stored as
                    // start "0600" and end "2430".
                    if (startSaturday > endSaturday) {
                        endSaturday = 2400 + endSaturday;
                        isNextDay = true;
                    }
                    startTimes.add(saturdayHours[0]);
                    if (isNextDay) {
                        endTimes.add(Integer.toString(endSaturday));
                    } else {
                        endTimes.add(saturdayHours[1]);
                    }
                    break;

                case 7:
                    String[] sundayHours = busRoute.sundayTime.split(",");
                    int startSunday = Integer.parseInt(sundayHours[0]);
                    int endSunday = Integer.parseInt(sundayHours[1]);
                    isNextDay = false;
                    if (startSunday > endSunday) {
                        endSunday = 2400 + endSunday;
                        isNextDay = true;
                    }
                    startTimes.add(sundayHours[0]);
                    if (isNextDay) {
                        endTimes.add(Integer.toString(endSunday));
                    } else {
                        endTimes.add(sundayHours[1]);
                    }
                    break;

                default:
                    String[] weekdayHours = busRoute.weekdayTime.split(",");
                    int startWeekday = Integer.parseInt(weekdayHours[0]);
                    int endWeekday = Integer.parseInt(weekdayHours[1]);
                    isNextDay = false;
                    if (startWeekday > endWeekday) {
                        endWeekday = 2400 + endWeekday;
                        isNextDay = true;
                    }
                    startTimes.add(weekdayHours[0]);
                    if (isNextDay) {
                        endTimes.add(Integer.toString(endWeekday));
                    } else {
                        endTimes.add(weekdayHours[1]);
                    }
                    break;
            }
        }

        if (startTimes.isEmpty() || endTimes.isEmpty())return false;

        // Starts are sorted largest first and ends smallest first, so index 0 of each bounds the
        // span shared by every selected day. Example: weekdays "0530,2330" and Saturday
        // "0600,0030" give starts [0600, 0530] and ends [2330, 2430], so the window is 06:00 to
        // 23:30.
        Collections.sort(startTimes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                Integer c = Integer.parseInt(a);
                return Integer.valueOf(Integer.parseInt(b)).compareTo(c);
            }
        });

        Collections.sort(endTimes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.valueOf(Integer.parseInt(a)).compareTo(Integer.parseInt(b));
            }
        });

        // True when the shared window is non-empty. Both callers ignore the result.
        return Integer.parseInt(startTimes.get(0)) < Integer.parseInt(endTimes.get(0));
    }

    /**
     * Shows the repeat label for the current selection. For "sd+2+4" the digits 2 and 4 pick
     * DAY_NAMES[1] and DAY_NAMES[3], joined with ", ". With no selection the code is "sd+" and the
     * label ends after "Repeat every ".
     */
    public void updateRepeatLabel() {
        String text;

        switch (toRepeatCode(dayEntries)) {
            case "d":
                text = "Repeat everyday";
                break;
            case "wd":
                text = "Repeat every weekday";
                break;
            case "we":
                text = "Repeat every weekend";
                break;
            default:
                ArrayList<String> labels = new ArrayList<>();
                // toRepeatCode is called a second time here. dayEntries has not changed since the
                // switch, so the code matches.
                for (Character c : toRepeatCode(dayEntries).toCharArray()) {
                    if (Character.isDigit(c)) {
                        int digit = Integer.parseInt(c.toString());
                        labels.add(BusTrip.DAY_NAMES[digit - 1]);
                    }
                }
                String concatLabels = TextUtils.join(", ", labels);
                text = "Repeat every " + concatLabels;
        }
        daysDisplayText.setText(text);
    }



    /**
     * Handles the schedule row and both buttons. Clicks come from ordinary taps on the row, and
     * from onTouch's performClick on the buttons.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.notification_scheduled_item_edit_schedule:
                // Taps within 1000 ms of the last accepted one are ignored, so a double tap opens
                // one dialog.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Direction 1 checks "<service>-2" first. If it exists, the service runs both
                // ways. Otherwise "<service>-1" is read: a matching origin and destination mean a
                // loop, any other pair means one way. Direction 2 swaps the suffixes. Any other
                // direction only sets the label and shows no dialog.
                switch (busRoute.direction) {
                    case 1:
                        final String busService = busRoute.serviceName + "-2";
                        final String busService2 = busRoute.serviceName + "-1";

                        serviceReference.child(busService).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                            @Override
                            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    BusService serviceInfo = new BusService(dataSnapshot);
                                    direction = "Bi-Directional";
                                    final FragmentManager manager = getActivity().getFragmentManager();
                                    // The dialog gets the operator, the direction label, all three
                                    // periods' hours, and whether the service name contains "nr",
                                    // ignoring case.
                                    OperatingHoursDialog.newInstance(context, serviceInfo.operator, direction,
                                            busRoute.weekdayTime, busRoute.saturdayTime, busRoute.sundayTime,
                                            busRoute.serviceName.toLowerCase().contains("nr"))
                                            .show(manager, "");

                                } else {
                                    serviceReference.child(busService2).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                        @Override
                                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                            // When neither service node exists, no dialog is
                                            // shown.
                                            if (dataSnapshot.exists()) {
                                                BusService serviceInfo = new BusService(dataSnapshot);
                                                if (serviceInfo.destinationCode.equals(serviceInfo.originCode)) {
                                                    direction = "Loop";
                                                } else {
                                                    direction = "Uni-Directional";
                                                }


                                                final FragmentManager manager = getActivity().getFragmentManager();
                                                OperatingHoursDialog.newInstance(context, serviceInfo.operator, direction,
                                                        busRoute.weekdayTime, busRoute.saturdayTime, busRoute.sundayTime,
                                                        busRoute.serviceName.toLowerCase().contains("nr"))
                                                        .show(manager, "");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) { }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) { }
                        });
                        break;

                    case 2:
                        final String busService3 = busRoute.serviceName + "-1";
                        final String busService4 = busRoute.serviceName + "-2";

                        serviceReference.child(busService3).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                            @Override
                            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    BusService serviceInfo = new BusService(dataSnapshot);
                                    direction = "Bi-Directional";
                                    final FragmentManager manager = getActivity().getFragmentManager();
                                    OperatingHoursDialog.newInstance(context, serviceInfo.operator, direction,
                                            busRoute.weekdayTime, busRoute.saturdayTime, busRoute.sundayTime,
                                            busRoute.serviceName.toLowerCase().contains("nr"))
                                            .show(manager, "");

                                } else {
                                    serviceReference.child(busService4).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                        @Override
                                        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                BusService serviceInfo = new BusService(dataSnapshot);
                                                if (serviceInfo.destinationCode.equals(serviceInfo.originCode)) {
                                                    direction = "Loop";
                                                } else {
                                                    direction = "Uni-Directional";
                                                }

                                                final FragmentManager manager = getActivity().getFragmentManager();
                                                OperatingHoursDialog.newInstance(context, serviceInfo.operator, direction,
                                                        busRoute.weekdayTime, busRoute.saturdayTime, busRoute.sundayTime,
                                                        busRoute.serviceName.toLowerCase().contains("nr"))
                                                        .show(manager, "");
                                            }
                                        }

                                        @Override
                                        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) { }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) { }
                        });
                        break;

                    // direction is set, but no dialog is shown for these routes.
                    default:
                        direction = "Uni-Directional";
                        break;
                }
                break;

            // Save needs at least one selected day first, then a picker time inside the window at
            // index 0 of startTimes and endTimes.
            case R.id.btn_save:
                boolean isSelected = false;
                for (DayEntry entry : dayEntries) {
                    if (entry.selected) {
                        isSelected = true;
                        break;
                    }
                }

                if (isSelected) {
                    // Index 0 holds the latest start and the earliest end, so the time must fit
                    // every selected day.
                    if (isWithinOperatingHours(startTimes.get(0), endTimes.get(0))) {
                        saveSchedule();

                    } else {
                        Toast.makeText(context, "Set time within operating hours.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Select a day.", Toast.LENGTH_LONG).show();
                }
                break;

            // In edit mode the stored trip is removed, with flag true, before leaving. In add mode
            // this only closes the screen.
            case R.id.btn_delete_cancel:
                if (isEditing) {
                    NotificationStore.getInstance().removeNotification(scheduledItem, true);
                    Toast.makeText(context, "Deleted.", Toast.LENGTH_SHORT).show();
                }
                ((MainActivity) getActivity()).popFragment();
                break;
        }
    }

    /**
     * Gives the buttons their own press feedback and click detection. The cast requires v to be a
     * Button. Returning true for every event keeps the view's own touch handling from running.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        Button b = (Button)v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchCancelled = false;
                // Bounds are in the parent's coordinates. ACTION_MOVE adds the view's left and top
                // to the event's view-relative x and y to compare in the same frame.
                touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom() );
                b.setBackgroundColor(Color.WHITE);
                break;
            case MotionEvent.ACTION_UP:
                // A press that slid off the button ends without a click.
                if (touchCancelled) return true;
                b.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                // performClick reaches onClick through the listener set in onCreateView.
                b.performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the frame cancels the press: a move at x = −5 falls left of the recorded
                // bounds. Coming back inside does not reset touchCancelled.
                if (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())){
                    touchCancelled = true;
                    b.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.on_touch_gray));
                }
                break;
        }
        return true;
    }

}
