/*
 * Shows the user's scheduled bus-trip notifications in a RecyclerView, pairing each trip with the
 * bus stop at the same index of a second list. The two lists are shared with the caller by
 * reference and must stay the same length and aligned, so every swipe or drag edits both at the
 * same index. A swipe deletes the trip from NotificationStore and from both lists. A drag moves
 * the pair by adjacent swaps and saves the new order through NotificationStore.updateOrder. Both
 * gestures then renumber each trip's orderKey to match its list position, and tapping a row opens
 * the edit fragment for that trip.
 */
package com.telnodex.buscaptain.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnodex.buscaptain.MainActivity;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.touch.ItemMoveListener;
import com.telnodex.buscaptain.touch.SelectionAware;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BusTrip;
import com.telnodex.buscaptain.NotificationScheduledItemEditFragment;
import com.telnodex.buscaptain.shared.NotificationStore;

import java.util.Collections;
import java.util.List;

/**
 * Implements ItemMoveListener so that swipe and drag gestures change the backing lists in place
 * and then notify the RecyclerView.
 */
public class ScheduledNotificationAdapter extends RecyclerView.Adapter implements ItemMoveListener {
    /**
     * Must be a MainActivity, because the row click handler casts it to one to show the edit
     * fragment.
     */
    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so removals and swaps here also change the
     * caller's list.
     */
    private final List<BusTrip> notifications;
    /**
     * Parallel to notifications: stops.get(i) describes the stop for notifications.get(i).
     */
    private final List<BusStop> stops;


    /**
     * Caches the six text views of one row and raises the row while it is selected.
     */
    class ScheduledViewHolder extends RecyclerView.ViewHolder implements SelectionAware {
        public final TextView serviceNumText;
        public final TextView descriptionText;
        public final TextView stopCodeText;
        public final TextView roadNameText;
        final TextView timeSlotText;
        final TextView scheduleTypeText;

        ScheduledViewHolder(View rowView) {
            super(rowView);
            serviceNumText = (TextView) rowView.findViewById(R.id.bus_service_num);
            descriptionText = (TextView) rowView.findViewById(R.id.bus_stop_description);
            stopCodeText = (TextView) rowView.findViewById(R.id.bus_stop_code);
            roadNameText = (TextView) rowView.findViewById(R.id.bus_stop_road_name);
            timeSlotText = (TextView) rowView.findViewById(R.id.notification_scheduled_time_slot);
            scheduleTypeText = (TextView) rowView.findViewById(R.id.notification_scheduled_schedule_type);
        }

        @Override
        public void onSelected() {
            // Lifts the row 20 px along the Z axis so it casts a shadow over the rows beside it.
            itemView.setTranslationZ(20);
        }

        @Override
        public void onCleared() {
            // Drops the row back to its resting elevation.
            itemView.setTranslationZ(0);
        }
    }

    public ScheduledNotificationAdapter(Context c, List<BusTrip> notifications, List<BusStop> stops) {
        this.context=c;
        this.notifications = notifications;
        this.stops = stops;
    }

    @Override
    public int getItemCount() {
        // Only the trip list is counted, so stops must hold at least as many entries or binding
        // will go out of range.
        return notifications.size();
    }


    @Override
    public void onItemSwiped(final int position) {
        // Runs before the local removals so that get(position) still returns the trip that was
        // swiped.
        NotificationStore.getInstance().removeNotification(notifications.get(position), true);
        // Removes by index from both lists so the remaining trips and stops stay paired.
        notifications.remove(position);
        stops.remove(position);

        // Gives each remaining trip a three-digit, 1-based orderKey in list order: index 0 gives
        // "001", index 41 gives "042" and index 998 gives "999". From index 999 on the id is left
        // empty.
        for (int i = 0; i < notifications.size(); i++) {
            int idNumber = i + 1;
            String zeroZero = "00";
            String zero = "0";
            String idNumberString;

            if (idNumber < 10)
                idNumberString = zeroZero + idNumber;
            else if (idNumber < 100)
                idNumberString = zero + idNumber;
            else if (idNumber < 1000)
                idNumberString = idNumber + "";
            else
                idNumberString = "";


            notifications.get(i).orderKey = idNumberString;
        }

        // Sent after the lists have changed, so the rows below slide up by one to match the new
        // indexes.
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Dragging down carries the pair one step at a time: moving from 2 to 5 swaps (2,3),
        // (3,4), (4,5), and rows 3 to 5 shift up by one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(notifications, i, i + 1);
                Collections.swap(stops, i, i + 1);

            }
        } else {
            // Dragging up mirrors this: moving from 5 to 2 swaps (5,4), (4,3), (3,2).
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(notifications, i, i - 1);
                Collections.swap(stops, i, i - 1);
            }
        }

        NotificationStore dbHandler =NotificationStore.getInstance();
        // Saves the reordered trip list so the new order is kept.
        dbHandler.updateOrder(notifications);

        // Uses the same numbering as after a swipe, so a trip dragged to index 0 gets "001".
        for (int i = 0; i < notifications.size(); i++) {
            int idNumber = i + 1;
            String zeroZero = "00";
            String zero = "0";
            String idNumberString;

            if (idNumber < 10)
                idNumberString = zeroZero + idNumber;
            else if (idNumber < 100)
                idNumberString = zero + idNumber;
            else if (idNumber < 1000)
                idNumberString = idNumber + "";
            else
                idNumberString = "";


            notifications.get(i).orderKey = idNumberString;
        }

        // A single move event matches the chain of swaps, which together move one item from
        // fromPosition to toPosition.
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createScheduledViewHolder is the only source of holders and the
        // adapter has a single view type.
        ScheduledViewHolder quickViewHolder = (ScheduledViewHolder)holder;
        bindScheduledRow(quickViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The view type is passed along but is not used to choose a layout.
        return createScheduledViewHolder(parent, i);
    }

    public ScheduledViewHolder createScheduledViewHolder(ViewGroup parent, int viewType) {
        // Passes attachToRoot false, so the parent supplies layout params and the RecyclerView
        // attaches the row itself.
        View rowView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_notification_scheduled_row, parent, false);

        ScheduledViewHolder viewHolder = new ScheduledViewHolder(rowView);


        return viewHolder;
    }

    public void bindScheduledRow(ScheduledViewHolder holder, int position) {
        // The same position indexes both parallel lists.
        final BusTrip busTrip = notifications.get(position);
        final BusStop stop = stops.get(position);

        holder.serviceNumText.setText(stop.serviceName);
        holder.descriptionText.setText(stop.stopDescription);
        // The description colour is read from preferences on every bind, so rows drawn after a
        // colour change pick it up.
        holder.descriptionText.setTextColor(AppPreferences.getInstance().getDarkColor());
        holder.stopCodeText.setText(stop.stopCode);
        holder.roadNameText.setText(stop.stopRoad);
        holder.timeSlotText.setText(busTrip.getTimeLabel());
        holder.scheduleTypeText.setText(busTrip.getDaysLabel());

        // A recycled row gets a new listener on every bind, replacing the old one, so a click
        // always refers to the trip and stop bound last.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // Opens NotificationScheduledItemEditFragment for this stop's key and trip through the
            // hosting MainActivity.
            public void onClick(View v) {
                ((MainActivity) ScheduledNotificationAdapter.this.context).showFragment(NotificationScheduledItemEditFragment.newInstance(stop.key, busTrip), true);
            }
        });
    }
}
