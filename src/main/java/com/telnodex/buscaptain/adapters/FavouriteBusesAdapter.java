/*
 * Shows favourite bus services at given stops in a RecyclerView and fetches live arrivals for each
 * row over the network with Volley. The constructor reads the arrivals URL template from the app's
 * manifest metadata. Each bind fills the static texts and station icons, then queues a request.
 * Its response fills up to three arrival slots and stores the parsed BusArrivals as the row's tag.
 * A tap passes the favourite's key and that tag to the OnArrivalsClickListener. Dragging and
 * swiping edit the caller's list in place, renumber direction and save it through AppPreferences.
 */
package com.telnodex.buscaptain.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;
import com.telnodex.buscaptain.prefs.model.FavouriteBus;
import com.telnodex.buscaptain.shared.BusArrivalParser;
import com.telnodex.buscaptain.shared.BusStopRequest;
import com.telnodex.buscaptain.shared.RequestManager;
import com.telnodex.buscaptain.shared.StationLocations;
import com.telnodex.buscaptain.touch.ItemMoveListener;
import com.telnodex.buscaptain.touch.SelectionAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FavouriteBusesAdapter extends RecyclerView.Adapter<FavouriteBusesAdapter.ServiceViewHolder> implements ItemMoveListener {
    private Context context;
    private final List<FavouriteBus> services;
    private OnArrivalsClickListener listener;
    /**
     * Format template whose first and second specifiers receive the stop code and the service name
     * in bind. It is set to empty when the metadata cannot be read.
     */
    private String url = "";

    public FavouriteBusesAdapter(List<FavouriteBus> services, Context context, OnArrivalsClickListener listener) {
        this.context = context;

        this.services = services;
        this.listener = listener;

        // Reads the meta-data bundle declared for this package. If there is none, metaData is null
        // and getString throws a NullPointerException. That exception is caught like a missing
        // package, so the adapter is still built, with an empty URL.
        try {
            ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            this.url = bundle.getString("BusArrivalByServiceURL");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            this.url = "";
        }
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        bindServiceRow(holder, position);
    }

    /**
     * Keeps the three arrival slots as parallel lists (status, wheelchair icon, bus type,
     * capacity), so index i in every list belongs to the i-th bus in the response.
     */
    class ServiceViewHolder extends RecyclerView.ViewHolder implements SelectionAware {
        public final TextView serviceNumber;
        public final TextView description;
        public final TextView code;
        public final TextView roadName;
        final TextView itemName;
        final LinearLayout stationLayout;
        final TextView firstStatus;
        final TextView secondStatus;
        final TextView thirdStatus;
        final List<TextView> statusViews;
        final ImageView firstWabIcon;
        final ImageView secondWabIcon;
        final ImageView thirdWabIcon;
        final List<ImageView> wabIcons;
        final TextView firstBusType;
        final TextView secondBusType;
        final TextView thirdBusType;
        final List<TextView> busTypeViews;
        final View firstCapacity;
        final View secondCapacity;
        final View thirdCapacity;
        final List<View> capacityViews;

        ServiceViewHolder(View view) {
            super(view);
            serviceNumber = (TextView) view.findViewById(R.id.favourite_bus_service);
            description = (TextView) view.findViewById(R.id.bus_stop_description);
            stationLayout = (LinearLayout) view.findViewById(R.id.train_station_layout);
            code = (TextView) view.findViewById(R.id.bus_stop_code);
            roadName = (TextView) view.findViewById(R.id.bus_stop_road_name);
            itemName = (TextView) view.findViewById(R.id.favourite_bus_item_name);
            firstStatus = (TextView) view.findViewById(R.id.favourite_bus_arrivals_first_status);
            // Only the first arrival is bold, which sets the next bus apart from the later two.
            firstStatus.setTypeface(Typeface.DEFAULT_BOLD);
            secondStatus = (TextView) view.findViewById(R.id.favourite_bus_arrivals_second_status);
            thirdStatus = (TextView) view.findViewById(R.id.favourite_bus_arrivals_third_status);
            // Arrays.asList gives fixed-size lists in first, second, third order, and the response
            // handler indexes them by bus position.
            statusViews = Arrays.asList(firstStatus, secondStatus, thirdStatus);
            firstWabIcon = (ImageView) view.findViewById(R.id.favourite_bus_arrivals_first_status_wab);
            secondWabIcon = (ImageView) view.findViewById(R.id.favourite_bus_arrivals_second_status_wab);
            thirdWabIcon = (ImageView) view.findViewById(R.id.favourite_bus_arrivals_third_status_wab);
            wabIcons = Arrays.asList(firstWabIcon, secondWabIcon, thirdWabIcon);
            firstBusType = (TextView) view.findViewById(R.id.favourite_bus_arrivals_first_status_bus_type);
            secondBusType = (TextView) view.findViewById(R.id.favourite_bus_arrivals_second_status_bus_type);
            thirdBusType = (TextView) view.findViewById(R.id.favourite_bus_arrivals_third_status_bus_type);
            busTypeViews = Arrays.asList(firstBusType, secondBusType, thirdBusType);
            firstCapacity = view.findViewById(R.id.favourite_bus_arrivals_first_status_capacity);
            secondCapacity = view.findViewById(R.id.favourite_bus_arrivals_second_status_capacity);
            thirdCapacity = view.findViewById(R.id.favourite_bus_arrivals_third_status_capacity);
            capacityViews = Arrays.asList(firstCapacity, secondCapacity, thirdCapacity);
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

    public interface OnArrivalsClickListener {

        void onArrivalsClick(String key, BusArrivals arrivals);
    }

    public void bindServiceRow(final ServiceViewHolder holder, int position) {
        // Position must be within the list. The entry's service and stop must both be non-null:
        // texts come from service and coordinates from stop.
        final FavouriteBus favouriteBus = services.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The tag is read at tap time, not bind time. A tap after the response has
                    // been parsed passes those arrivals, while a tap before it passes null.
                    listener.onArrivalsClick(favouriteBus.key, (BusArrivals) holder.itemView.getTag());
                }
            }
        });
        // A reused holder may still carry the arrivals of the row it showed before.
        holder.itemView.setTag(null);

        holder.serviceNumber.setText(favouriteBus.service.serviceName);
        holder.code.setText(favouriteBus.service.stopCode);
        holder.description.setText(favouriteBus.service.stopDescription);
        holder.description.setTextColor(AppPreferences.getInstance().getDarkColor());
        holder.roadName.setText(favouriteBus.service.stopRoad);

        Location stopLocation = new Location("");
        stopLocation.setLatitude(favouriteBus.stop.latitude);
        stopLocation.setLongitude(favouriteBus.stop.longitude);

        ArrayList<String> lines = StationLocations.findNearbyLines(context, stopLocation);

        if (lines.isEmpty()) {
            holder.stationLayout.setVisibility(View.GONE);
        } else {
            holder.stationLayout.setVisibility(View.VISIBLE);
            // Clears icons left from the stop this recycled row showed before, so they do not
            // accumulate.
            holder.stationLayout.removeAllViews();

            for (String line : lines) {
                ImageView imageview = new ImageView(context);
                int res = context.getResources().getIdentifier(line, "drawable", context.getPackageName());
                imageview.setImageDrawable(ContextCompat.getDrawable(context, res));
                // Caps each icon at 60% of its natural size; for example, a 50 x 40 px drawable
                // shows at most 30 x 24 px.
                imageview.setMaxHeight((int) (imageview.getDrawable().getIntrinsicHeight() * 0.6));
                imageview.setMaxWidth((int) ((imageview.getDrawable().getIntrinsicWidth() * 0.6)));
                imageview.setAdjustViewBounds(true);

                final float scale = context.getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // A 2 dp right margin in pixels, for example 6 px at density 3.0.
                params.setMargins(0, 0, (int) (2 * scale), 0);

                holder.stationLayout.addView(imageview, params);
            }
        }

        // favouriteLabel must be non-null. Without a custom name, the label joins the service number
        // and the description with " @ ".
        if (!favouriteBus.service.favouriteLabel.isEmpty()) {
            holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.itemName.setText(favouriteBus.service.favouriteLabel);
        } else {
            holder.itemName.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            holder.itemName.setText(favouriteBus.service.serviceName + " @ " + favouriteBus.service.stopDescription);
        }

        // These settings only show or hide the icon views; the icon images are set later, when
        // arrivals come in.
        if (AppPreferences.getInstance().isDisplayWab()) {
            holder.firstWabIcon.setVisibility(View.VISIBLE);
            holder.secondWabIcon.setVisibility(View.VISIBLE);
            holder.thirdWabIcon.setVisibility(View.VISIBLE);
        } else {
            holder.firstWabIcon.setVisibility(View.GONE);
            holder.secondWabIcon.setVisibility(View.GONE);
            holder.thirdWabIcon.setVisibility(View.GONE);
        }

        // Hides or shows the bus type labels; their text is filled from the response.
        if (AppPreferences.getInstance().isDisplayBusType()) {
            holder.firstBusType.setVisibility(View.VISIBLE);
            holder.secondBusType.setVisibility(View.VISIBLE);
            holder.thirdBusType.setVisibility(View.VISIBLE);
        } else {
            holder.firstBusType.setVisibility(View.GONE);
            holder.secondBusType.setVisibility(View.GONE);
            holder.thirdBusType.setVisibility(View.GONE);
        }

        // For example, with stop code 12345 and service 7, the template's first specifier receives
        // 12345 and the second receives 7, in that order.
        String filledUrl = String.format(url, favouriteBus.service.stopCode, favouriteBus.service.serviceName);

        // fills the three arrival slots once the response arrives
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null result leaves the row unchanged, including its null tag.
                final BusArrivals arrivals = BusArrivalParser.parseNextBus(response);

                if (arrivals != null) {
                    // Stored before the slots are filled, so a tap during or after this update
                    // receives these arrivals.
                    holder.itemView.setTag(arrivals);

                    if (arrivals.buses.isEmpty()) {
                        // With no buses, every slot is reset to a dash, a transparent wheelchair
                        // icon, empty type text and the blank capacity colour.
                        for (int index = 0; index < 3; index++) {
                            holder.statusViews.get(index).setText("-");

                            holder.wabIcons.get(index).setImageResource(android.R.color.transparent);

                            holder.busTypeViews.get(index).setText("");

                            holder.capacityViews.get(index).setBackgroundColor(ContextCompat.getColor(context, R.color.capacity_blank));
                        }
                    } else {
                        // Fills one slot per returned bus, in response order. The slot lists hold
                        // three views, so the response must carry at most three buses, and slots
                        // past the returned count keep whatever they showed before.
                        for (int index = 0; index < arrivals.buses.size(); index++) {
                            Bus bus = arrivals.buses.get(index);

                            // An empty status shows a dash, and its text colour keeps whatever
                            // value an earlier bind set.
                            if (bus.arrivalStatus.isEmpty()) {
                                holder.statusViews.get(index).setText("-");
                            } else {
                                holder.statusViews.get(index).setText(bus.arrivalStatus);
                                // A status of "Arr", in any letter case, is shown in green; any
                                // other status uses the neutral theme colour.
                                if (bus.arrivalStatus.equalsIgnoreCase("Arr")) {
                                    holder.statusViews.get(index).setTextColor(ContextCompat.getColor(context, R.color.capacity_green));
                                } else {
                                    holder.statusViews.get(index).setTextColor(ContextCompat.getColor(context, R.color.neutral_theme_color));
                                }
                            }

                            // The preference is read again when the answer arrives. When it is
                            // off, the hidden icon views are left untouched.
                            if (AppPreferences.getInstance().isDisplayWab()) {
                                if (bus.isWheelchairAccessible()) {
                                    holder.wabIcons.get(index).setImageResource(R.drawable.wab_icon);
                                } else {
                                    holder.wabIcons.get(index).setImageResource(android.R.color.transparent);
                                }
                            }

                            // As with the wheelchair icon, the type text is only written while the
                            // preference is on.
                            if (AppPreferences.getInstance().isDisplayBusType()) {
                                String type = bus.getBodyTypeName();
                                holder.busTypeViews.get(index).setText(type);
                            }

                            // getCapacityColor yields a resource id passed to
                            // setBackgroundResource. A value of 0 means none, so the slot turns
                            // transparent.
                            if (bus.getCapacityColor() == 0) {
                                holder.capacityViews.get(index).setBackgroundResource(android.R.color.transparent);
                            } else {
                                holder.capacityViews.get(index).setBackgroundResource(bus.getCapacityColor());
                            }
                        }
                    }
                }
            }
        };

        // Failures are ignored, so the row keeps its earlier slot contents and a null tag.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // Each bind queues a new request, so a row that is bound again fetches its arrivals again.
        // The holder's earlier request is cancelled, so its late answer cannot fill this row.
        BusStopRequest request = new BusStopRequest(context, com.android.volley.Request.Method.GET, filledUrl, null, responseListener, errorListener);
        // Tagging with the holder ties the request to this row view, so the next bind of the same
        // holder can cancel it.
        request.setTag(holder);
        // The cancel must come before the add; in the reverse order the new request would be
        // cancelled together with the old one.
        RequestManager.getInstance(context).getRequestQueue().cancelAll(holder);
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // Adjacent swaps carry the item to its target. For example, a move from 2 to 0 swaps 2↔1
        // and then 1↔0, so the items from 0 and 1 shift to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(services, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(services, i, i - 1);
            }
        }
        // Renumbers every entry so direction matches its index, then saves the whole list in that
        // order.
        for (int index = 0; index < services.size(); index++) {
            services.get(index).direction = index;
        }
        AppPreferences.getInstance().saveFavouriteBuses(services);

        // A single notifyItemMoved with the original endpoints matches the net effect of the
        // swaps.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public ServiceViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_favourite_buses_row, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onItemSwiped(int position) {
        // Removes first, then renumbers, so the saved direction values run 0..n-1 with no gap.
        services.remove(position);
        for (int index = 0; index < services.size(); index++) {
            services.get(index).direction = index;
        }
        AppPreferences.getInstance().saveFavouriteBuses(services);

        notifyItemRemoved(position);
    }
}
