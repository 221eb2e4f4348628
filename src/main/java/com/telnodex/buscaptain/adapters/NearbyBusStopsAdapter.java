/*
 * Backs an AdapterView list of nearby bus stops. Each row shows the stop's code, description, road
 * name, a distance label and icons for train lines near the stop. Rows are reused through
 * convertView, and their child views are looked up again on every call. Every field and the icon
 * row are then rewritten, so a recycled row shows only the current stop.
 */
package com.telnodex.buscaptain.adapters;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.shared.StationLocations;

import java.util.ArrayList;
import java.util.List;

public class NearbyBusStopsAdapter extends BaseAdapter {
    private Context context;
    private List<StopInfo> stops;

    public NearbyBusStopsAdapter(Context context, List<StopInfo> stops) {
        this.context = context;
        this.stops = stops;
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public Object getItem(int position) {
        return stops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled row is offered; attachToRoot false lets the list
            // attach the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_nearby_bus_stops, parent, false);
        }

        StopInfo stop = (StopInfo) getItem(position);

        TextView stopDescription = (TextView) convertView.findViewById(R.id.bus_stop_description);
        LinearLayout iconLayout = (LinearLayout) convertView.findViewById(R.id.train_station_layout);
        TextView stopCode = (TextView) convertView.findViewById(R.id.bus_stop_code);
        TextView stopRoadName = (TextView) convertView.findViewById(R.id.bus_stop_road_name);
        TextView stopDistance = (TextView) convertView.findViewById(R.id.distance_from_location);

        stopCode.setText(stop.stopCode);
        stopDescription.setText(stop.description);
        stopRoadName.setText(stop.roadName);

        // the first row always shows zero distance
        if (position == 0) {
            stopDistance.setText("0 m");
        } else {
            // Other rows show the stop's stopIndex followed by " m"; for example, 250 gives "250
            // m".
            stopDistance.setText(stop.stopIndex + " m");
        }

        Location stopLocation = new Location("");
        stopLocation.setLatitude(stop.latitude);
        stopLocation.setLongitude(stop.longitude);

        // Looked up on each call, so the icons match the stop now at this position rather than one
        // the recycled row showed.
        ArrayList<String> lines = StationLocations.findNearbyLines(context, stopLocation);

        if (lines.isEmpty()) {
            iconLayout.setVisibility(View.GONE);
        } else {
            iconLayout.setVisibility(View.VISIBLE);
            // Drops the previous stop's icons before adding this stop's, so they do not accumulate
            // on a reused row.
            iconLayout.removeAllViews();

            for (String line : lines) {
                ImageView imageview = new ImageView(context);
                int res = context.getResources().getIdentifier(line, "drawable", context.getPackageName());
                imageview.setImageDrawable(ContextCompat.getDrawable(context, res));
                // Caps each icon at 60% of its natural size; for example, a 50 px high drawable
                // shows at most 30 px high, with the aspect ratio kept.
                imageview.setMaxHeight((int) (imageview.getDrawable().getIntrinsicHeight() * 0.6));
                imageview.setMaxWidth((int) ((imageview.getDrawable().getIntrinsicWidth() * 0.6)));
                imageview.setAdjustViewBounds(true);

                final float scale = context.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Converts a 2 dp right gap to pixels; at density 2.0 that is 4 px.
                params.setMargins(0, 0, (int) (2 * scale), 0);

                iconLayout.addView(imageview, params);
            }
        }

        return convertView;
    }
}
