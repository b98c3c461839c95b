/*
 * Realm-persisted element that carries only an integer order and sits in a Path's list.
 */
package com.jaltatia.ecobici.model;

import io.realm.RealmObject;

public class Node extends RealmObject {
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
