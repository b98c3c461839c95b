package com.jaltatia.ecobici.model;

/**
 * A label with a count. label and count are set only by the two-argument constructor. The
 * no-argument one leaves label null and count 0.
 */
public class LabeledCount {
    private String label;

    private int count;

    private String defaultValue = "0";

    private boolean active = false;

    public LabeledCount(){}

    public LabeledCount(String label, int count){
        this.label = label;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
