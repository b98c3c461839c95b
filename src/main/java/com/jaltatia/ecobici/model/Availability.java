/*
 * Realm-persisted pair of counts, bikes and docks, held by a Bookmark as its availability and
 * reached through plain getters and setters.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Availability extends RealmObject {

    private int bikes;
    private int docks;

    public int getBikes() {
        return bikes;
    }

    public void setBikes(int bikes) {
        this.bikes = bikes;
    }

    public int getDocks() {
        return docks;
    }

    public void setDocks(int docks) {
        this.docks = docks;
    }
}
