/*
 * Shows saved boarding notifications in a RecyclerView, one row per entry with its route number
 * and stop details. createHolder builds rows and bindRow fills them. Tapping a row opens the
 * arrivals screen for that stop through the hosting MainActivity. The adapter keeps the caller's
 * list by reference, so when a swipe deletes an entry from AppPreferences and from this list, the
 * caller's list shrinks too.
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
import com.telnodex.buscaptain.BusArrivalsFragment;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.BoardingNotification;
import com.telnodex.buscaptain.touch.ItemMoveListener;
import com.telnodex.buscaptain.touch.SelectionAware;

import java.util.List;

public class BoardingNotificationsAdapter extends RecyclerView.Adapter<BoardingNotificationsAdapter.BoardingViewHolder> implements ItemMoveListener {
    /**
     * Must be a MainActivity, because the row click casts it; any other Context fails with a
     * ClassCastException on the first tap.
     */
    private Context context;
    private final List<BoardingNotification> items;

    public BoardingNotificationsAdapter(Context context, List<BoardingNotification> items) {
        this.context = context;

        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BoardingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BoardingViewHolder holder, int position) {
        bindRow(holder, position);
    }

    public void bindRow(final BoardingViewHolder holder, int position) {
        // Position must be within the list, and the entry's stop must be non-null, since
        // description, code and road name are read from it.
        final BoardingNotification boardingNotification = items.get(position);

        holder.serviceNumber.setText(boardingNotification.routeNumber);
        holder.description.setText(boardingNotification.stop.description);
        holder.description.setTextColor(AppPreferences.getInstance().getDarkColor());
        holder.code.setText(boardingNotification.stop.stopCode);
        holder.roadName.setText(boardingNotification.stop.roadName);

        // The listener captures this row's entry, so rebinding a recycled row replaces the old
        // listener and the tap follows the current stop.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).showFragment(BusArrivalsFragment.newInstance(boardingNotification.stop.stopCode, false), true);
            }
        });
    }

    // rows cannot be reordered
    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        return false;
    }

    /**
     * Finds the four text views once per inflated row, so binding needs no lookups. onSelected
     * raises the row by 20 pixels of translationZ so it casts a shadow above its neighbours, and
     * onCleared lowers it back to 0.
     */
    static class BoardingViewHolder extends RecyclerView.ViewHolder implements SelectionAware {
        public final TextView serviceNumber;
        public final TextView description;
        public final TextView code;
        public final TextView roadName;

        BoardingViewHolder(View view) {
            super(view);
            serviceNumber = (TextView) view.findViewById(R.id.bus_service_num);
            description = (TextView) view.findViewById(R.id.bus_stop_description);
            code = (TextView) view.findViewById(R.id.bus_stop_code);
            roadName = (TextView) view.findViewById(R.id.bus_stop_road_name);
        }

        @Override
        public void onSelected() {
            itemView.setTranslationZ(20);
        }

        @Override
        public void onCleared() {
            itemView.setTranslationZ(0);
        }
    }

    public BoardingViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while
        // still taking layout params from the parent.
        View view = inflater.inflate(R.layout.fragment_notification_boarding_row, parent, false);
        return new BoardingViewHolder(view);
    }

    @Override
    public void onItemSwiped(int position) {
        // The entry must be read before it is removed, because its route number and stop code are
        // the keys used to delete it from the stored notifications.
        BoardingNotification boardingNotification = items.get(position);

        AppPreferences.getInstance().removeBoardingNotification(boardingNotification.routeNumber, boardingNotification.stop.stopCode);

        items.remove(position);
        // Reports only the removed slot, so the rows below slide up with an animation instead of
        // the whole list rebinding.
        notifyItemRemoved(position);
    }
}
