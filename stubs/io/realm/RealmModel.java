// Stand-in for Realm's model interface (RealmModel): the type of every class the store keeps. RealmObject implements
// it.
package io.realm;

public interface RealmModel {
}
