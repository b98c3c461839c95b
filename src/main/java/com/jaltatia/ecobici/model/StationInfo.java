/*
 * Holds a station's name, address, district, status and capacity through plain getters and setters
 * that store each value as given, with no checks.
 */
package com.jaltatia.ecobici.model;

/**
 * Holder for station details. Every field starts null, including capacity, so callers unboxing
 * getCapacity must check for null.
 */
public class StationInfo {

    String name;

    String address;

    String district;

    String status;

    Integer capacity;

    public StationInfo() {}

    public String getName() {
        return name;
    }

    /**
     * No range check is made, so a zero or negative capacity is kept as passed.
     */
    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any string is accepted here, so nothing limits status to a fixed set of values.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getCapacity() {
        return capacity;
    }
}
