/*
 * Realm-persisted timestamped sensor reading whose five fields are also reached through a second
 * set of route-total accessors. Each alias reads and writes one of the reading's fields, so
 * setDistance(12.5) makes getValue() return 12.5.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Measurement extends RealmObject {
    private long timestamp;
    private String sensor;
    private double value;
    private String unit;
    private String note;

    public double getValue() {
        return value;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSensor(String sensor) {
        this.sensor = sensor;
    }

    public String getUnit() {
        return unit;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSensor() {
        return sensor;
    }

    public String getNote() {
        return note;
    }

    // RouteStore's names for the route totals it keeps here.
    public int getRouteCount() { return (int) timestamp; }
    public void setRouteCount(int routeCount) { this.timestamp = routeCount; }
    public double getDistance() { return value; }
    public void setDistance(double distance) { this.value = distance; }
    /**
     * Calories, time and CO saved are stored as strings in the sensor, unit and note fields.
     */
    public String getCalories() { return sensor; }
    public void setCalories(String calories) { this.sensor = calories; }
    public String getTime() { return unit; }
    public void setTime(String time) { this.unit = time; }
    public String getCoSaved() { return note; }
    public void setCoSaved(String coSaved) { this.note = coSaved; }
}
