// Stand-in for Realm's RealmResults: the kept objects a query found. clear() deletes them from the Realm; sort orders
// this list in place.
package io.realm;

import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmModel> extends ArrayList<E> {
    private final Table table;

    RealmResults(Table table, List<E> rows) {
        // A snapshot: unlike real RealmResults, it does not update when the store changes.
        super(rows);
        this.table = table;
    }

    public void sort(String field) {
        sort(field, true);
    }

    public void sort(final String field, final boolean ascending) {
        table.type(field);
        Collections.sort(this, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E first, E second) {
                Comparable<Object> a = (Comparable<Object>) table.get(first, field);
                Object b = table.get(second, field);
                int order = a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b);
                return ascending ? order : -order;
            }
        });
    }

    /** Sum of a number field: a Double for float and double fields, otherwise a Long. */
    public Number sum(String field) {
        Class<?> type = table.type(field);
        boolean decimal = type == double.class || type == Double.class || type == float.class || type == Float.class;
        double total = 0;
        for (E row : this) {
            Number value = (Number) table.get(row, field);
            total += value == null ? 0 : value.doubleValue();
        }
        return decimal ? (Number) total : (Number) (long) total;
    }

    @Override
    public void clear() {
        // No transaction is checked here; real Realm requires one to delete.
        for (E row : this) {
            table.remove(row);
        }
        super.clear();
    }
}
