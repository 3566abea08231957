/*
 * Static logging helpers that tag output as "SVGLib[tag]" and write to the Android log only once
 * AdConsentManager.initialized is true. Error and JavaScript messages are also kept in static
 * lists whatever that flag is, while debug messages are not kept.
 */
package app.map.bridge;

import android.util.Log;

import app.consent.AdConsentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public abstract class Logger {
    public static final ArrayList errorLog = new ArrayList();
    public static final ArrayList jsLog = new ArrayList();
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    public static void logDebug(String tag, String message) {
        if (AdConsentManager.initialized) {
            Log.d("SVGLib[" + tag + "]", message);
        }
    }

    public static void logError(String tag, String message) {
        errorLog.add("[" + tag + "] " + message);
        if (AdConsentManager.initialized) {
            Log.e("SVGLib[" + tag + "]", message);
        }
    }

    public static void logJs(String message) {
        // For example, a message "ready" logged at 14:03:07.250 is stored as "[14:03:07.250]
        // ready".
        String timestamp = timeFormat.format(Calendar.getInstance().getTime());
        jsLog.add("[" + timestamp + "] " + message);
        if (AdConsentManager.initialized) {
            Log.d("SVGLib JS[" + timestamp + "]", message);
        }
    }
}
