// Stand-in for Realm's managed-object type (RealmObjectProxy): the copy a Realm keeps of a model object. Here the
// kept copy is a plain instance of the model class, so RealmObject implements it.
package io.realm.internal;

public interface RealmObjectProxy {
}
