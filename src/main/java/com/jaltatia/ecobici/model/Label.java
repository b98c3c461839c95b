/*
 * Realm-persisted wrapper around one text string, null until setText is called.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Label extends RealmObject {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
