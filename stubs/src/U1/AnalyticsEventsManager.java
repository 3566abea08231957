package U1;

import w1.AnalyticsConnector;

/** Stand-in for Firebase In-App Messaging's AnalyticsEventsManager: the connector and its listener handle. */
public final class AnalyticsEventsManager {
    public final AnalyticsConnector analyticsConnector;
    public AnalyticsConnector.Handle handle;

    public AnalyticsEventsManager(AnalyticsConnector analyticsConnector) {
        this.analyticsConnector = analyticsConnector;
    }
}
