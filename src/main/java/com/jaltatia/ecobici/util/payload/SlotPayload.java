/*
 * Groups a slot number, plate number and station number into a Slot and serializes them as a flat
 * JSON object. createSlot and buildSlotJson are static, so callers need no instance.
 */
package com.jaltatia.ecobici.util.payload;

import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SlotPayload {

    private static FragmentActivity activity;

    public SlotPayload(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Argument order is slot, plate, station, matching the Slot constructor.
     */
    public static Slot createSlot(String slotNumber, String plateNumber, String stationNumber) {
        return new Slot(slotNumber, plateNumber, stationNumber);
    }

    /**
     * Keys are written in the order plate, station, slot. A null field leaves its key out, because
     * org.json put removes a key whose value is null.
     */
    public static JSONObject buildSlotJson(Slot slot) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("plateNumber", slot.getPlateNumber());
            jsonObject.put("stationNumber", slot.getStationNumber());
            jsonObject.put("slotNumber", slot.getSlotNumber());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Plain holder: fields are set once in the constructor and read through getters.
     */
    public static class Slot {

        String slotNumber;
        String plateNumber;
        String stationNumber;

        public Slot(String slotNumber, String plateNumber, String stationNumber) {
            this.slotNumber = slotNumber;
            this.plateNumber = plateNumber;
            this.stationNumber = stationNumber;

        }

        public String getStationNumber() {
            return stationNumber;
        }

        public String getSlotNumber() {
            return slotNumber;
        }

        public String getPlateNumber() {
            return plateNumber;
        }

    }

}
