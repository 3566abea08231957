/*
 * Builds an immutable trace record: the builder gathers the name, times, counters, subtraces,
 * attributes and sessions, and build() copies them into unmodifiable collections.
 */
package perfmetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Firebase Performance's TraceMetric message: a trace's name, times, counters, subtraces, attributes and sessions.
public final class TraceMetricMessage {
    public final String name;
    public final long startTime;
    public final long duration;
    public final Map<String, Long> counters;
    public final List<TraceMetricMessage> subtraces;
    public final Map<String, String> attributes;
    public final List<String> sessions;

    private TraceMetricMessage(Builder b) {
        name = b.name;
        startTime = b.startTime;
        duration = b.duration;
        counters = Collections.unmodifiableMap(new HashMap<>(b.counters));
        subtraces = Collections.unmodifiableList(new ArrayList<>(b.subtraces));
        attributes = Collections.unmodifiableMap(new HashMap<>(b.attributes));
        sessions = Collections.unmodifiableList(new ArrayList<>(b.sessions));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;
        private long startTime;
        private long duration;
        private final Map<String, Long> counters = new HashMap<>();
        private final List<TraceMetricMessage> subtraces = new ArrayList<>();
        private final Map<String, String> attributes = new HashMap<>();
        private final List<String> sessions = new ArrayList<>();

        /**
         * A null name is kept here, unlike a protobuf-lite setter, which throws
         * NullPointerException.
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setStartTime(long micros) {
            startTime = micros;
            return this;
        }

        public Builder setDuration(long micros) {
            duration = micros;
            return this;
        }

        public Builder putCounter(long count, String name) {
            counters.put(name, count);
            return this;
        }

        public Builder addSubtrace(TraceMetricMessage subtrace) {
            subtraces.add(subtrace);
            return this;
        }

        public Builder putAllAttributes(Map<String, String> values) {
            attributes.putAll(values);
            return this;
        }

        public Builder addAllSessions(List<String> values) {
            sessions.addAll(values);
            return this;
        }

        public TraceMetricMessage build() {
            return new TraceMetricMessage(this);
        }
    }
}
