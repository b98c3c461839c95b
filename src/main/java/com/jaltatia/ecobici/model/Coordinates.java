/*
 * Realm-persisted latitude and longitude pair; Bike keeps one as its location, and both values are
 * 0.0 until set.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Coordinates extends RealmObject {
    private double latitude;
    private double longitude;

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }    public double getLatitude() {
        return latitude;
    }    public double getLongitude() {
        return longitude;
    }
}
