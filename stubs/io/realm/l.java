package io.realm;

/**
 * Stand-in for Realm's model interface (RealmModel): the type of every class the store keeps.
 * RealmObject implements it.
 */
public interface l {
}
