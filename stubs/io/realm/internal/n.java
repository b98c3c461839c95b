// Stand-in for Realm's internal Util: the model class an object belongs to. There are no generated proxy subclasses
// here, so it is the object's own class.
package io.realm.internal;

import io.realm.l;

public class n {
    public static Class<? extends l> a(Class<? extends l> clazz) {
        return clazz;
    }
}
