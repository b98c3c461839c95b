/*
 * Realm-persisted entry used both for transit stops and for route lines. Stops fill the name, icon
 * and coordinates; routes fill the name, color, width and path. Both carry a type string that
 * RouteRepository filters on. The stored field distanceTo is exposed as getDistance and
 * setDistance, and a static comparator sorts lists by that value.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Transit extends RealmObject {
    private int id;
    /**
     * RouteRepository.getByType sorts on the literal name distanceTo, so renaming this field
     * breaks that query.
     */
    private double distanceTo;
    private String name;
    private String icon;
    private String type;
    private double latitude;
    private double longitude;
    private String path;
    private double width;
    private String color;

    /**
     * Ascending by distance through Double.compare: 4.0, 0.5 and 2.0 sort to 0.5, 2.0 and 4.0, and
     * NaN goes last.
     */
    private static Comparator<Transit> DISTANCE_COMPARATOR = new Comparator<Transit>() {
        public int compareByDistance(Transit t1, Transit t2) {
            return Double.compare(t1.getDistance(), t2.getDistance());
        }


        @Override
        public int compare(Transit someObject, Transit anotherObject) {
            return compareByDistance(someObject, anotherObject);
        }
    };

    /**
     * Sorts in place and keeps equal items in order; the list must be modifiable and hold no
     * nulls.
     */
    public static void sortByDistance(List<Transit> list) {
        Collections.sort(list, DISTANCE_COMPARATOR);
    }    public String getName() {
        return name;
    }    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }    public void setId(int id) {
        this.id = id;
    }    public void setName(String name) {
        this.name = name;
    }    public String getIcon() {
        return icon;
    }    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }    public void setIcon(String icon) {
        this.icon = icon;
    }    public double getLongitude() {
        return longitude;
    }    public void setWidth(double width) {
        this.width = width;
    }    public void setPath(String path) {
        this.path = path;
    }    public double getLatitude() {
        return latitude;
    }    public void setDistance(double distance) {
        this.distanceTo = distance;
    }    public void setColor(String color) {
        this.color = color;
    }    public String getPath() {
        return path;
    }    public void setType(String type) {
        this.type = type;
    }    public String getColor() {
        return color;
    }    public double getWidth() {
        return width;
    }    public String getType() {
        return type;
    }    public double getDistance() {
        return distanceTo;
    }    public int getId() {
        return id;
    }
}
