/*
 * Builds a report from numbered checkboxes plus a number. collectCheckedItems finds views named
 * checkBox1 to checkBoxN and, for each checked one, adds the string resource named by labelPrefix
 * plus the same index. buildFailureJson packs those labels with the number. Resources come from
 * the static activity set by the constructor, so an instance must exist first.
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

public class NumberReport {

    private static FragmentActivity activity;

    public NumberReport(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getStringResource(String stringName, String packageName) {

        int stringID = activity.getResources().getIdentifier(stringName, "string", packageName);

        return activity.getString(stringID);
    }

    /**
     * Unlike the similar FailureReport method, packageName comes last here. For example, with
     * prefix "item" and checkBox1 checked, the list gets the string named item1.
     */
    public static ArrayList collectCheckedItems(View view, int totalCheckboxes, String labelPrefix, String packageName) {

        ArrayList failureList = new ArrayList();

        Resources resources = activity.getResources();

        for (int i = 0; i < totalCheckboxes; i++) {

            int checkBoxResID = resources.getIdentifier("checkBox" + (i + 1), "id", packageName);

            // A missing id or view is skipped rather than treated as an error.
            if (checkBoxResID != 0) {

                CheckBox checkBox = (CheckBox) view.findViewById(checkBoxResID);

                if (checkBox != null && checkBox.isChecked()) {

                    failureList.add(getStringResource(labelPrefix + (i + 1), packageName));

                }
            }
        }

        return failureList;
    }

    public static JSONObject buildFailureJson(ArrayList failureList, String number) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Labels keep checkbox order; the value goes under "number" rather than "plateNumber".
            jsonObject.put("failure", new JSONArray(failureList));
            jsonObject.put("number", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }



}
