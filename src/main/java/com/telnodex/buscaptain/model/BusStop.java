/*
 * Represents one stop on a service's route, built from a Firebase child or from a Parcel. It
 * extends FavouriteItem and also fills and parcels that class's favourite and favouriteLabel
 * fields. The Firebase constructor reads the stored fields and resets the local-only ones (flag,
 * alias, nickname, rank), which the setters change later. Parcel reading and writing must keep the
 * same field order, and equality rests on the Firebase key.
 */
package com.telnodex.buscaptain.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class BusStop extends FavouriteItem {
    public String key;
    public String serviceName,
            stopCode,
            saturdayTime,
            sundayTime,
            weekdayTime,
            stopDescription,
            stopRoad;
    public int direction, sequence;
    public double latitude, longitude, distance;
    public boolean flagged;
    public String alias, nickname;
    public int rank;

    /**
     * The snapshot value must be a map; a missing direction, distance, sequence, stopLat or
     * stopLong entry throws because toString is called on null.
     */
    public BusStop(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // Parse Firebase DataSnapshot
        key = dataSnapshot.getKey();
        favourite = false;
        favouriteLabel = "";
        flagged = false;
        nickname = "";
        alias = "";
        rank = 0;

        HashMap<String, Object> fields = (HashMap<String, Object>) dataSnapshot.getValue();
        serviceName = (String) fields.get("service");
        stopCode = (String) fields.get("stopCode");
        // Reading through toString lets a numeric string or a Firebase Long feed parseInt; the
        // double fields take either number type.
        direction  = Integer.parseInt(fields.get("direction").toString());
        distance   = Double.parseDouble(fields.get("distance").toString());
        sequence = Integer.parseInt(fields.get("sequence").toString());
        saturdayTime = (String) fields.get("satTime");
        sundayTime = (String) fields.get("sunTime");
        weekdayTime = (String) fields.get("wdTime");
        stopDescription = (String) fields.get("stopDesc");
        stopRoad = (String) fields.get("stopRoad");
        latitude = Double.parseDouble(fields.get("stopLat").toString());
        longitude = Double.parseDouble(fields.get("stopLong").toString());
    }

    /**
     * Reads in writeToParcel's order; each boolean comes back from a single byte, and any nonzero
     * byte means true.
     */
    protected BusStop(Parcel in) {
        key = in.readString();
        serviceName = in.readString();
        stopCode = in.readString();
        direction  = in.readInt();
        distance  = in.readDouble();
        sequence = in.readInt();
        saturdayTime = in.readString();
        sundayTime = in.readString();
        weekdayTime = in.readString();
        stopDescription = in.readString();
        stopRoad = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        favourite = in.readByte() != 0;
        favouriteLabel = in.readString();
        flagged = in.readByte() != 0;
        alias = in.readString();
        nickname = in.readString();
        rank = in.readInt();
    }

    public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>() {
        @Override
        public BusStop createFromParcel(Parcel in) {
            return new BusStop(in);
        }

        @Override
        public BusStop[] newArray(int size) {
            return new BusStop[size];
        }
    };

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Unboxes its argument, so null throws.
     */
    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof BusStop)){
            return false;
        }
        BusStop busStop = (BusStop) o;
        return this.key.equals(busStop.key);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(serviceName);
        dest.writeString(stopCode);
        dest.writeInt(direction);
        dest.writeDouble(distance);
        dest.writeInt(sequence);
        dest.writeString(saturdayTime);
        dest.writeString(sundayTime);
        dest.writeString(weekdayTime);
        dest.writeString(stopDescription);
        dest.writeString(stopRoad);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeString(favouriteLabel);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeString(alias);
        dest.writeString(nickname);
        dest.writeInt(rank);
    }
}
