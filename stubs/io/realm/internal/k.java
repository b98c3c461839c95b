// Stand-in for Realm's RealmProxyMediator: the per-class work of a schema (its table, table name, columns, new
// instances, copies into a Realm and JSON import). The first commit's io.realm.internal.c.a joins one mediator per
// model class; ClassMediator is the one used here.
package io.realm.internal;

import io.realm.Realm;
import io.realm.l;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class k {
    /** Creates the class's table in the store. */
    public abstract Table a(Class<? extends l> clazz, d sharedRealm);

    /** Copies obj into the Realm (update: replace the row with the same id), or returns it when kept there. */
    public abstract <E extends l> E a(Realm realm, E obj, boolean update, Map<l, j> cache);

    public abstract <E extends l> E a(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException;

    /** Table name of the class. */
    public abstract String a(Class<? extends l> clazz);

    /** Model classes this mediator serves. */
    public abstract List<Class<? extends l>> a();

    /** A new unkept instance. */
    public abstract <E extends l> E b(Class<E> clazz);

    /** Checks the store's table against the class's columns. */
    public abstract void b(Class<? extends l> originalClass, d sharedRealm);

    /** Column name to column index. */
    public abstract Map<String, Long> c(Class<? extends l> clazz);
}
