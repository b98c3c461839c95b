// Stand-in mediator for one model class, working by reflection through the class's Table columns. Copies deep-copy
// linked objects and lists into their own tables. JSON keys are column names; keys that are no column are skipped; a
// row with the JSON's "id" is updated in place.
package io.realm.internal;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.RealmModel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassMediator extends RealmProxyMediator {
    private final Class<? extends RealmModel> type;
    private final Table shape;

    public ClassMediator(Class<? extends RealmModel> type) {
        this.type = type;
        this.shape = new Table(type);
    }

    @Override
    public Table createTable(Class<? extends RealmModel> clazz, SharedRealm sharedRealm) {
        Table table = new Table(clazz);
        sharedRealm.tables.put(getTableName(clazz), table);
        return table;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        Table table = realm.table(type);
        if (Table.of(obj) == table) {
            return obj;
        }
        if (cache.containsKey(obj)) {
            return (E) cache.get(obj);
        }
        // Without update, an existing id gets a second row; real copyToRealm rejects a duplicate
        // primary key.
        E row = update && table.has("id") ? (E) table.findById(table.get(obj, "id")) : null;
        boolean added = row == null;
        if (added) {
            row = (E) newInstance(type);
        }
        cache.put(obj, (RealmObjectProxy) row);
        for (String column : table.fieldNames()) {
            Object value = table.get(obj, column);
            if (value instanceof RealmModel) {
                value = realm.copy((RealmModel) value, update, cache);
            } else if (value instanceof RealmList) {
                RealmList<RealmModel> items = new RealmList<RealmModel>();
                for (Object item : (RealmList<?>) value) {
                    items.add(realm.copy((RealmModel) item, update, cache));
                }
                value = items;
            }
            table.set(row, column, value);
        }
        if (added) {
            table.add(row);
        }
        return row;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        Table table = realm.table(clazz);
        // The update flag is ignored: a matching id is always updated, while real Realm rejects
        // the duplicate.
        E row = json.has("id") && table.has("id") ? (E) table.findById(value(realm, table, json, "id")) : null;
        boolean added = row == null;
        if (added) {
            row = newInstance(clazz);
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (table.has(key)) {
                Object value = value(realm, table, json, key);
                // A JSON null for a primitive field is skipped; real Realm throws
                // IllegalArgumentException.
                if (value != null || !table.type(key).isPrimitive()) {
                    table.set(row, key, value);
                }
            }
        }
        if (added) {
            table.add(row);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private Object value(Realm realm, Table table, JSONObject json, String key) throws JSONException {
        Class<?> t = table.type(key);
        if (json.isNull(key)) {
            return null;
        } else if (t == String.class) {
            return json.getString(key);
        } else if (t == int.class || t == Integer.class) {
            return json.getInt(key);
        } else if (t == long.class || t == Long.class) {
            return json.getLong(key);
        } else if (t == double.class || t == Double.class) {
            return json.getDouble(key);
        } else if (t == float.class || t == Float.class) {
            return (float) json.getDouble(key);
        } else if (t == boolean.class || t == Boolean.class) {
            return json.getBoolean(key);
        } else if (RealmModel.class.isAssignableFrom(t)) {
            return realm.createObjectFromJson((Class<RealmModel>) t, json.getJSONObject(key));
        } else if (t == RealmList.class) {
            JSONArray array = json.getJSONArray(key);
            RealmList<RealmModel> items = new RealmList<RealmModel>();
            for (int i = 0; i < array.length(); i++) {
                items.add(realm.createObjectFromJson((Class<RealmModel>) table.itemType(key), array.getJSONObject(i)));
            }
            return items;
        }
        throw new IllegalArgumentException("Unsupported type of field " + key);
    }

    @Override
    public String getTableName(Class<? extends RealmModel> clazz) {
        return clazz.getSimpleName();
    }

    @Override
    public List<Class<? extends RealmModel>> getModelClasses() {
        return Collections.<Class<? extends RealmModel>>singletonList(type);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not create " + clazz.getName(), e);
        }
    }

    @Override
    public void validateTable(Class<? extends RealmModel> originalClass, SharedRealm sharedRealm) {
        Table table = sharedRealm.tables.get(getTableName(originalClass));
        // Only column names and order are compared; real Realm also reports changed field types.
        if (table != null && !table.getColumns().equals(getColumnIndices(originalClass))) {
            throw new RealmMigrationNeededException("The columns of " + originalClass.getSimpleName() + " have changed");
        }
    }

    @Override
    public Map<String, Long> getColumnIndices(Class<? extends RealmModel> clazz) {
        // clazz is ignored and this mediator's own columns returned; real mediators look up the
        // given class.
        return shape.getColumns();
    }
}
