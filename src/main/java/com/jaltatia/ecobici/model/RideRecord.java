/*
 * Holds one ride's id, label, date, time, count, encoded path and distance as boxed fields filled
 * through setters, so any unset field reads back null. label and encodedPath have setters but no
 * getters here, and no value is checked or converted.
 */
package com.jaltatia.ecobici.model;

public class RideRecord {

    Integer id;

    String label;

    String date;

    String time;

    Integer count;

    String encodedPath;

    Double distance;

    public RideRecord() {}

    public Integer getId() {
        return id;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getDistance() {
        return distance;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setEncodedPath(String encodedPath) {
        this.encodedPath = encodedPath;
    }

    public String getTime() {
        return time;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getCount() {
        return count;
    }
}
