// Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): builds a hit as a parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        final Map<String, String> params = new HashMap<>();

        /**
         * Package-private in this stub, so only these builders can call set, unlike Google
         * Analytics, whose HitBuilder.set is public.
         */
        @SuppressWarnings("unchecked")
        T set(final String key, final String value) {
            if (value != null) {
                params.put(key, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(final String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(final String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(final String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(final long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
