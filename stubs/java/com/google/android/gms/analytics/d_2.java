// Stand-in for Google Analytics' event builder, under the names its callers use: d the action,
// c the category, e the label, f the value, a builds the event.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    private final Map<String, String> event = new HashMap<>();

    public d_2 d(String action) {
        event.put("action", action);
        return this;
    }

    public d_2 c(String category) {
        event.put("category", category);
        return this;
    }

    public d_2 e(String label) {
        event.put("label", label);
        return this;
    }

    public d_2 f(long value) {
        event.put("value", Long.toString(value));
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<>(event);
    }
}
