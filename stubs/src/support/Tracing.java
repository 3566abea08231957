package support;

// Stand-in for PerfMark: tracing is off, so starting a task records nothing; impl is the tracing backend.
public final class Tracing {
    public static Object impl = new Object();

    private Tracing() {
    }

    public static void startTask() {
    }
}
