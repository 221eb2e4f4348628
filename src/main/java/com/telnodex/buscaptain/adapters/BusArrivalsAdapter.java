/*
 * Binds one service per row, with three arrival slots, each made of a status text, a wheelchair
 * icon, a bus-type text and a capacity strip. The views of each slot are gathered into parallel
 * lists, so slot i shows item.buses.get(i). Two AppPreferences switches, read on every bind,
 * decide whether the icon and bus-type views are shown at all. Text colours are reset on every
 * bind so that a recycled row does not keep another service's colours.
 */
package com.telnodex.buscaptain.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnodex.buscaptain.R;
import com.telnodex.buscaptain.model.Bus;
import com.telnodex.buscaptain.model.BusArrivals;
import com.telnodex.buscaptain.prefs.AppPreferences;

import java.util.Arrays;
import java.util.List;

public class BusArrivalsAdapter extends BaseAdapter {
    private List<BusArrivals> arrivals;
    private Context context;

    public BusArrivalsAdapter(Context context, List<BusArrivals> arrivals) {
        this.context = context;
        this.arrivals = arrivals;
    }

    @Override
    public int getCount() {
        return arrivals.size();
    }

    @Override
    public Object getItem(int position) {
        return arrivals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bus_arrivals, parent, false);

        // Clips the row's content to the outline of its view, so children do not draw past the
        // background's shape.
        convertView.setClipToOutline(true);

        BusArrivals item = (BusArrivals) getItem(position);


        TextView service = (TextView) convertView.findViewById(R.id.item_bus_arrivals_service);
        service.setText(item.label);

        final TextView firstArrival = (TextView) convertView.findViewById(R.id.item_bus_arrivals_first_status);
        final TextView secondArrival = (TextView) convertView.findViewById(R.id.item_bus_arrivals_second_status);
        final TextView thirdArrival = (TextView) convertView.findViewById(R.id.item_bus_arrivals_third_status);

        // Resets all three slots to the neutral colour before any slot may be turned green below.
        firstArrival.setTextColor(ContextCompat.getColor(context, R.color.neutral_theme_color));
        secondArrival.setTextColor(ContextCompat.getColor(context, R.color.neutral_theme_color));
        thirdArrival.setTextColor(ContextCompat.getColor(context, R.color.neutral_theme_color));

        // Only the first, soonest slot is bold.
        firstArrival.setTypeface(Typeface.DEFAULT_BOLD);

        // Fixed-size list in slot order, indexed by the same i as item.buses.
        final List<TextView> arrivalsStat = Arrays.asList(firstArrival, secondArrival, thirdArrival);

        final ImageView firstArrivalWAB = (ImageView) convertView.findViewById(R.id.item_bus_arrivals_first_status_wab);
        final ImageView secondArrivalWAB = (ImageView) convertView.findViewById(R.id.item_bus_arrivals_second_status_wab);
        final ImageView thirdArrivalWAB = (ImageView) convertView.findViewById(R.id.item_bus_arrivals_third_status_wab);

        final List<ImageView> arrivalsWABIcon = Arrays.asList(firstArrivalWAB, secondArrivalWAB, thirdArrivalWAB);

        // check if display WAB feature is on or not
        if (AppPreferences.getInstance().isDisplayWab()) {
            firstArrivalWAB.setVisibility(View.VISIBLE);
            secondArrivalWAB.setVisibility(View.VISIBLE);
            thirdArrivalWAB.setVisibility(View.VISIBLE);
        } else {
            // GONE frees the icon's space in the layout instead of leaving a blank gap.
            firstArrivalWAB.setVisibility(View.GONE);
            secondArrivalWAB.setVisibility(View.GONE);
            thirdArrivalWAB.setVisibility(View.GONE);
        }

        final TextView firstArrivalBusType = (TextView) convertView.findViewById(R.id.item_bus_arrivals_first_status_bus_type);
        final TextView secondArrivalBusType = (TextView) convertView.findViewById(R.id.item_bus_arrivals_second_status_bus_type);
        final TextView thirdArrivalBusType = (TextView) convertView.findViewById(R.id.item_bus_arrivals_third_status_bus_type);

        final List<TextView> arrivalsBusTypeView = Arrays.asList(firstArrivalBusType, secondArrivalBusType, thirdArrivalBusType);

        // check if bus type feature is on or not
        if (AppPreferences.getInstance().isDisplayBusType()) {
            firstArrivalBusType.setVisibility(View.VISIBLE);
            secondArrivalBusType.setVisibility(View.VISIBLE);
            thirdArrivalBusType.setVisibility(View.VISIBLE);
        } else {
            firstArrivalBusType.setVisibility(View.GONE);
            secondArrivalBusType.setVisibility(View.GONE);
            thirdArrivalBusType.setVisibility(View.GONE);
        }


        // Held as plain View because only the background of the capacity strip is set.
        final List<View> arrivalsCapacity = Arrays.asList(
                convertView.findViewById(R.id.item_bus_arrivals_first_status_capacity),
                convertView.findViewById(R.id.item_bus_arrivals_second_status_capacity),
                convertView.findViewById(R.id.item_bus_arrivals_third_status_capacity)
        );

        //@formatter:off
        if(item.buses.isEmpty()){ // No buses listed for this service
            // With no buses, all three slots show "-", no icon, no bus type and the blank capacity
            // colour.
            for (int i = 0; i < 3; i++) {
                arrivalsStat.get(i).setText("-");
                arrivalsWABIcon.get(i).setImageResource(android.R.color.transparent);
                arrivalsBusTypeView.get(i).setText("");
                arrivalsCapacity.get(i).setBackgroundColor(ContextCompat.getColor(context, R.color.capacity_blank));
            }
        }
        else{
            // One pass per listed bus, so bus i fills slot i.
            for (int i = 0; i < item.buses.size(); i++) {
                Bus bus = item.buses.get(i);

                // An empty status shows "-" and keeps the neutral colour set earlier.
                if(bus.arrivalStatus.isEmpty()) {
                    arrivalsStat.get(i).setText("-");
                }
                else{
                    arrivalsStat.get(i).setText(bus.arrivalStatus);

                    // The match ignores case, so "ARR" and "arr" turn green as well.
                    if (bus.arrivalStatus.equalsIgnoreCase("Arr")) // Arriving bus highlighted with green colour
                        arrivalsStat.get(i).setTextColor(ContextCompat.getColor(context, R.color.capacity_green));
                    else
                        arrivalsStat.get(i).setTextColor(ContextCompat.getColor(context, R.color.neutral_theme_color));
                }

                // check if display WAB feature is on or not
                if (AppPreferences.getInstance().isDisplayWab()) {
                    // When the feature is off, the icons were already hidden above, so they are
                    // left untouched here.
                    if (bus.isWheelchairAccessible()) // WAB Icon
                        arrivalsWABIcon.get(i).setImageResource(R.drawable.wab_icon);
                    else
                        arrivalsWABIcon.get(i).setImageResource(android.R.color.transparent);
                }
                // check if bus type feature is on or not
                if (AppPreferences.getInstance().isDisplayBusType()) {
                    // The body type name is shown exactly as Bus returns it.
                    String bodyTypeName = bus.getBodyTypeName();
                    arrivalsBusTypeView.get(i).setText(bodyTypeName);
                }
                // The capacity value is passed to setBackgroundResource, so it is a resource id; 0
                // is taken to mean no colour, and the strip is cleared.
                if (bus.getCapacityColor() == 0) {
                    arrivalsCapacity.get(i).setBackgroundResource(android.R.color.transparent);
                } else {
                    arrivalsCapacity.get(i).setBackgroundResource(bus.getCapacityColor());
                }
            }
        }
        //@formatter:on

        return convertView;
    }
}
