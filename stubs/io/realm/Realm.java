// Stand-in for Realm: an in-memory object store, one per configuration, shared by all its instances. Per-class work
// goes through the store's schema mediator (CompositeMediator), where each model class gets a reflective
// ClassMediator on first use; opening checks the store's tables against their classes. A transaction keeps the rows
// and their field values at its start; cancelTransaction (and close inside a transaction) puts them back. Nested
// transactions, and commit or cancel outside one, throw IllegalStateException.
package io.realm;

import android.content.Context;

import io.realm.internal.Table;
import io.realm.internal.SharedRealm;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Util;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm implements Closeable {
    private static final Map<String, SharedRealm> stores = new HashMap<String, SharedRealm>();

    private final SharedRealm store;
    private final Set<Class<? extends RealmModel>> checked = new HashSet<Class<? extends RealmModel>>();
    private Map<Table, List<RealmModel>> keptRows;
    private Map<RealmModel, Object[]> keptValues;

    private Realm(SharedRealm store) {
        this.store = store;
    }

    public static Realm getInstance(Context context) {
        return getInstance(new RealmConfiguration.Builder(context).build());
    }

    /**
     * Each call gives a new instance over the shared in-memory store; nothing is written to disk,
     * and instances are not tied to a thread as real Realm instances are.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        SharedRealm store = stores.get(configuration.path);
        if (store == null) {
            store = new SharedRealm();
            stores.put(configuration.path, store);
        }
        Realm realm = new Realm(store);
        for (Class<? extends RealmModel> clazz : store.schema.getModelClasses()) {
            realm.table(clazz);
        }
        return realm;
    }

    /** Drops the configuration's store; true when there was one. */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        // Open instances are not checked; real Realm refuses to delete a Realm that is still open.
        return stores.remove(configuration.path) != null;
    }

    /** The class's table in this store, registering its mediator and creating or checking the table once. */
    public Table table(Class<? extends RealmModel> clazz) {
        synchronized (store) {
            if (!store.schema.getModelClasses().contains(clazz)) {
                store.schema.addMediator(new io.realm.internal.ClassMediator(clazz));
            }
            Table table = store.tables.get(store.schema.getTableName(clazz));
            if (table == null) {
                table = store.schema.createTable(clazz, store);
            } else if (checked.add(clazz)) {
                store.schema.validateTable(clazz, store);
            }
            return table;
        }
    }

    public void beginTransaction() {
        synchronized (store) {
            if (keptRows != null) {
                throw new IllegalStateException("This Realm is already in a transaction");
            }
            keptRows = new HashMap<Table, List<RealmModel>>();
            keptValues = new IdentityHashMap<RealmModel, Object[]>();
            for (Table table : store.tables.values()) {
                List<RealmModel> rows = table.rows();
                keptRows.put(table, rows);
                for (RealmModel row : rows) {
                    keptValues.put(row, table.save(row));
                }
            }
        }
    }

    public boolean isInTransaction() {
        return keptRows != null;
    }

    public void commitTransaction() {
        if (keptRows == null) {
            throw new IllegalStateException("Not in a transaction");
        }
        keptRows = null;
    }

    public void cancelTransaction() {
        synchronized (store) {
            if (keptRows != null) {
                for (Table table : store.tables.values()) {
                    List<RealmModel> rows = keptRows.get(table);
                    table.restore(rows != null ? rows : new ArrayList<RealmModel>(), keptValues);
                }
            } else {
                throw new IllegalStateException("Not in a transaction");
            }
            keptRows = null;
        }
    }

    @Override
    public void close() {
        // Leaves the instance usable; a closed real Realm throws IllegalStateException on further
        // use.
        if (isInTransaction()) {
            cancelTransaction();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(table(clazz));
    }

    /**
     * No transaction is required here; real Realm throws IllegalStateException for writes outside
     * one.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        return copy(object, false, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    /**
     * A class with no id column is copied as a new row; real Realm throws IllegalArgumentException
     * for a class without a primary key.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copy(object, true, new IdentityHashMap<RealmModel, RealmObjectProxy>());
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> kept = new ArrayList<E>();
        Map<RealmModel, RealmObjectProxy> cache = new IdentityHashMap<RealmModel, RealmObjectProxy>();
        for (E object : objects) {
            kept.add(copy(object, false, cache));
        }
        return kept;
    }

    /** Creates one object of the class from each object of a JSON array text. */
    public <E extends RealmModel> void createAllFromJson(Class<E> clazz, String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                createObjectFromJson(clazz, array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create objects from JSON", e);
        }
    }

    public <E extends RealmModel> E createObjectFromJson(Class<E> clazz, JSONObject json) throws JSONException {
        synchronized (store) {
            table(clazz);
            return store.schema.createOrUpdateUsingJsonObject(clazz, this, json, false);
        }
    }

    public <E extends RealmModel> E copy(E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        synchronized (store) {
            table(Util.getOriginalModelClass(object.getClass()));
            return store.schema.copyOrUpdate(this, object, update, cache);
        }
    }
}
