/*
 * Makes several mediators act as one schema by sending each per-class operation to the mediator
 * that registered that model class. addMediator fills the class-to-mediator map from each
 * mediator's own getModelClasses. Every override then resolves the class through getMediator and
 * forwards the call with the same arguments. The map is the only state, so it must be filled
 * before any lookup; getModelClasses rebuilds the combined class list from it on each call.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class containing all mediators for a Realm schema.
 */
public class CompositeMediator extends RealmProxyMediator {

    /**
     * Model class to the mediator registered for it. Registering a class again replaces its
     * earlier mediator.
     */
    Map<Class<? extends RealmModel>, RealmProxyMediator> mediators = new HashMap<Class<? extends RealmModel>, RealmProxyMediator>();

    /**
     * Every per-class call goes through this lookup, so an unregistered class fails with
     * IllegalArgumentException and never reaches a mediator.
     */
    private RealmProxyMediator getMediator(Class<? extends RealmModel> clazz) {
        // A class that no added mediator reported is absent from the map, so the lookup yields
        // null.
        RealmProxyMediator mediator = mediators.get(clazz);
        if (mediator == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return mediator;
    }


    @Override
    public Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm) {
        // The class goes on unchanged, so the chosen mediator sees exactly the class the caller
        // passed.
        return getMediator(clazz).createTable(clazz, sharedRealm);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // The lookup key is the result of Util.getOriginalModelClass on the runtime class, not obj.getClass() itself.
        Class<? extends RealmModel> clazz = Util.getOriginalModelClass(obj.getClass());
        // The resolved model class only picks the mediator; obj itself is passed on as given,
        // whether or not its runtime class differs from the key.
        return getMediator(clazz).copyOrUpdate(realm, obj, update, cache);
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        return getMediator(clazz).createOrUpdateUsingJsonObject(clazz, realm, json, update);
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        return getMediator(clazz).getTableName(clazz);
    }

    @Override
    public List<Class<? extends RealmModel>> getModelClasses() {
        // Builds a new list on each call. Its order follows HashMap iteration and is not fixed.
        List<Class<? extends RealmModel>> classes = new ArrayList<Class<? extends RealmModel>>();
        // Each map entry adds its mediator's whole class list, not only that entry's own key.
        for (RealmProxyMediator mediator : mediators.values()) {
            classes.addAll(mediator.getModelClasses());
        }
        return classes;
    }

    /**
     * Must run before any lookup of the mediator's classes. Classes it does not report stay
     * unknown.
     */
    public void addMediator(RealmProxyMediator activeMediator) {
        // With an empty class list nothing is registered. A mediator added later that reports the
        // same class takes that class over.
        for (Class<? extends RealmModel> clazz : activeMediator.getModelClasses()) {
            mediators.put(clazz, activeMediator);
        }
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz) {
        return getMediator(clazz).newInstance(clazz);
    }

    @Override
    public void validateTable(Class<? extends RealmModel> originalClass, SharedRealm sharedRealm) {
        getMediator(originalClass).validateTable(originalClass, sharedRealm);
    }

    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmModel> clazz) {
        return getMediator(clazz).getColumnIndices(clazz);
    }
}
