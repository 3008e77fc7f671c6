// Plain stand-in for the Google Analytics SDK (HitBuilders), not the real library.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder() {
            // Field keys here are plain words, not the SDK's own parameter keys, so a built map
            // differs from the SDK's.
            fields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }

        public EventBuilder b(String category) {
            return setCategory(category);
        }

        public EventBuilder a(String action) {
            return setAction(action);
        }

        public Map<String, String> a() {
            return build();
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> a() {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("type", "screenview");
            return fields;
        }
    }
}
