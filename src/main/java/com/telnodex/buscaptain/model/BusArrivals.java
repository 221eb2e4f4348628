/*
 * Groups the upcoming buses for one route label and travels as a Parcelable. The route number
 * comes from the label and the status from the list of Bus entries. Equality compares labels
 * alone.
 */
package com.telnodex.buscaptain.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BusArrivals implements Parcelable{
    public String label;
    public List<Bus> buses;

    public BusArrivals(String label, List<Bus> buses) {
        this.label = label;
        this.buses = buses;
    }

    /**
     * The list is read into a fresh ArrayList with Bus's class loader, so each entry is rebuilt
     * through Bus.CREATOR.
     */
    private BusArrivals(Parcel in) {
        label = in.readString();
        buses = new ArrayList<>();
        in.readList(buses, Bus.class.getClassLoader());
    }

    public static final Parcelable.Creator<BusArrivals> CREATOR = new Parcelable.Creator<BusArrivals>() {
        public BusArrivals createFromParcel(Parcel in) {
            return new BusArrivals(in);
        }

        public BusArrivals[] newArray(int size) {
            return new BusArrivals[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeList(buses);
    }

    /**
     * Labels with no letters, and labels starting with a letter, come back unchanged; otherwise
     * the digits before the first letter are returned, so 2N9 gives 2 and 12 stays 12.
     */
    public String getRouteNumber() {
        String routeNumber = label;
        if (label.matches(".*[a-zA-Z].*")) {
            // 2A, 2B, 2N, 2N9, 2E1, 2X4
            if (Character.isLetter(label.charAt(0))) {
                // X2, D2
                routeNumber = label;
            } else {
                // The regex check above guarantees a letter exists, so this loop always returns.
                for (int i = 0; i < label.length(); i++) {
                    if (Character.isLetter(label.charAt(i)))
                        return label.substring(0, i);
                }
            }
        }
        return routeNumber;
    }

    /**
     * Scans buses in list order and returns the first usable status. For positions 0 and 1 that is
     * any status containing a digit; for position 2 it is also arr in any case (returned as Arr)
     * or a dash. Buses at other positions are skipped, and the fixed unknown text is returned when
     * nothing matches.
     */
    public String getStatus() {
        String status;
        for (Bus bus : buses) {
            status = bus.arrivalStatus;
            switch (bus.position) {
                case 0:
                    if (status.matches(".*\\d.*")) {
                        return status;
                    }
                    break;
                case 1:
                    if (status.matches(".*\\d.*")) {
                        return status;
                    }
                    break;
                case 2:
                    switch (status.toLowerCase()) {
                        case "arr":
                            status = "Arr";
                            return status;
                        case "-":
                            status = "-";
                            return status;
                        default:
                            if (status.matches(".*\\d.*")) {
                                return status;
                            }
                    }
            }
        }
        status = "Unknown Bus Arrival status";
        return status;
    }

    /**
     * True as soon as any bus has status arr, ignoring case.
     */
    public boolean hasArrived() {
        for (Bus bus : buses) {
            if (bus.arrivalStatus.equalsIgnoreCase("arr")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof BusArrivals)){
            return false;
        }
        BusArrivals busArrivals = (BusArrivals) o;
        return this.label.equals(busArrivals.label);
    }
}
