/*
 * Realm-persisted point of interest with a numeric id, a name, an icon, coordinates and a type
 * string. StationRepository.saveStations fills every field, sets the type to CAC and takes ids
 * from nextStationId.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Station extends RealmObject {
    /**
     * A long id taken from StationRepository.nextStationId, one above the highest stored id.
     */
    private long id;
    private String name;
    private String icon;
    private double latitude;
    private double longitude;
    private String type;

    public String getType() {
        return type;
    }    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;    }

    public long getId() {
        return id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }    public double getLongitude() {
        return longitude;
    }    public double getLatitude() {
        return latitude;
    }
}
