/*
 * Represents one scheduled trip at a stop, keeping its identity in a dash-separated key. The
 * string and DataSnapshot constructors split that key into fields, and the field constructor
 * rebuilds it. In the snapshot form the key is the node name and orderKey is the node's value. The
 * label methods turn the stored time and day code into display text. writeToParcel and the private
 * Parcel constructor handle the same fields in the same fixed order, so trips can travel inside
 * Intents or Bundles.
 */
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
    public String busStopCode;
    public String serviceNumber;
    public int direction;
    public int sequence;
    public String days;
    public String time;
    public String orderKey;

    /**
     * Index 0 is Monday; getDaysLabel subtracts one from each digit, so codes run from 1 for mon
     * to 7 for sun.
     */
    public static final String[] DAY_NAMES = new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * key must be busStopCode-serviceNumber-direction-sequence-days-time, e.g.
     * "81019-12-1-3-wd-0830". No part may contain '-', direction and sequence must parse as ints,
     * and fewer than six parts throws.
     */
    public BusTrip(String key, String orderKey) {
        this.key = key;
        this.orderKey = orderKey;
        String[] tripData = key.split("-");
        busStopCode = tripData[0];
        serviceNumber = tripData[1];
        direction = Integer.parseInt(tripData[2]);
        sequence = Integer.parseInt(tripData[3]);
        days = tripData[4];
        time = tripData[5];
    }

    /**
     * Follows the same key rules as the string constructor; snapshot.getValue() must be non-null
     * or toString throws.
     */
    public BusTrip(DataSnapshot snapshot) {
        key = snapshot.getKey();
        orderKey = snapshot.getValue().toString();
        String[] tripData = key.split("-");
        busStopCode = tripData[0];
        serviceNumber = tripData[1];
        direction = Integer.parseInt(tripData[2]);
        sequence = Integer.parseInt(tripData[3]);
        days = tripData[4];
        time = tripData[5];
    }

    public BusTrip(String busStopCode, String serviceNumber, int direction, int sequence, String days, String time, String orderKey) {
        // Parts are joined with '-' so the key splits back into the same six fields, provided no
        // part contains '-'.
        this.key = busStopCode + "-" + serviceNumber + "-" + direction + "-" + sequence + "-" + days + "-" + time;
        this.busStopCode = busStopCode;
        this.serviceNumber = serviceNumber;
        this.direction = direction;
        this.sequence = sequence;
        this.days = days;
        this.time = time;
        this.orderKey = orderKey;
    }

    /**
     * The stop code is left out, e.g. key "81019-12-1-3-wd-0830" gives "12-1-3".
     */
    public String getRouteKey() {
        return serviceNumber + "-" + direction + "-" + sequence;
    }

    /**
     * time must be four HHmm digits: "0830" becomes "08:30" and is formatted as "8:30 AM". A parse
     * failure is printed and yields an empty string, and a time shorter than two characters makes
     * insert throw.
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

    public String getDaysLabel() {
        String dayLabels = "";
        // The three named codes return fixed text; any other code is read digit by digit.
        switch (days) {
            case "wd":
                return "every weekday";
            case "we":
                return "every weekend";
            case "d":
                return "everyday";
            default:
                List<String> labels = new ArrayList<>();
                // Non-digit characters are skipped, and each digit must be 1 to 7. For example,
                // "135" gives "every mon, wed, fri", while a 0, 8 or 9 throws
                // ArrayIndexOutOfBoundsException. A code with no digits gives "every ".
                for (Character dayChar : days.toCharArray()) {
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

    /**
     * Trips are equal only when their full keys match exactly, so the same route at another time
     * or on other days differs.
     */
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
     * Field order must match the private Parcel constructor exactly: strings first, then direction
     * and sequence, then orderKey.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(busStopCode);
        dest.writeString(serviceNumber);
        dest.writeString(days);
        dest.writeString(time);
        dest.writeInt(direction);
        dest.writeInt(sequence);
        dest.writeString(orderKey);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; reordering either side would swap
     * values between fields of the same type.
     */
    private BusTrip(Parcel in) {
        key = in.readString();
        busStopCode = in.readString();
        serviceNumber = in.readString();
        days = in.readString();
        time = in.readString();
        direction = in.readInt();
        sequence = in.readInt();
        orderKey = in.readString();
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
