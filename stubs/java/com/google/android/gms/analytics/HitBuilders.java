// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics), which is not served by
// any registry. It holds only the members the app calls; the hits it builds are only logged.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("type", "screenview");
            return params;
        }
    }
}
