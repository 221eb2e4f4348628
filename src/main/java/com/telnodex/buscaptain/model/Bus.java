/*
 * Holds one predicted bus arrival and carries it between Android components as a Parcelable. The
 * public constructor takes boxed numbers that are unboxed on assignment. The private Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. The getters turn
 * short code strings into a color resource, an accessibility flag and a body type name.
 */
package com.telnodex.buscaptain.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnodex.buscaptain.R;

public class Bus implements Parcelable{
    public int position;
    public long estimatedArrival;
    public String originCode, destinationCode, capacity, bodyType, accessibilityCode, arrivalStatus;
    public double latitude, longitude;
    public int visitNumber;

    /**
     * The Integer and Double arguments are unboxed, so passing null for any of them throws
     * NullPointerException.
     */
    public Bus(Integer position, String originCode, String destinationCode, long estimatedArrival, Double latitude, Double longitude,
               Integer visitNumber, String capacity, String accessibilityCode, String bodyType, String arrivalStatus) {
        this.position = position;
        this.estimatedArrival = estimatedArrival;
        this.originCode = originCode;
        this.destinationCode = destinationCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.visitNumber = visitNumber;
        this.capacity = capacity;
        this.accessibilityCode = accessibilityCode;
        this.bodyType = bodyType;
        this.arrivalStatus = arrivalStatus;
    }

    /**
     * Reads must follow writeToParcel field by field; adding or reordering a field in only one of
     * the two shifts every later value.
     */
    private Bus(Parcel in) {
        position = in.readInt();
        estimatedArrival = in.readLong();
        originCode = in.readString();
        destinationCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        visitNumber = in.readInt();
        capacity = in.readString();
        accessibilityCode = in.readString();
        bodyType = in.readString();
        arrivalStatus = in.readString();
    }

    public static final Creator<Bus> CREATOR = new Creator<Bus>() {
        public Bus createFromParcel(Parcel in) {
            return new Bus(in);
        }

        public Bus[] newArray(int size) {
            return new Bus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(position);
        parcel.writeLong(estimatedArrival);
        parcel.writeString(originCode);
        parcel.writeString(destinationCode);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeInt(visitNumber);
        parcel.writeString(capacity);
        parcel.writeString(accessibilityCode);
        parcel.writeString(bodyType);
        parcel.writeString(arrivalStatus);
    }

    /**
     * Matches the capacity code in any letter case and returns a color resource id, or 0 when the
     * code is none of the three; a null capacity throws.
     */
    public int getCapacityColor() {
        switch (capacity.toUpperCase()) {
            case "SEA":
                return R.color.capacity_green;
            case "SDA":
                return R.color.capacity_orange;
            case "LSD":
                return R.color.capacity_red;
        }
        return 0;
    }

   public boolean isWheelchairAccessible() {
       // True only for the code WAB in any letter case; a null code throws.
       return accessibilityCode.equalsIgnoreCase("WAB");
   }

    /**
     * Returns the empty string for an unrecognised body type; a null bodyType throws.
     */
    public String getBodyTypeName() {
        String bodyTypeName = "";
        switch (bodyType.toUpperCase()) {
            case "DD":
                bodyTypeName = "Double";
                break;
            case "SD":
                bodyTypeName = "Single";
                break;
            case "BD":
                bodyTypeName = "Bendy";
                break;
        }
        return bodyTypeName;
    }
}
