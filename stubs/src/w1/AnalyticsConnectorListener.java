package w1;

import android.os.Bundle;

/** Stand-in for Firebase's AnalyticsConnector.AnalyticsConnectorListener. */
public interface AnalyticsConnectorListener {
    void onMessageTriggered(int id, Bundle extras);
}
