/*
 * Describes a bus stop loaded from Firebase and keeps its served routes as a JSON string. That
 * string travels in a Parcel unchanged and becomes a map only when getRoutes is called. Like
 * BusStop it extends FavouriteItem and parcels the inherited favourite fields, but here equality
 * compares stop codes rather than keys.
 */
package com.telnodex.buscaptain.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class StopInfo extends FavouriteItem {
    /**
     * A shared parser, plus a TypeToken for the map type, because Gson cannot read generic type
     * arguments from a plain class literal.
     */
    private static final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().serializeNulls().create();
    private static final Type routesType = new com.google.gson.reflect.TypeToken<Map<String, Integer>>() {}.getType();

    public String key;
    public String description,
            stopCode,
            roadName,
            routesJson;
    public double latitude, longitude;
    public int stopIndex;

    public StopInfo(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // Parse Firebase DataSnapshot
        key = dataSnapshot.getKey();
        favourite = false;
        favouriteLabel = "";

        HashMap<String, Object> fields = (HashMap<String, Object>) dataSnapshot.getValue();
        description = (String) fields.get("description");
        stopCode = (String) fields.get("stopCode");
        roadName = (String) fields.get("roadName");
        latitude = Double.parseDouble(fields.get("latitude").toString());
        longitude = Double.parseDouble(fields.get("longitude").toString());
        // Keeps the text form of the routes value; stopIndex is not read from the snapshot and
        // starts at 0.
        routesJson = fields.get("routes").toString();
        stopIndex = 0;
    }

    private StopInfo(Parcel in) {
        key = in.readString();
        description = in.readString();
        stopCode = in.readString();
        roadName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        routesJson = in.readString();
        stopIndex = in.readInt();
        favourite = in.readByte() != 0;
        favouriteLabel = in.readString();
    }

    public static final Parcelable.Creator<StopInfo> CREATOR = new Parcelable.Creator<StopInfo>() {
        @Override
        public StopInfo createFromParcel(Parcel in) {
            return new StopInfo(in);
        }

        @Override
        public StopInfo[] newArray(int size) {
            return new StopInfo[size];
        }
    };

    /**
     * Parses routesJson afresh on every call, so changes to the returned map are not kept; null or
     * empty text gives an empty map.
     */
    public Map<String, Integer> getRoutes() {
        Map<String, Integer> routes = new HashMap<>();
        if (routesJson != null && !routesJson.isEmpty()) {
            routes =  gson.fromJson(routesJson, routesType);
        }
        return routes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof StopInfo)){
            return false;
        }
        StopInfo stopInfo = (StopInfo) o;
        // Compares stop codes, so a null stopCode on this side throws.
        return this.stopCode.equals(stopInfo.stopCode);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(description);
        dest.writeString(stopCode);
        dest.writeString(roadName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(routesJson);
        dest.writeInt(stopIndex);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeString(favouriteLabel);
    }
}
