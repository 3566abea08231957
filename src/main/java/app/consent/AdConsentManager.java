package app.consent;

/**
 * Ad consent state. Logging to Logcat waits until the consent step has run ({@link #initialized}).
 */
public final class AdConsentManager {
    public static volatile boolean initialized;
}
