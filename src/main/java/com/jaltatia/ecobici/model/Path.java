/*
 * Realm-persisted holder for a RealmList of Node elements, with a getter but no setter.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Path extends RealmObject {
    private RealmList<Node> nodes;

    public RealmList<Node> getNodes() {
        return nodes;
    }
}
