// Stand-in for Google Analytics' hit builders: the event builder collects the action, category,
// label and value of one event, and build hands them over as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> event = new HashMap<>();

        public EventBuilder setAction(String action) {
            // Keys here are plain words; the library's builder uses measurement protocol fields
            // such as &ea.
            event.put("action", action);
            return this;
        }

        public EventBuilder setCategory(String category) {
            event.put("category", category);
            return this;
        }

        public EventBuilder setLabel(String label) {
            event.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            event.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(event);
        }
    }
}
