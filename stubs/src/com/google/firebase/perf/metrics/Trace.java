package com.google.firebase.perf.metrics;

import com.google.firebase.perf.session.PerfSession;
import com.google.firebase.perf.util.Timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for Firebase Performance's Trace: a named timing with counters, subtraces, attributes and sessions.
public class Trace {
    /** The trace's name. */
    public final String f;
    /** Its counters by name. */
    public final Map<String, Counter> g = new ConcurrentHashMap<>();
    /** The sessions it ran in; the list is also their lock. */
    public final List<PerfSession> i = Collections.synchronizedList(new ArrayList<>());
    /** Its subtraces. */
    public final ArrayList<Trace> j = new ArrayList<>();
    /** Start and end time; null until the trace starts or stops. */
    public Timer m;
    public Timer n;
    public final Map<String, String> attributes = new ConcurrentHashMap<>();

    public Trace(String name) {
        f = name;
    }

    public static Trace create(String name) {
        return new Trace(name);
    }

    private static Timer now() {
        return new Timer(System.nanoTime() / 1000);
    }

    public void start() {
        m = now();
    }

    public void stop() {
        n = now();
    }

    public void putAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
