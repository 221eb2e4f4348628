/*
 * Lists favourite bus stops in a RecyclerView, each row with a name line, stop details and icons
 * for train lines near the stop. Rows can be dragged to reorder or swiped to delete. Either way
 * the adapter edits the caller's list in place, renumbers each entry's direction field to its new
 * index, saves the whole list through AppPreferences and then notifies the view. Taps go to the
 * optional OnStopClickListener as the stop code.
 */
package com.telnodex.buscaptain.adapters;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.FavouriteBusStop;
import com.telnodex.buscaptain.shared.StationLocations;
import com.telnodex.buscaptain.touch.ItemMoveListener;
import com.telnodex.buscaptain.touch.SelectionAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavouriteBusStopsAdapter extends RecyclerView.Adapter<FavouriteBusStopsAdapter.StopViewHolder> implements ItemMoveListener {
    private Context context;
    private final List<FavouriteBusStop> stops;
    /**
     * May be null, in which case taps are ignored.
     */
    private final OnStopClickListener listener;

    public FavouriteBusStopsAdapter(List<FavouriteBusStop> stops, Context context, OnStopClickListener listener) {
        this.context = context;

        this.stops = stops;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        bindRow(holder, position);
    }

    /**
     * Fills one row from the stop at this position. The stop's favouriteLabel must be non-null,
     * because it is tested with isEmpty.
     */
    public void bindRow(final StopViewHolder holder, int position) {
        final FavouriteBusStop favouriteStop = stops.get(position);

        holder.code.setText(favouriteStop.stop.stopCode);
        holder.description.setText(favouriteStop.stop.description);
        holder.description.setTextColor(AppPreferences.getInstance().getDarkColor());
        holder.roadName.setText(favouriteStop.stop.roadName);

        Location stopLocation = new Location("");
        stopLocation.setLatitude(favouriteStop.stop.latitude);
        stopLocation.setLongitude(favouriteStop.stop.longitude);

        // Looked up on every bind, so the icons follow whichever stop the recycled row now shows.
        ArrayList<String> lines = StationLocations.findNearbyLines(context, stopLocation);

        if (lines.isEmpty()) {
            holder.iconLayout.setVisibility(View.GONE);
        } else {
            holder.iconLayout.setVisibility(View.VISIBLE);
            // Clears icons added when this row showed another stop; without this they would pile
            // up on each rebind.
            holder.iconLayout.removeAllViews();

            // one scaled-down drawable per returned name
            for (String line : lines) {
                ImageView imageview = new ImageView(context);
                int res = context.getResources().getIdentifier(line, "drawable", context.getPackageName());
                imageview.setImageDrawable(ContextCompat.getDrawable(context, res));
                // Caps each icon at 60% of its natural size. For example, a 50 x 40 px drawable
                // shows at most 30 x 24 px, and adjustViewBounds keeps its aspect ratio within
                // those caps.
                imageview.setMaxHeight((int) (imageview.getDrawable().getIntrinsicHeight() * 0.6));
                imageview.setMaxWidth((int) ((imageview.getDrawable().getIntrinsicWidth() * 0.6)));
                imageview.setAdjustViewBounds(true);

                final float scale = context.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Leaves a 2 dp gap to the right of each icon, converted to pixels; at density 3.0
                // that is 6 px.
                params.setMargins(0, 0, (int) (2 * scale), 0);

                holder.iconLayout.addView(imageview, params);
            }
        }

        // A custom label is shown in black. Without one, the stop description stands in, drawn in
        // the secondary text colour.
        if (!favouriteStop.stop.favouriteLabel.isEmpty()) {
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.name.setText(favouriteStop.stop.favouriteLabel);
        } else {
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            holder.name.setText(favouriteStop.stop.description);
        }

        // Lets the stop code be read back from the row view alone.
        holder.itemView.setTag(favouriteStop.stop.stopCode);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStopClick(favouriteStop.stop.stopCode);
                }
            }
        });
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Moves the item one step at a time with adjacent swaps, shifting the rows in between by
        // one. For example, a move from 1 to 3 swaps 1↔2 and then 2↔3, so the item from 1 ends at
        // 3 and the items from 2 and 3 move to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(stops, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(stops, i, i - 1);
            }
        }
        // keep the stored order in step with the list
        for (int index = 0; index < stops.size(); index++) {
            stops.get(index).direction = index;
        }
        AppPreferences.getInstance().saveFavouriteBusStops(stops);

        // One notifyItemMoved with the original endpoints matches the net effect of the chain of
        // swaps above.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Caches the row's views. Selection lifts the row by 20 px of translationZ, and clearing drops
     * it back to 0.
     */
    class StopViewHolder extends RecyclerView.ViewHolder implements SelectionAware {
        public final TextView description;
        public final TextView code;
        public final TextView roadName;
        final TextView name;
        final LinearLayout iconLayout;

        StopViewHolder(View view) {
            super(view);

            description = (TextView) view.findViewById(R.id.bus_stop_description);
            iconLayout = (LinearLayout) view.findViewById(R.id.train_station_layout);
            code = (TextView) view.findViewById(R.id.bus_stop_code);
            roadName = (TextView) view.findViewById(R.id.bus_stop_road_name);
            name = (TextView) view.findViewById(R.id.favourite_bus_stop_item_name);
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

    public StopViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_favourite_bus_stops_row, parent, false);
        return new StopViewHolder(view);
    }

    @Override
    public void onItemSwiped(int position) {
        // Removes first and renumbers after, so the remaining direction values run 0..n-1 with no
        // gap before saving. For example, deleting index 1 of four entries turns directions 0, 2,
        // 3 into 0, 1, 2.
        stops.remove(position);
        for (int index = 0; index < stops.size(); index++) {
            stops.get(index).direction = index;
        }
        AppPreferences.getInstance().saveFavouriteBusStops(stops);

        notifyItemRemoved(position);
    }

    public interface OnStopClickListener {

        void onStopClick(String stopCode);
    }
}
