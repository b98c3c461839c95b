// Stand-in for Realm's RealmProxyMediator: the per-class work of a schema (its table, table name, columns, new
// instances, copies into a Realm and JSON import). CompositeMediator joins one mediator per model class;
// ClassMediator is the one used here.
package io.realm.internal;

import io.realm.Realm;
import io.realm.RealmModel;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealmProxyMediator {
    /** Creates the class's table in the store. */
    public abstract Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm);

    /** Copies obj into the Realm (update: replace the row with the same id), or returns it when kept there. */
    public abstract <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache);

    public abstract <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException;

    /** Table name of the class. */
    public abstract String getTableName(Class<? extends RealmModel> clazz);

    /** Model classes this mediator serves. */
    public abstract List<Class<? extends RealmModel>> getModelClasses();

    /** A new unkept instance. */
    public abstract <E extends RealmModel> E newInstance(Class<E> clazz);

    /** Checks the store's table against the class's columns. */
    public abstract void validateTable(Class<? extends RealmModel> originalClass, SharedRealm sharedRealm);

    /** Column name to column index. */
    public abstract Map<String, Long> getColumnIndices(Class<? extends RealmModel> clazz);
}
