package app.consent;

import android.content.Context;

import util.DeviceUtils;

/**
 * Ad consent state. Logging to Logcat waits until the consent step has run ({@link #initialized}).
 */
public final class AdConsentManager {
    public static volatile boolean initialized;
    public static AdConsentManager networkInstance;
    private static final AdConsentManager instance = new AdConsentManager();

    public static AdConsentManager getInstance() {
        return instance;
    }

    /** "online" or "offline", as the device's connectivity reports it. */
    public static String networkState(Context context) {
        return DeviceUtils.isOnline(context) ? "online" : "offline";
    }
}
