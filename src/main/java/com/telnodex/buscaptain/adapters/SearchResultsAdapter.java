/*
 * Turns a list of search results into list rows, choosing the row layout and the item type by the
 * searchMode string. Bus stop rows show the stop's text, an icon for each nearby line found by
 * StationLocations, and a distance label when a search location was given. Service rows show the
 * service key, and autocomplete rows show the prediction's primary text in bold black with its
 * secondary text below. Each row is tagged with its result (the stop, the service's value or the
 * prediction) so code handling list clicks can read it back from the view. A new row is inflated
 * on every call, and recycled views are never reused.
 */
package com.telnodex.buscaptain.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.KeyValuePair;
import com.telnodex.buscaptain.model.StopInfo;
import com.telnodex.buscaptain.shared.StationLocations;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter used to display search results based on types of searches.
 */
public class SearchResultsAdapter extends BaseAdapter {
    /**
     * The element type in items depends on searchMode: StopInfo, KeyValuePair or
     * AutocompletePrediction.
     */
    private Context context;
    /**
     * Stored by reference, so changes the caller makes to this list show up here after
     * notifyDataSetChanged.
     */
    private ArrayList<Object> items;
    private String searchMode;
    /**
     * Checked only for null: when present, bus stop rows show a distance label.
     */
    private LatLng location;

    public SearchResultsAdapter(Context context, ArrayList<Object> items, String searchMode, LatLng location) {
        this.context = context;
        this.items = items;
        this.searchMode = searchMode;
        this.location = location;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity for this cast to succeed.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();


        // A searchMode matching none of the cases skips all inflation and returns the convertView
        // that was passed in unchanged.
        switch (searchMode) {
            case "Bus_Stop_Search":
                // Always inflates a new row and discards any recycled convertView.
                convertView = inflater.inflate(R.layout.item_search_results_bus_stop, parent, false);
                //set the tag as the bus stop result
                final StopInfo currentStop = (StopInfo) items.get(position);
                convertView.setTag(currentStop);

                TextView descriptionText = ((TextView) convertView.findViewById(R.id.bus_stop_description));
                descriptionText.setText(currentStop.description);

                TextView stopCodeText = ((TextView) convertView.findViewById(R.id.bus_stop_code));
                stopCodeText.setText(currentStop.stopCode);

                TextView roadNameText = ((TextView) convertView.findViewById(R.id.bus_stop_road_name));
                roadNameText.setText(currentStop.roadName);

                final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.train_station_layout);

                // The empty provider name is only a placeholder, since the Location exists just to
                // carry the stop's coordinates to findNearbyLines.
                Location stopLocation = new Location("");
                stopLocation.setLatitude(currentStop.latitude);
                stopLocation.setLongitude(currentStop.longitude);
                ArrayList<String> nearbyLines = StationLocations.findNearbyLines(context, stopLocation);

                if (nearbyLines.isEmpty()) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                    // Clears any children the inflated layout already holds, so only icons for the
                    // current stop remain.
                    layout.removeAllViews();

                    for (String item : nearbyLines) {
                        ImageView image = new ImageView(context);
                        // Each line name is looked up as a drawable resource name in the app's own
                        // package, so every name StationLocations returns needs a matching
                        // drawable.
                        int resourceID = context.getResources().getIdentifier(item, "drawable", context.getPackageName());
                        image.setImageDrawable(ContextCompat.getDrawable(context, resourceID));
                        // Caps the icon at 60% of its natural size, so a 50 px tall drawable is
                        // limited to 30 px; adjustViewBounds keeps the aspect ratio when the cap
                        // applies.
                        image.setMaxHeight((int) (image.getDrawable().getIntrinsicHeight() * 0.6));
                        image.setMaxWidth((int) (image.getDrawable().getIntrinsicWidth() * 0.6));
                        image.setAdjustViewBounds(true);

                        Resources res = context.getResources();
                        final float scale = res.getDisplayMetrics().density;
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Converts a 2 dp right margin to pixels, for example 6 px at density 3.0,
                        // to space the icons apart.
                        lp.setMargins(0, 0, (int) (2 * scale), 0);

                        layout.addView(image, lp);
                    }
                }

                if (location != null) {
                    TextView distanceText = ((TextView) convertView.findViewById(R.id.distance_from_location));

                    // stopIndex is shown as a distance in metres: 850 gives "850 m", and 1234
                    // gives "1.2 km" through %.1f on 1.234; Locale.US keeps the decimal point a
                    // dot.
                    if (currentStop.stopIndex < 1000) {
                        distanceText.setText(currentStop.stopIndex + " m");
                    } else {
                        distanceText.setText(String.format(Locale.US, "%.1f", currentStop.stopIndex / 1000f) + " km");
                    }
                }
                break;
            case "Bus_Service_Search":
                convertView = inflater.inflate(R.layout.item_search_results_bus_service, parent, false);
                final KeyValuePair currentService = (KeyValuePair) items.get(position);
                // The tag holds the pair's value, while the row text shows its key.
                convertView.setTag(currentService.value);

                TextView serviceNumber = ((TextView) convertView.findViewById(R.id.busServiceNum));
                serviceNumber.setText(currentService.key);

                break;
            case "Autocomplete_Search":
                convertView = inflater.inflate(R.layout.item_search_results_autocomplete, parent, false);
                final AutocompletePrediction locationItem = (AutocompletePrediction) items.get(position);
                convertView.setTag(locationItem);

                TextView primaryText = ((TextView) convertView.findViewById(R.id.primary_text));
                // The style is applied to the parts of the primary text that match the query,
                // drawing them in bold black.
                primaryText.setText(locationItem.getPrimaryText(new CharacterStyle() {
                    @Override
                    public void updateDrawState(TextPaint tp) {

                        tp.setTypeface(Typeface.DEFAULT_BOLD);
                        tp.setColor(Color.BLACK);
                    }
                }));

                TextView secondaryText = ((TextView) convertView.findViewById(R.id.secondary_text));
                // Passing null applies no highlight style to the secondary text.
                secondaryText.setText(locationItem.getSecondaryText(null));
                break;
        }

        return convertView;
    }



}
