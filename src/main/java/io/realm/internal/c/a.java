package io.realm.internal.c;

import io.realm.Realm;
import io.realm.internal.Table;
import io.realm.internal.d;
import io.realm.internal.j;
import io.realm.internal.k;
import io.realm.internal.n;
import io.realm.l;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing all mediators for a Realm schema.
 */
public class a extends k {

    /**
     * Model class to the mediator registered for it. Registering a class again replaces its
     * earlier mediator.
     */
    Map<Class<? extends l>, k> a = new HashMap<Class<? extends l>, k>();

    /**
     * Every per-class call goes through this lookup, so an unregistered class fails with
     * IllegalArgumentException and never reaches a mediator.
     */
    private k f(Class<? extends l> clazz) {
        k mediator = a.get(clazz);
        if (mediator == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return mediator;
    }


    @Override
    public Table a(Class<? extends l> clazz, d sharedRealm) {
        return f(clazz).a(clazz, sharedRealm);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends l> E a(Realm realm, E obj, boolean update, Map<l, j> cache) {
        // The lookup key is the result of n.a on the runtime class, not obj.getClass() itself.
        Class<? extends l> clazz = n.a(obj.getClass());
        return f(clazz).a(realm, obj, update, cache);
    }

    @Override
    public <E extends l> E a(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        return f(clazz).a(clazz, realm, json, update);
    }

    @Override
    public String a(Class<? extends l> clazz) {
        return f(clazz).a(clazz);
    }

    @Override
    public List<Class<? extends l>> a() {
        // Builds a new list on each call. Its order follows HashMap iteration and is not fixed.
        List<Class<? extends l>> classes = new ArrayList<Class<? extends l>>();
        for (k mediator : a.values()) {
            classes.addAll(mediator.a());
        }
        return classes;
    }

    /**
     * Must run before any lookup of the mediator's classes. Classes it does not report stay
     * unknown.
     */
    public void a(k activeMediator) {
        for (Class<? extends l> clazz : activeMediator.a()) {
            a.put(clazz, activeMediator);
        }
    }

    @Override
    public <E extends l> E b(Class<E> clazz) {
        return f(clazz).b(clazz);
    }

    @Override
    public void b(Class<? extends l> originalClass, d sharedRealm) {
        f(originalClass).b(originalClass, sharedRealm);
    }

    @Override
    public Map<String, Long> c(Class<? extends l> clazz) {
        return f(clazz).c(clazz);
    }
}
