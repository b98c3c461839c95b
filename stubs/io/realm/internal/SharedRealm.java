// Stand-in for Realm's shared group: one store (as one database file) shared by every Realm instance of a
// configuration: its tables by name and its schema mediator.
package io.realm.internal;

import io.realm.internal.modules.CompositeMediator;

import java.util.HashMap;
import java.util.Map;

public class SharedRealm {
    public final Map<String, Table> tables = new HashMap<String, Table>();
    public final CompositeMediator schema = new CompositeMediator();
}
