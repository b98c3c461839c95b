/*
 * Realm-persisted route record with two names for most of its fields: the route accessors, and a
 * trip-history group starting at getId that reads and writes the same private fields. A write
 * through one name shows through the other: setYear(2) makes getLegCount() return 2, and
 * setCalories(120.0) makes getEndLatitude() return 120.0. Only distance and syncedAt have no
 * second name.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Route extends RealmObject {
    private int routeNumber;
    private double distance;
    private long createdAt;
    private String startName;
    private String startAddress;
    private String endName;
    private String endAddress;
    private double startLatitude;
    private double endLatitude;
    private int stopCount;
    private String summary;
    private String mode;
    private int walkMinutes;
    private int transfers;
    private int durationMinutes;
    private long updatedAt;
    /**
     * syncedAt, updatedAt and createdAt are longs; updatedAt doubles as the timeStamp alias and
     * createdAt as the time alias.
     */
    private long syncedAt;    public long getSyncedAt() {
        return syncedAt;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }    public void setSyncedAt(long syncedAt) {
        this.syncedAt = syncedAt;
    }    public void setStartName(String startName) {
        this.startName = startName;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }    public void setEndName(String endName) {
        this.endName = endName;
    }    public double getDistance() {
        return distance;
    }    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }    public void setStopCount(int stopCount) {
        this.stopCount = stopCount;
    }    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }    public long getCreatedAt() {
        return createdAt;
    }    public void setTransfers(int transfers) {
        this.transfers = transfers;
    }    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }    public String getStartName() {
        return startName;
    }    public void setLegCount(int legCount) {
        this.legCount = legCount;
    }    public void setSummary(String summary) {
        this.summary = summary;
    }    public String getEndName() {
        return endName;
    }    public void setWalkMinutes(int walkMinutes) {
        this.walkMinutes = walkMinutes;
    }    public void setMode(String mode) {
        this.mode = mode;
    }    public double getStartLatitude() {
        return startLatitude;
    }    public double getEndLatitude() {
        return endLatitude;
    }    public String getStartAddress() {
        return startAddress;
    }    public String getEndAddress() {
        return endAddress;
    }    public String getSummary() {
        return summary;
    }    public int getDurationMinutes() {
        return durationMinutes;
    }    public long getUpdatedAt() {
        return updatedAt;
    }    public int getStopCount() {
        return stopCount;
    }    public int getTransfers() {
        return transfers;
    }    public int getLegCount() {
        return legCount;
    }    public int getWalkMinutes() {
        return walkMinutes;
    }    public String getMode() {
        return mode;
    }

    // RouteStore's names (and Realm field names) for the fields RouteController sets.
    public int getId() { return routeNumber; }
    /**
     * The id is the routeNumber, so setting either changes both.
     */
    public void setId(int id) { this.routeNumber = id; }
    /**
     * Time and timeStamp are separate longs: getTime reads createdAt and getTimeStamp reads
     * updatedAt, so setting one leaves the other unchanged.
     */
    public long getTime() { return createdAt; }
    public void setTime(long time) { this.createdAt = time; }
    /**
     * CO saved and calories are doubles held in the start and end latitude fields, so the latitude
     * getters return these values.
     */
    public double getCoSaved() { return startLatitude; }
    public void setCoSaved(double coSaved) { this.startLatitude = coSaved; }
    public double getCalories() { return endLatitude; }
    public void setCalories(double calories) { this.endLatitude = calories; }
    /**
     * Date, origin, start time, end time and destination are strings held in startAddress,
     * endAddress, startName, endName and summary; no parsing or formatting takes place.
     */
    public String getDate() { return startAddress; }
    public void setDate(String date) { this.startAddress = date; }
    public String getOrigin() { return endAddress; }
    public void setOrigin(String origin) { this.endAddress = origin; }
    public String getStartTime() { return startName; }
    public void setStartTime(String startTime) { this.startName = startTime; }
    public String getEndTime() { return endName; }
    public void setEndTime(String endTime) { this.endName = endTime; }
    public String getDestination() { return summary; }
    public void setDestination(String destination) { this.summary = destination; }
    /**
     * The favorite name shares mode, and the favorite flag shares durationMinutes, so a favorite
     * route's duration reads back as that flag.
     */
    public String getFavoriteName() { return mode; }
    public void setFavoriteName(String favoriteName) { this.mode = favoriteName; }
    public int getFavorite() { return durationMinutes; }
    public void setFavorite(int favorite) { this.durationMinutes = favorite; }
    /**
     * The header int is stored in walkMinutes and defaults to 0.
     */
    public int getHeader() { return walkMinutes; }
    public void setHeader(int header) { this.walkMinutes = header; }
    public long getTimeStamp() { return updatedAt; }
    public void setTimeStamp(long timeStamp) { this.updatedAt = timeStamp; }
    /**
     * Week, month and year are ints kept in stopCount, transfers and legCount; a route given
     * setMonth(3) reports 3 transfers.
     */
    public int getWeek() { return stopCount; }
    public void setWeek(int week) { this.stopCount = week; }
    public int getMonth() { return transfers; }
    public void setMonth(int month) { this.transfers = month; }
    public int getYear() { return legCount; }
    public void setYear(int year) { this.legCount = year; }

    /**
     * Declared after its accessors, but it is an ordinary private field like the others.
     */
    private int legCount;
}
