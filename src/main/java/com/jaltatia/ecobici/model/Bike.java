/*
 * Realm-persisted record that holds one set of private fields under two sets of accessor names:
 * the bike accessors, and a station-style group that reads and writes many of the same fields. The
 * field nearbyStations is reached only through the station group. The constructor stamps lastSeen
 * with the creation time. A static comparator lets callers sort an in-memory list by distance
 * ridden.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Bike extends RealmObject {
    private String plate;
    private String serial;
    private String displayName;
    private String model;
    private String brand;
    private String color;
    private String state;
    private double weight;
    private String status;
    private String notes;
    /**
     * Epoch milliseconds; nonzero from construction until setLastSeen replaces it.
     */
    private long lastSeen;
    private Coordinates location;
    private int batteryLevel;
    private int dockNumber;
    private int rideCount;
    private double distanceRidden;
    private String frame;

    /**
     * Shared, stateless comparator, ascending by distanceRidden through Double.compare: distances
     * 3.5 and 1.2 come out as 1.2 then 3.5, equal values compare as 0, and NaN sorts after every
     * number.
     */
    private static Comparator<Bike> DISTANCE_COMPARATOR = new Comparator<Bike>() {
        // compare delegates here; callers cannot reach this helper because the field's declared
        // type is Comparator<Bike>.
        public int compareByDistance(Bike t1, Bike t2) {
            // Orders by distance ridden, not by location.
            return Double.compare(t1.getDistanceRidden(), t2.getDistanceRidden());
        }

        @Override
        public int compare(Bike someObject, Bike anotherObject) {
            return compareByDistance(someObject, anotherObject);
        }
    };

    /**
     * Sorts the caller's list in place; Collections.sort is stable, so bikes with equal distance
     * keep their order. The list must be modifiable, and a null element throws when its distance
     * is read.
     */
    public static void sortByDistance(List<Bike> list) {
        Collections.sort(list, DISTANCE_COMPARATOR);
    }

    /**
     * Takes the current time from the default calendar, so a bike that is never given a lastSeen
     * reports when the object was built.
     */
    public Bike() {
        lastSeen = Calendar.getInstance().getTimeInMillis();
    }    public String getDisplayName() {
        return displayName;
    }    public void setWeight(double weight) {
        this.weight = weight;
    }    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }    public void setLocation(Coordinates location) {
        this.location = location;
    }    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }    public int getBatteryLevel() {
        return batteryLevel;
    }    public void setDistanceRidden(double distanceRidden) {
        this.distanceRidden = distanceRidden;
    }    public void setRideCount(int rideCount) {
        this.rideCount = rideCount;
    }    public void setState(String state) {
        this.state = state;
    }    public String getState() {
        return status;
    }    public void setDockNumber(int dockNumber) {
        this.dockNumber = dockNumber;
    }    public void setPlate(String plate) {
        this.plate = plate;
    }    public int getRideCount() {
        return rideCount;
    }    public void setStatus(String status) {
        this.status = status;
    }    public int getDockNumber() {
        return dockNumber;
    }    public void setModel(String model) {
        this.model = model;
    }    public String getPlate() {
        return plate;
    }    public void setFrame(String frame) {
        this.frame = frame;
    }    public String getStatus() {
        return status;
    }    public void setNotes(String notes) {
        this.notes = notes;
    }    public String getModel() {
        return model;
    }    public void setSerial(String serial) {
        this.serial = serial;
    }    public String getFrame() {
        return frame;
    }    public void setBrand(String brand) {
        this.brand = brand;
    }    public double getWeight() {
        return weight;
    }    public void setColor(String color) {
        this.color = color;
    }    public String getNotes() {
        return notes;
    }    public String getSerial() {
        return serial;
    }    public String getBrand() {
        return brand;
    }    public String getColor() {
        return color;
    }    public long getLastSeen() {
        return lastSeen;
    }    public Coordinates getLocation() {
        return location;
    }    public double getDistanceRidden() {
        return distanceRidden;
    }

    // StationStore's names (and Realm field names) for the fields the screens read.
    private String nearbyStations;
    /**
     * Every accessor from here on, except the nearbyStations pair, is a second name for a field
     * declared above: setBikes(5) makes getRideCount() return 5, and setAddress changes
     * getDisplayName(). Writing through either name overwrites the other, so one object holds bike
     * data or station data, not both.
     */
    public String getId() { return plate; }
    public void setId(String id) { this.plate = id; }
    public String getName() { return serial; }
    public void setName(String name) { this.serial = name; }
    public String getStationType() { return notes; }
    public void setStationType(String stationType) { this.notes = stationType; }
    /**
     * Bike and slot counts are the rideCount and batteryLevel ints, both 0 on a new object.
     */
    public int getBikes() { return rideCount; }
    public void setBikes(int bikes) { this.rideCount = bikes; }
    public int getSlots() { return batteryLevel; }
    public void setSlots(int slots) { this.batteryLevel = slots; }
    /**
     * The favorite flag is the dockNumber int, so a favorite station reads back that value through
     * getDockNumber.
     */
    public int getFavorite() { return dockNumber; }
    public void setFavorite(int favorite) { this.dockNumber = favorite; }
    public String getAddress() { return displayName; }
    public void setAddress(String address) { this.displayName = address; }
    public String getAddressNumber() { return model; }
    public void setAddressNumber(String addressNumber) { this.model = addressNumber; }
    public String getZipCode() { return brand; }
    public void setZipCode(String zipCode) { this.brand = zipCode; }
    public String getDistrictName() { return color; }
    public void setDistrictName(String districtName) { this.color = districtName; }
    public String getDistrictCode() { return frame; }
    public void setDistrictCode(String districtCode) { this.frame = districtCode; }
    public String getDescription() { return state; }
    public void setDescription(String description) { this.state = description; }
    /**
     * Altitude shares the double weight field and defaults to 0.0.
     */
    public double getAltitude() { return weight; }
    public void setAltitude(double altitude) { this.weight = altitude; }
    /**
     * Its own stored string with no bike-side accessor; null until set.
     */
    public String getNearbyStations() { return nearbyStations; }
    public void setNearbyStations(String nearbyStations) { this.nearbyStations = nearbyStations; }
}
