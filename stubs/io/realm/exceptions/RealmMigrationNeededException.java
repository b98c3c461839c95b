package io.realm.exceptions;

/**
 * Stand-in for Realm's RealmMigrationNeededException: a store holds a class under other columns
 * than the class now has.
 */
public class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String message) {
        super(message);
    }
}
