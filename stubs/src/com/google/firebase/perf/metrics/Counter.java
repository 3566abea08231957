package com.google.firebase.perf.metrics;

import java.util.concurrent.atomic.AtomicLong;

// Stand-in for Firebase Performance's Counter: a named count within a trace.
public class Counter {
    /** The counter's name. */
    public final String b;
    /** Its count. */
    public final AtomicLong c = new AtomicLong();

    public Counter(String name) {
        b = name;
    }
}
