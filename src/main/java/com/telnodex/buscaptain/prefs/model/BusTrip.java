package com.telnodex.buscaptain.prefs.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BusTrip implements Parcelable {
    public String key;
    public String route;
    public String direction;
    public int sequence;
    public int variant;
    public String days;
    public String time;
    public String stopId;

    public static final String[] DAY_NAMES = new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * key must be route-direction-sequence-variant-days-time, e.g. "12-1-3-0-wd-0830". No part may
     * contain '-', sequence and variant must parse as ints, and fewer than six parts throws.
     */
    public BusTrip(String key, String stopId) {
        this.key = key;
        this.stopId = stopId;
        String[] tripData = key.split("-");
        route = tripData[0];
        direction = tripData[1];
        sequence = Integer.parseInt(tripData[2]);
        variant = Integer.parseInt(tripData[3]);
        days = tripData[4];
        time = tripData[5];
    }

    /**
     * The snapshot key is parsed the same way as in the string constructor.
     */
    public BusTrip(DataSnapshot snapshot) {
        key = snapshot.getKey();
        stopId = snapshot.getValue().toString();
        String[] tripData = key.split("-");
        route = tripData[0];
        direction = tripData[1];
        sequence = Integer.parseInt(tripData[2]);
        variant = Integer.parseInt(tripData[3]);
        days = tripData[4];
        time = tripData[5];
    }

    public BusTrip(String route, String direction, int sequence, int variant, String days, String time, String stopId) {
        this.key = route + "-" + direction + "-" + sequence + "-" + variant + "-" + days + "-" + time;
        this.route = route;
        this.direction = direction;
        this.sequence = sequence;
        this.variant = variant;
        this.days = days;
        this.time = time;
        this.stopId = stopId;
    }

    /**
     * Route is left out, e.g. key "12-1-3-0-wd-0830" gives "1-3-0".
     */
    public String getServiceKey() {
        return direction + "-" + sequence + "-" + variant;
    }

    /**
     * time must be HHmm. "0830" becomes "08:30" and then "8:30 AM". A parse failure returns "",
     * and fewer than 2 characters makes insert throw.
     */
    public String getTimeLabel() {
        String timeRaw = "";
        StringBuilder timeBuilder = new StringBuilder(time);
        timeBuilder.insert(2, ":");
        String timeText = timeBuilder.toString();
        try {
            Date timeOfDay = new SimpleDateFormat("HH:mm", Locale.US).parse(timeText);
            timeRaw = new SimpleDateFormat("h:mm a", Locale.US).format(timeOfDay);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return timeRaw;
    }

    /**
     * "wd", "we" and "d" are fixed codes. Otherwise each digit 1..7 maps to mon..sun, e.g. "135"
     * gives "every mon, wed, fri".
     */
    public String getDaysLabel() {
        String dayLabels = "";
        switch (days) {
            case "wd":
                return "every weekday";
            case "we":
                return "every weekend";
            case "d":
                return "everyday";
            default:
                List<String> labels = new ArrayList<>();
                for (Character dayChar : days.toCharArray()) {
                    // Non-digits are skipped. Digits 0, 8 and 9 fall outside DAY_NAMES and throw.
                    if (Character.isDigit(dayChar)) {
                        String day = Integer.parseInt(dayChar.toString()) - 1 + "";
                        int dayIndex = Integer.parseInt(day);
                        labels.add(DAY_NAMES[dayIndex]);
                    }
                }
                dayLabels = "every " + TextUtils.join(", ", labels);
        }
        return dayLabels;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BusTrip) {
            return this.key.equals(((BusTrip)o).key);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the private Parcel constructor exactly: strings first, then sequence
     * and variant, then stopId.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(route);
        dest.writeString(direction);
        dest.writeString(days);
        dest.writeString(time);
        dest.writeInt(sequence);
        dest.writeInt(variant);
        dest.writeString(stopId);
    }

    private BusTrip(Parcel in) {
        key = in.readString();
        route = in.readString();
        direction = in.readString();
        days = in.readString();
        time = in.readString();
        sequence = in.readInt();
        variant = in.readInt();
        stopId = in.readString();
    }

    public static final Creator<BusTrip> CREATOR = new Creator<BusTrip>() {
        @Override
        public BusTrip createFromParcel(Parcel in) {
            return new BusTrip(in);
        }
        @Override
        public BusTrip[] newArray(int size) {
            return new BusTrip[size];
        }
    };
}
