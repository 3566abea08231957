package D;

/** Stand-in for a library-internal rate limiter (target of the type-5 handler): one pass per interval. */
public final class ThrottleLimiter {
    public final long intervalMs;

    public ThrottleLimiter(long intervalMs) {
        this.intervalMs = intervalMs;
    }
}
