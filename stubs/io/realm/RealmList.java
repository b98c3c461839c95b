// Stand-in for Realm's RealmList: the list a model field holds (add, get, size as a Java list). Objects added to a
// kept object's list should be kept objects or copied in with copyToRealm.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmModel> extends ArrayList<E> {
}
