package F4;

import logging.AppLog;

/** Stand-in for Firebase In-App Messaging's logger: hands on to the app log. */
public final class Logging {
    private Logging() {
    }

    public static void logi(String message) {
        AppLog.info("FIAM", message);
    }
}
