/*
 * Describes a place by coordinates, a provider location key, a display name and a page position,
 * and travels between components as a Parcelable. The constructors cover an empty model, one known
 * only by coordinates, and a stored place with key, name, type and position. getKey turns the
 * position into the key that tasks use for file names and listener lookup.
 */
package com.bstech.weatherlib.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place whose weather is shown. The home place is always at position 0, so its key is "home";
 * any other place is keyed by the provider's location key.
 */
public class LocationModel implements Parcelable {
    /** The display name. */
    public String name;
    /** 1 marks a home model whose location key is already saved. */
    public int locationType;
    /** 0 = new lookup, 1 = restored from cache, 2 = moved far from the previous position. */
    public int state;
    /**
     * Stay 0.0 in a model built from a key alone.
     */
    private double latitude, longitude;
    /**
     * Filled in by LocationKeyTask after a lookup; null in a model built only from coordinates.
     */
    private String locationKey;
    private String type;
    /**
     * Defaults to 0, so a model built without a position is treated as home by getKey.
     */
    private int position;

    public LocationModel() {
    }

    public LocationModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationModel(String locationKey, String name, String type, int position) {
        this.locationKey = locationKey;
        this.name = name;
        this.type = type;
        this.position = position;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * must change both, or values land in the wrong fields.
     */
    protected LocationModel(Parcel in) {
        name = in.readString();
        locationType = in.readInt();
        state = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        locationKey = in.readString();
        type = in.readString();
        position = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(locationType);
        dest.writeInt(state);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(locationKey);
        dest.writeString(type);
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    /** The name under which results are routed and saved. */
    public String getKey() {
        // A model at position 2 with location key "123" is keyed "123", while at position 0 it is
        // "home", so moving a place to position 0 changes where its results are saved and
        // delivered.
        return position == 0 ? "home" : locationKey;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocationKey() {
        return locationKey;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    /** The page position; 0 is home. */
    public void setIndex(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return name + " (" + latitude + "," + longitude + ")";
    }
}
