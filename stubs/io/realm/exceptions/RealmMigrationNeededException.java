// Stand-in for Realm's RealmMigrationNeededException: a store holds a class under other columns than the class now
// has.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String message) {
        super(message);
    }
}
