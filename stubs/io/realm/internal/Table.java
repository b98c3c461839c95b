// Stand-in for Realm's native Table: the rows of one model class in one store. A row is the kept model instance
// itself. Columns are the class's fields (below RealmObject, not static or transient); a name that is no field but
// has a getter and setter pair on the model is a column read and written through them. A column named "id" serves as
// the primary key.
package io.realm.internal;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Table {
    private static final Map<RealmModel, Table> owners = Collections.synchronizedMap(new IdentityHashMap<RealmModel, Table>());

    private final List<RealmModel> rows = new ArrayList<RealmModel>();
    private final Map<String, Long> columns = new LinkedHashMap<String, Long>();
    private final List<Field> fields = new ArrayList<Field>();
    private final Map<String, Method[]> accessors = new LinkedHashMap<String, Method[]>();

    public Table(Class<? extends RealmModel> type) {
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic()) {
                    f.setAccessible(true);
                    columns.put(f.getName(), (long) fields.size());
                    fields.add(f);
                }
            }
        }
        // Getter and setter pairs also become columns here; real Realm builds columns from fields
        // only.
        for (Method getter : type.getMethods()) {
            String name = getter.getName();
            if (name.startsWith("get") && name.length() > 3 && getter.getParameterTypes().length == 0
                    && chain.contains(getter.getDeclaringClass())) {
                String column = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                try {
                    Method setter = type.getMethod("set" + name.substring(3), getter.getReturnType());
                    if (!columns.containsKey(column)) {
                        columns.put(column, (long) columns.size());
                        accessors.put(column, new Method[]{getter, setter});
                    }
                } catch (NoSuchMethodException e) {
                    // a getter without a setter is no column
                }
            }
        }
    }

    /** The table keeping this object, or null when no Realm keeps it. */
    public static Table of(RealmModel object) {
        return owners.get(object);
    }

    public Map<String, Long> getColumns() {
        return columns;
    }

    public synchronized List<RealmModel> rows() {
        return new ArrayList<RealmModel>(rows);
    }

    public synchronized void add(RealmModel row) {
        rows.add(row);
        owners.put(row, this);
    }

    public synchronized void remove(RealmModel row) {
        rows.remove(row);
        owners.remove(row);
    }

    /** Puts back the rows kept at a transaction's start, with their field values. */
    public synchronized void restore(List<RealmModel> keptRows, Map<RealmModel, Object[]> values) {
        for (RealmModel row : rows) {
            owners.remove(row);
        }
        rows.clear();
        for (RealmModel row : keptRows) {
            add(row);
            Object[] saved = values.get(row);
            for (int i = 0; i < fields.size(); i++) {
                write(row, fields.get(i), saved[i] instanceof Object[] ? ((Object[]) saved[i])[0] : saved[i]);
                if (saved[i] instanceof Object[]) {
                    RealmList<RealmModel> list = (RealmList<RealmModel>) ((Object[]) saved[i])[0];
                    list.clear();
                    list.addAll((List<RealmModel>) ((Object[]) saved[i])[1]);
                }
            }
        }
    }

    /** The row's field values; a list is kept with a copy of its items. */
    public Object[] save(RealmModel row) {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = read(row, fields.get(i));
            values[i] = value instanceof RealmList ? new Object[]{value, new ArrayList<Object>((RealmList<?>) value)} : value;
        }
        return values;
    }

    public List<String> fieldNames() {
        List<String> names = new ArrayList<String>();
        for (Field f : fields) {
            names.add(f.getName());
        }
        return names;
    }

    public boolean has(String column) {
        return columns.containsKey(column);
    }

    private void check(String column) {
        if (!has(column)) {
            throw new IllegalArgumentException("No column " + column + " in this table");
        }
    }

    public Class<?> type(String column) {
        check(column);
        Method[] pair = accessors.get(column);
        return pair != null ? pair[0].getReturnType() : fields.get(columns.get(column).intValue()).getType();
    }

    /** The item class of a list column. */
    public Class<?> itemType(String column) {
        Method[] pair = accessors.get(column);
        Type type = pair != null ? pair[0].getGenericReturnType() : fields.get(columns.get(column).intValue()).getGenericType();
        return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
    }

    public Object get(RealmModel row, String column) {
        check(column);
        Method[] pair = accessors.get(column);
        try {
            return pair != null ? pair[0].invoke(row) : read(row, fields.get(columns.get(column).intValue()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(RealmModel row, String column, Object value) {
        check(column);
        Method[] pair = accessors.get(column);
        try {
            if (pair != null) {
                pair[1].invoke(row, value);
            } else {
                write(row, fields.get(columns.get(column).intValue()), value);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The kept row whose "id" equals the given value, or null. */
    public RealmModel findById(Object id) {
        // Any column named id is matched here; real Realm uses the field marked @PrimaryKey.
        if (id != null && has("id")) {
            for (RealmModel row : rows()) {
                if (id.equals(get(row, "id"))) {
                    return row;
                }
            }
        }
        return null;
    }

    private static Object read(RealmModel row, Field f) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(RealmModel row, Field f, Object value) {
        try {
            f.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
