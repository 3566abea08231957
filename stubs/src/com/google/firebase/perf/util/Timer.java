package com.google.firebase.perf.util;

// Stand-in for Firebase Performance's Timer: a point in time, in microseconds.
public class Timer {
    /** The time in microseconds. */
    public final long b;

    public Timer(long micros) {
        b = micros;
    }

    /** Microseconds from this time to [end]. */
    public long d(Timer end) {
        return end.b - b;
    }
}
