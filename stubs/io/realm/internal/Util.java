// Stand-in for Realm's internal Util: the model class an object belongs to. There are no generated proxy subclasses
// here, so it is the object's own class.
package io.realm.internal;

import io.realm.RealmModel;

public class Util {
    public static Class<? extends RealmModel> getOriginalModelClass(Class<? extends RealmModel> clazz) {
        return clazz;
    }
}
