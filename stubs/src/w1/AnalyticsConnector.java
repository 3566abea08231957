package w1;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Firebase's AnalyticsConnector: keeps listeners by origin and tells them of messages. */
public final class AnalyticsConnector {
    private final List<Object[]> listeners = new ArrayList<>();

    /** Registration handle; unregister removes the listener. */
    public final class Handle {
        private final Object[] entry;

        Handle(Object[] entry) {
            this.entry = entry;
        }

        public void unregister() {
            listeners.remove(entry);
        }
    }

    public Handle registerAnalyticsConnectorListener(String origin, AnalyticsConnectorListener listener) {
        Object[] entry = {origin, listener};
        listeners.add(entry);
        return new Handle(entry);
    }

    /** Tells every listener registered for origin of message id. */
    public void notifyListeners(String origin, int id, Bundle extras) {
        for (Object[] entry : new ArrayList<>(listeners)) {
            if (entry[0].equals(origin)) {
                ((AnalyticsConnectorListener) entry[1]).onMessageTriggered(id, extras);
            }
        }
    }
}
