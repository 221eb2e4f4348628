/*
 * Shows one toggle button per day for choosing the days of a schedule. Each button shows the day's
 * first letter and reflects its DayEntry's selected flag. A day whose matching time in the BusStop
 * schedule equals "-,-" is greyed and gets no click listener. A tap on any other day flips that
 * entry's selected flag in place and reports the whole list to OnDaysChangedListener.
 */
package com.telnodex.buscaptain.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ToggleButton;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.NotificationScheduledItemEditFragment.DayEntry;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;

import java.util.List;

public class ScheduledDaysAdapter extends ArrayAdapter {
    private Context context;
    private List<DayEntry> days;
    /**
     * Supplies weekdayTime, saturdayTime and sundayTime, each compared with "-,-" to decide
     * whether a day can be toggled; it must be non-null.
     */
    private BusStop schedule;
    /**
     * Called after every tap on a selectable day, so it must be non-null once such a tap can
     * happen.
     */
    private OnDaysChangedListener listener;

    public ScheduledDaysAdapter(Context context, int resource, List<DayEntry> days, BusStop schedule, OnDaysChangedListener listener) {
        super(context, resource, days);
        this.context = context;
        this.days = days;
        this.schedule = schedule;
        this.listener = listener;
    }

    public DayEntry getDay(int position) {
        return days.get(position);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return getDay(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_notification_scheduled_day, parent, false);
        }

        final DayEntry day = days.get(position);

        final ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
        // Uses the first letter of the day's name in upper case; for example, a constant named
        // FRIDAY gives "F". The on and off texts are the same, so toggling never changes the
        // label.
        toggleButton.setText(day.day.name().substring(0, 1).toUpperCase());
        toggleButton.setTextOn(day.day.name().substring(0, 1).toUpperCase());
        toggleButton.setTextOff(day.day.name().substring(0, 1).toUpperCase());
        // The tag lets the click handler find this row's entry from the view itself, even after
        // the row is recycled for another day.
        toggleButton.setTag(day);

        // mutate gives this button its own drawable state, so recolouring it does not recolour
        // other buttons that share the same background resource.
        final GradientDrawable shape = (GradientDrawable) toggleButton.getBackground().mutate();

        if (day.selected) {
            toggleButton.setChecked(true);
            toggleButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            shape.setColor(AppPreferences.getInstance().getDarkColor());
        } else {
            toggleButton.setChecked(false);
            toggleButton.setTextColor(ContextCompat.getColor(context, R.color.black));
            shape.setColor(ContextCompat.getColor(context, R.color.white));
        }

        // a day without a scheduled time is greyed out and cannot be toggled
        boolean selectable = true;
        // Day numbers 1 to 5 share the weekday time, 6 uses the Saturday time and 7 the Sunday
        // time. Any other number stays selectable. The grey replaces the colour set above, while
        // the checked state and text colour stay as set.
        switch (day.day.getNumber()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (schedule.weekdayTime.equals("-,-")) {
                    shape.setColor(Color.GRAY);
                    selectable = false;
                }
                break;
            case 6:
                if (schedule.saturdayTime.equals("-,-")) {
                    shape.setColor(Color.GRAY);
                    selectable = false;
                }
                break;
            case 7:
                if (schedule.sundayTime.equals("-,-")) {
                    shape.setColor(Color.GRAY);
                    selectable = false;
                }
                break;
        }

        // A recycled row may still carry the listener it got for another day.
        toggleButton.setOnClickListener(null);
        if (selectable) {
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is the toggle itself, so this lookup returns the same
                    // button.
                    ToggleButton btn = (ToggleButton) view.findViewById(R.id.toggle_button);
                    GradientDrawable gradientDrawable = (GradientDrawable) btn.getBackground();

                    DayEntry dayTag = (DayEntry) view.getTag();

                    // Decides from the entry's flag rather than from the button, whose own click
                    // handling may already have flipped its checked state. The explicit setChecked
                    // makes the result always the inverse of the stored flag.
                    if (dayTag.selected) {
                        btn.setChecked(false);
                        btn.setTextColor(ContextCompat.getColor(context, R.color.black));
                        gradientDrawable.setColor(ContextCompat.getColor(context, R.color.white));
                    } else {
                        btn.setChecked(true);
                        btn.setTextColor(ContextCompat.getColor(context, R.color.white));
                        gradientDrawable.setColor(AppPreferences.getInstance().getDarkColor());
                    }

                    // Writes back to the DayEntry held in the adapter's list, so the list passed
                    // to the listener carries the change.
                    dayTag.selected = btn.isChecked();

                    listener.onDaysChanged(days);
                }
            });
        }

        return convertView;
    }

    public interface OnDaysChangedListener {
        void onDaysChanged(List<DayEntry> entries);
    }
}
