// Stand-in for Realm's RealmObject: base class of the models. An instance kept by a Realm (returned by copyToRealm,
// queries and results) is the stored row itself, so its setters change the store.
package io.realm;

import io.realm.internal.Table;
import io.realm.internal.RealmObjectProxy;

public abstract class RealmObject implements RealmModel, RealmObjectProxy {

    /**
     * Deletes this kept object from its Realm; an object the Realm does not keep is left alone.
     */
    public void removeFromRealm() {
        // Needs no transaction here, unlike real Realm.
        Table table = Table.of(this);
        if (table != null) {
            table.remove(this);
        }
    }
}
