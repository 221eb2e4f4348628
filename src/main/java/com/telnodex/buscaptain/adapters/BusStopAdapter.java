/*
 * Binds bus stops to rows that show the description, code and road, icons for train lines near the
 * stop, a tag for a flagged stop, alight and route buttons, and a journey time. Themed drawables
 * are found by name, built from a prefix and the AppPreferences theme number. Which icon each
 * button shows comes from the stop's alias and nickname strings, which hold drawable names. Each
 * button stores its row position as a tag and passes it to BusStopCallback when clicked.
 * lastClickTime is shared by the alight buttons of all rows, so the one-second click guard covers
 * the whole list.
 */
package com.telnodex.buscaptain.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.BusStop;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.shared.StationLocations;

import java.util.ArrayList;

public class BusStopAdapter extends ArrayAdapter<BusStop> {

    private Context context;
    // to store the layout id of this adapter
    private int layoutResId;
    /**
     * Same list given to super; getView reads from it directly by position.
     */
    private ArrayList<BusStop> stops;
    private BusStopCallback callback;
    /**
     * Milliseconds of SystemClock.elapsedRealtime at the last alight click that was passed on; it
     * starts at 0.
     */
    private long lastClickTime = 0;

    public BusStopAdapter(Context context, int layoutResourceId, ArrayList<BusStop> stops,BusStopCallback callback) {
        super(context, layoutResourceId, stops);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.stops = stops;
        this.callback = callback;
    }

    /**
     * Appends the theme number to the prefix, e.g. "current_stop_tag_" and theme 3 give
     * "current_stop_tag_3", and "btn_bus_route_selected" gives "btn_bus_route_selected3" as it has
     * no underscore; returns 0 if no drawable has that name.
     */
    private int getThemedDrawableId(String prefixStr) {
        int themeId = AppPreferences.getInstance().getColorNum();
        String identifierStr = prefixStr + themeId;
        return context.getResources().getIdentifier(identifierStr, "drawable", context.getPackageName());
    }

    /**
     * Binds the bus stop at the given position to a row view
     *
     * @param position index position
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; the context must be an Activity because of
        // the cast.
        if (convertView == null)
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
        BusStop stop = stops.get(position);
        final TextView stopDescription = (TextView) convertView.findViewById(R.id.bus_stop_description);
        final TextView stopCode = (TextView) convertView.findViewById(R.id.bus_stop_code);
        final TextView stopRoadName = (TextView) convertView.findViewById(R.id.bus_stop_road_name);
        stopDescription.setText(stop.stopDescription);
        stopCode.setText(stop.stopCode);
        stopRoadName.setText(stop.stopRoad);

        // Train station layout and its visibility setting
        LinearLayout trainStationLayout = (LinearLayout) convertView.findViewById(R.id.train_station_layout);
        // An empty provider name is enough here, since the Location only carries the stop's
        // coordinates.
        Location busStopLocation = new Location("");
        busStopLocation.setLatitude(stop.latitude);
        busStopLocation.setLongitude(stop.longitude);
        // Each returned label is used below as a drawable name for that line's icon.
        ArrayList<String> nearbyLines = StationLocations.findNearbyLines(context, busStopLocation);
        if (nearbyLines.isEmpty())
            trainStationLayout.setVisibility(View.GONE);
        else {
            trainStationLayout.setVisibility(View.VISIBLE);
            // Clears icons left over when this row was recycled from another stop.
            trainStationLayout.removeAllViews();
            for (String lineLabel : nearbyLines) {
                ImageView stationIcon = new ImageView(context);

                int resourceId = context.getResources().getIdentifier(lineLabel, "drawable", context.getPackageName());
                // Sets the drawable before sizing, because the size limits below are taken from
                // its intrinsic size.
                stationIcon.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
                // scale the icon down before add to layout
                stationIcon.setMaxHeight((int) (stationIcon.getDrawable().getIntrinsicHeight() * 0.6));
                // Limits the icon to 60% of its intrinsic size, e.g. a 50px drawable is capped at
                // 30px.
                stationIcon.setMaxWidth((int) (stationIcon.getDrawable().getIntrinsicWidth() * 0.6));
                // ImageView only honours the max width and height when adjustViewBounds is on.
                stationIcon.setAdjustViewBounds(true);
                float density = context.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Adds a 2dp gap to the right of each icon, converted to pixels with the screen
                // density.
                lp.setMargins(0, 0, (int) (2 * density), 0);
                trainStationLayout.addView(stationIcon, lp);
            }
        }

        ImageView currentStopTag = (ImageView) convertView.findViewById(R.id.currentStopTag);
        currentStopTag.setBackgroundResource(getThemedDrawableId("current_stop_tag_"));

        if (stop.flagged) {
            currentStopTag.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the tag's space, so rows stay aligned whether or not the stop is
            // flagged.
            currentStopTag.setVisibility(View.INVISIBLE);
        }

        ImageView btnAlightAlert = (ImageView) convertView.findViewById(R.id.btnAlightAlert);
        // The tag is overwritten on every bind, so a recycled button reports the position it is
        // bound to now.
        btnAlightAlert.setTag(position);
        btnAlightAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore clicks within one second of the last one
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // The time is recorded only when a click goes through, so ignored clicks do not
                // extend the one-second window.
                lastClickTime = SystemClock.elapsedRealtime();
                int position = (int) view.getTag();
                callback.onAlightClick(position);
            }
        });

        if (!stop.alias.isEmpty()) { // The alight button is shown only when an icon name is set
            // The alias picks either the plain or the selected alight icon.
            if (stop.alias.equals("btn_alight_icon")) {
                btnAlightAlert.setBackgroundResource(R.drawable.alight_icon);
            } else if (stop.alias.equals("btn_alight_icon_selected")) {
                btnAlightAlert.setBackgroundResource(R.drawable.alight_icon_selected);
            }
            btnAlightAlert.setVisibility(View.VISIBLE);
        } else {
            btnAlightAlert.setVisibility(View.INVISIBLE);
        }

        ImageView btnBusRoute = (ImageView) convertView.findViewById(R.id.btnBusRoute);
        btnBusRoute.setTag(position);
        btnBusRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                callback.onRouteClick(position);
            }
        });

        // Each of the four known nicknames picks a themed route icon; any other value gets the
        // default icon, and the button is shown in every case.
        switch (stop.nickname) {
            case "btn_bus_route_selected":
                btnBusRoute.setBackgroundResource(getThemedDrawableId("btn_bus_route_selected"));
                btnBusRoute.setVisibility(View.VISIBLE);
                break;
            case "btn_bus_route_start":
                btnBusRoute.setBackgroundResource(getThemedDrawableId("btn_bus_route_start"));
                btnBusRoute.setVisibility(View.VISIBLE);
                break;
            case "btn_bus_route_end":
                btnBusRoute.setBackgroundResource(getThemedDrawableId("btn_bus_route_end"));
                btnBusRoute.setVisibility(View.VISIBLE);
                break;
            case "btn_bus_route_middle":
                btnBusRoute.setBackgroundResource(getThemedDrawableId("btn_bus_route_middle"));
                btnBusRoute.setVisibility(View.VISIBLE);
                break;
            default:
                btnBusRoute.setBackgroundResource(R.drawable.btn_bus_route);
                btnBusRoute.setVisibility(View.VISIBLE);
                break;
        }

        TextView journeyTimeDisplay = (TextView) convertView.findViewById(R.id.journey_time_display);
        if (stop.rank != 0) { // clear journey display text for rank = 0
            String timeText = stop.rank + "\n" + "min"; // number followed by "min" on a new line
            // unitStart is the index of the "m" in "min", so the span covers the digits and the newline.
            int unitStart = timeText.lastIndexOf("m");
            SpannableString styledTime = new SpannableString(timeText);
            // For rank 12 the text is "12\nmin" and unitStart is 3, so "12\n" is drawn 1.6 times
            // larger than "min".
            styledTime.setSpan(new RelativeSizeSpan(1.6f), 0, unitStart, 0); // set size
            journeyTimeDisplay.setText(styledTime);
        } else {
            journeyTimeDisplay.setText("");
        }
        return convertView;
    }

    /**
     * Callback interface for bus stop item on click
     */
    public interface BusStopCallback {
        /**
         * Both callbacks get the row position stored in the button's tag.
         */
        void onAlightClick(int position);

        void onRouteClick(int position);
    }
}
