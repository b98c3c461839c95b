// Stand-in for Realm's RealmConfiguration: names one store (a file name in the app's files folder). Realm instances
// of equal paths share one in-memory store.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private final File folder;

        public Builder(Context context) {
            folder = context.getFilesDir();
        }

        public RealmConfiguration build() {
            // No file is made; the store is in memory.
            return new RealmConfiguration(new File(folder, "store").getAbsolutePath());
        }
    }
}
