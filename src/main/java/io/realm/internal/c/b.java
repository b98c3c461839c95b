package io.realm.internal.c;

import io.realm.Realm;
import io.realm.internal.Table;
import io.realm.internal.d;
import io.realm.internal.j;
import io.realm.internal.k;
import io.realm.internal.n;
import io.realm.l;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter another mediator to only allow a certain subset of classes.
 * Attempting to access a class not described by this mediator will throw an exception.
 */
public class b extends k {

    private k a;
    /**
     * The accepted subset. Each checked method tests it before calling the delegate.
     */
    private Set<Class<? extends l>> b = new HashSet<Class<? extends l>>();

    /**
     * The accepted set is the intersection of acceptedClasses and the delegate's classes, and
     * extra classes are dropped. With a null delegate the set stays empty, so every later call
     * throws. With a non-null delegate, acceptedClasses must not be null.
     */
    public b(k delegate, Collection<Class<? extends l>> acceptedClasses) {
        this.a = delegate;

        if (delegate != null) {
            List<Class<? extends l>> delegateClasses = delegate.a();
            for (Class<? extends l> allowedClass : acceptedClasses) {
                if (delegateClasses.contains(allowedClass)) { // Only accept classes also supported by the delegate
                    b.add(allowedClass);
                }
            }
        }
    }

    /**
     * Called first in every operation, so the delegate never receives a class outside the accepted
     * set.
     */
    private void f(Class<? extends l> clazz) {
        if (!b.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    @Override
    public Table a(Class<? extends l> clazz, d sharedRealm) {
        f(clazz);
        return a.a(clazz, sharedRealm);
    }

    @Override
    public <E extends l> E a(Realm realm, E obj, boolean update, Map<l, j> cache) {
        f(n.a(obj.getClass()));
        return a.a(realm, obj, update, cache);
    }

    @Override
    public <E extends l> E a(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        f(clazz);
        return a.a(clazz, realm, json, update);
    }

    @Override
    public String a(Class<? extends l> clazz) {
        f(clazz);
        return a.a(clazz);
    }

    @Override
    public List<Class<? extends l>> a() {
        // A new copy on each call, so callers cannot change the accepted set through it. Its order
        // follows HashSet iteration.
        return new ArrayList<Class<? extends l>>(b);
    }

    @Override
    public <E extends l> E b(Class<E> clazz) {
        f(clazz);
        return a.b(clazz);
    }

    @Override
    public void b(Class<? extends l> originalClass, d sharedRealm) {
        f(originalClass);
        a.b(originalClass, sharedRealm);
    }

    @Override
    public Map<String, Long> c(Class<? extends l> clazz) {
        f(clazz);
        return a.c(clazz);
    }
}
