// Stand-in for Realm's RealmQuery: filters the class's kept rows as each condition is added.
package io.realm;

import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    private final Table table;
    private final List<E> rows = new ArrayList<E>();

    @SuppressWarnings("unchecked")
    RealmQuery(Table table) {
        this.table = table;
        // Rows are taken now, so later writes are missed; real queries run at findAll.
        for (RealmModel row : table.rows()) {
            rows.add((E) row);
        }
    }

    public RealmQuery<E> equalTo(String field, String value) {
        table.type(field);
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            // A field of another type just matches nothing; real Realm throws
            // IllegalArgumentException on the type mismatch.
            if (value == null ? table.get(it.next(), field) != null : !value.equals(table.get(it.next(), field))) {
                it.remove();
            }
        }
        return this;
    }

    public RealmQuery<E> equalTo(String field, int value) {
        table.type(field);
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            Object stored = table.get(it.next(), field);
            if (!(stored instanceof Number) || ((Number) stored).longValue() != value) {
                it.remove();
            }
        }
        return this;
    }

    public RealmQuery<E> contains(String field, String value) {
        table.type(field);
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            Object stored = table.get(it.next(), field);
            if (stored == null || !stored.toString().contains(value)) {
                it.remove();
            }
        }
        return this;
    }

    /** The largest value of an integer field, 0 when nothing matches. */
    public long maximumInt(String field) {
        table.type(field);
        long max = 0;
        boolean first = true;
        for (E row : rows) {
            long value = ((Number) table.get(row, field)).longValue();
            max = first || value > max ? value : max;
            first = false;
        }
        return max;
    }

    public long count() {
        return rows.size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(table, rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
