// Stand-in for the Google Analytics HitBuilders (the real library is not here): the Tracker stand-in discards every
// hit, so a screen view is built as an empty map.
package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        /**
         * Empty here; the real builder fills in the hit's parameters.
         */
        public Map<String, String> build() {
            return Collections.emptyMap();
        }
    }
}
