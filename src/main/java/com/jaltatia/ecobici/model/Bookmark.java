package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

/**
 * Realm entity pairing a bookmarked id and name with an Availability object. The id is whatever
 * the caller sets.
 */
public class Bookmark extends RealmObject {
    /**
     * Linked object, not a copy of the counts; it may be null until set.
     */
    private Availability availability;
    private int id;
    private String name;

    /**
     * Sets the bike availability object for this bookmark.
     * @param availability Bike availability object
     */    public void setAvailability(Availability availability) {
        this.availability = availability;
    }    /**
     * Sets the bookmark id.
     * @param id Bookmark id
     */    public void setId(int id) {
        this.id = id;
    }    /**
     * Returns the bike availability object.
     * @return Bike availability object
     */    public Availability getAvailability() {
        return availability;
    }    /**
     * Sets the bookmark name.
     * @param name Bookmark name
     */    public void setName(String name) {
        this.name = name;
    }    /**
     * Returns this bookmark's name.
     * @return Bookmark name
     */    public String getName() {
        return name;
    }    /**
     * Returns the bookmark id.
     * @return Bookmark id
     */    public int getId() {
        return id;
    }
}
