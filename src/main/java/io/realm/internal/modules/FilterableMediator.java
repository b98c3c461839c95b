/*
 * Wraps one delegate mediator and narrows it to a fixed subset of its model classes. The
 * constructor sets that subset once, as the caller's classes that the delegate also reports. After
 * that, each per-class operation checks membership first and only then forwards the unchanged
 * arguments to the delegate. getModelClasses reports the subset instead of the delegate's list, so
 * CompositeMediator.addMediator maps only the accepted classes to this wrapper.
 */
package io.realm.internal.modules;

import io.realm.Realm;
import io.realm.internal.Table;
import io.realm.internal.SharedRealm;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Util;
import io.realm.RealmModel;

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
public class FilterableMediator extends RealmProxyMediator {

    /**
     * May be null. In that case the accepted set is empty and checkSchemaHasClass throws before
     * this field is read.
     */
    private RealmProxyMediator originalMediator;
    /**
     * The accepted subset. Each checked method tests it before calling the delegate.
     */
    private Set<Class<? extends RealmModel>> allowedClasses = new HashSet<Class<? extends RealmModel>>();

    /**
     * The accepted set is the intersection of acceptedClasses and the delegate's classes, and
     * extra classes are dropped. With a null delegate the set stays empty, so every later call
     * throws. With a non-null delegate, acceptedClasses must not be null.
     */
    public FilterableMediator(RealmProxyMediator delegate, Collection<Class<? extends RealmModel>> acceptedClasses) {
        this.originalMediator = delegate;

        if (delegate != null) {
            // Fetched once before the loop, so each contains call below scans this one list.
            List<Class<? extends RealmModel>> delegateClasses = delegate.getModelClasses();
            // Duplicates in acceptedClasses collapse in the HashSet. Example: accepted {A, B, C}
            // against delegate classes {A, C, D} gives {A, C}, and B is dropped silently.
            for (Class<? extends RealmModel> allowedClass : acceptedClasses) {
                if (delegateClasses.contains(allowedClass)) { // Only accept classes also supported by the delegate
                    allowedClasses.add(allowedClass);
                }
            }
        }
    }

    /**
     * Called first in every operation, so the delegate never receives a class outside the accepted
     * set.
     */
    private void checkSchemaHasClass(Class<? extends RealmModel> clazz) {
        // Membership is by exact Class object. A proxy subclass of an accepted class fails here
        // unless it is first resolved with Util.getOriginalModelClass, as copyOrUpdate does.
        if (!allowedClasses.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    @Override
    public Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm) {
        checkSchemaHasClass(clazz);
        return originalMediator.createTable(clazz, sharedRealm);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // The check uses the resolved model class, while the delegate still receives obj itself.
        checkSchemaHasClass(Util.getOriginalModelClass(obj.getClass()));
        return originalMediator.copyOrUpdate(realm, obj, update, cache);
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        checkSchemaHasClass(clazz);
        return originalMediator.createOrUpdateUsingJsonObject(clazz, realm, json, update);
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        checkSchemaHasClass(clazz);
        return originalMediator.getTableName(clazz);
    }

    @Override
    public List<Class<? extends RealmModel>> getModelClasses() {
        // A new copy on each call, so callers cannot change the accepted set through it. Its order
        // follows HashSet iteration.
        return new ArrayList<Class<? extends RealmModel>>(allowedClasses);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz) {
        checkSchemaHasClass(clazz);
        return originalMediator.newInstance(clazz);
    }

    @Override
    public void validateTable(Class<? extends RealmModel> originalClass, SharedRealm sharedRealm) {
        checkSchemaHasClass(originalClass);
        originalMediator.validateTable(originalClass, sharedRealm);
    }

    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmModel> clazz) {
        checkSchemaHasClass(clazz);
        return originalMediator.getColumnIndices(clazz);
    }
}
