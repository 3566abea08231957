package com.mapway.analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's analytics library: it keeps each event it is given (name and
 * parameters) so that a run can read them, and sends nothing.
 */
public final class AnalyticsManager {
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    public final List<Event> events = new ArrayList<>();

    public static AnalyticsManager getInstance() {
        return INSTANCE;
    }

    public void logEvent(String name) {
        logEvent(name, (Bundle) null);
    }

    public void logEvent(String name, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        logEvent(name, params);
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new Event(name, params));
    }
}
