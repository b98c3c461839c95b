package com.jaltatia.ecobici.model;

/**
 * A label with an icon. label and icon are set only by the two-argument constructor. The
 * no-argument one leaves label null and icon 0.
 */
public class LabeledCount {
    private String label;

    private int icon;

    private String defaultValue = "0";

    private boolean active = false;

    public LabeledCount(){}

    public LabeledCount(String label, int icon){
        this.label = label;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }
}
