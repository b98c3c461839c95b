package com.jaltatia.ecobici.util.payload;

import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups a user's email, name and two surnames into a User and serializes them as a flat JSON
 * object whose keys match the field names. createUser and buildUserJson are static, so callers
 * need no instance.
 */
public class UserPayload {

    private static FragmentActivity activity;

    public UserPayload(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Parameter order is email first, then name, surname1 and surname2; swapping them would swap
     * the JSON values.
     */
    public static User createUser(String email, String name, String surname1, String surname2) {
        return new User(email, name, surname1, surname2);
    }

    /**
     * A null field leaves its key out of the result, because org.json put removes a key whose
     * value is null.
     */
    public static JSONObject buildUserJson(User user) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("email", user.getEmail());
            jsonObject.put("name", user.getName());
            jsonObject.put("surname1", user.getSurname1());
            jsonObject.put("surname2", user.getSurname2());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static class User {

        String name;
        String email;
        String surname1;
        String surname2;

        /**
         * The constructor takes email before name, although the fields are declared with name
         * first.
         */
        public User(String email, String name, String surname1, String surname2) {
            this.name = name;
            this.email = email;
            this.surname1 = surname1;
            this.surname2 = surname2;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }

        public String getSurname1() {
            return surname1;
        }

        public String getSurname2() {
            return surname2;
        }

    }

}
