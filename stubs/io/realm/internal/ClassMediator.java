// Stand-in mediator for one model class, working by reflection through the class's Table columns. Copies deep-copy
// linked objects and lists into their own tables. JSON keys are column names; keys that are no column are skipped; a
// row with the JSON's "id" is updated in place.
package io.realm.internal;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.l;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassMediator extends k {
    private final Class<? extends l> type;
    private final Table shape;

    public ClassMediator(Class<? extends l> type) {
        this.type = type;
        this.shape = new Table(type);
    }

    @Override
    public Table a(Class<? extends l> clazz, d sharedRealm) {
        Table table = new Table(clazz);
        sharedRealm.tables.put(a(clazz), table);
        return table;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends l> E a(Realm realm, E obj, boolean update, Map<l, j> cache) {
        Table table = realm.table(type);
        if (Table.of(obj) == table) {
            return obj;
        }
        if (cache.containsKey(obj)) {
            return (E) cache.get(obj);
        }
        E row = update && table.has("id") ? (E) table.findById(table.get(obj, "id")) : null;
        boolean added = row == null;
        if (added) {
            row = (E) b(type);
        }
        cache.put(obj, (j) row);
        for (String column : table.fieldNames()) {
            Object value = table.get(obj, column);
            if (value instanceof l) {
                value = realm.copy((l) value, update, cache);
            } else if (value instanceof RealmList) {
                RealmList<l> items = new RealmList<l>();
                for (Object item : (RealmList<?>) value) {
                    items.add(realm.copy((l) item, update, cache));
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
    public <E extends l> E a(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        Table table = realm.table(clazz);
        E row = json.has("id") && table.has("id") ? (E) table.findById(value(realm, table, json, "id")) : null;
        boolean added = row == null;
        if (added) {
            row = b(clazz);
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (table.has(key)) {
                Object value = value(realm, table, json, key);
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
        } else if (l.class.isAssignableFrom(t)) {
            return realm.createObjectFromJson((Class<l>) t, json.getJSONObject(key));
        } else if (t == RealmList.class) {
            JSONArray array = json.getJSONArray(key);
            RealmList<l> items = new RealmList<l>();
            for (int i = 0; i < array.length(); i++) {
                items.add(realm.createObjectFromJson((Class<l>) table.itemType(key), array.getJSONObject(i)));
            }
            return items;
        }
        throw new IllegalArgumentException("Unsupported type of field " + key);
    }

    @Override
    public String a(Class<? extends l> clazz) {
        return clazz.getSimpleName();
    }

    @Override
    public List<Class<? extends l>> a() {
        return Collections.<Class<? extends l>>singletonList(type);
    }

    @Override
    public <E extends l> E b(Class<E> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not create " + clazz.getName(), e);
        }
    }

    @Override
    public void b(Class<? extends l> originalClass, d sharedRealm) {
        Table table = sharedRealm.tables.get(a(originalClass));
        if (table != null && !table.getColumns().equals(c(originalClass))) {
            throw new RealmMigrationNeededException("The columns of " + originalClass.getSimpleName() + " have changed");
        }
    }

    @Override
    public Map<String, Long> c(Class<? extends l> clazz) {
        return shape.getColumns();
    }
}
