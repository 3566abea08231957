package perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * The app's performance tracing: starts named traces. A non-null {@link #enabledOverride} wins
 * over the collection setting.
 */
public final class PerfTracer {
    private static final PerfTracer instance = new PerfTracer();

    public Boolean enabledOverride;

    public static PerfTracer getInstance() {
        return instance;
    }

    public static Trace startTrace(String name) {
        Trace trace = Trace.create(name);
        trace.start();
        return trace;
    }
}
