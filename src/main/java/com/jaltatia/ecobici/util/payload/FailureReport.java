/*
 * Turns a form of numbered checkboxes into a failure report with a plate number.
 * collectCheckedItems finds views named checkBox1 to checkBoxN by resource id and, for each
 * checked one, reads the string resource with the matching numbered name. buildFailureJson then
 * packs those labels and the plate number into JSON. The static activity set by the constructor
 * supplies resources, so an instance must exist before either lookup runs.
 */
package com.jaltatia.ecobici.util.payload;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FailureReport {

    private static FragmentActivity activity;

    public FailureReport(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Resolves a string by name at runtime. getIdentifier returns 0 for an unknown name, and
     * getString then throws Resources.NotFoundException.
     */
    private static String getStringResource(String stringName, String packageName) {

        int stringID = activity.getResources().getIdentifier(stringName, "string", packageName);

        return activity.getString(stringID);
    }

    public static ArrayList collectCheckedItems(View view, String packageName, int totalCheckboxes, String labelPrefix) {

        ArrayList failureList = new ArrayList();

        Resources resources = activity.getResources();

        // Resource names are 1-based: with totalCheckboxes 3 and labelPrefix "fault", a checked
        // checkBox2 adds the string named fault2.
        for (int i = 0; i < totalCheckboxes; i++) {

            int checkBoxResID = resources.getIdentifier("checkBox" + (i + 1), "id", packageName);

            // A missing id or view is skipped, not treated as an error.
            if (checkBoxResID != 0) {

                CheckBox checkBox = (CheckBox) view.findViewById(checkBoxResID);

                if (checkBox != null && checkBox.isChecked()) {

                    failureList.add(getStringResource(labelPrefix + (i + 1), packageName));

                }
            }
        }

        return failureList;
    }

    public static JSONObject buildFailureJson(ArrayList failureList, String plateNumber) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Labels keep checkbox order; an empty list gives an empty failure array.
            jsonObject.put("failure", new JSONArray(failureList));
            jsonObject.put("plateNumber", plateNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }



}
