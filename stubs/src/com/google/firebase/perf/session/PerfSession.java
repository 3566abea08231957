package com.google.firebase.perf.session;

import java.util.List;

// Stand-in for Firebase Performance's PerfSession: a session id, written into trace messages.
public class PerfSession {
    /** The session id. */
    public final String a;

    public PerfSession(String id) {
        a = id;
    }

    /** The sessions as messages (their ids), in order; null when there are none. */
    public static String[] d(List<PerfSession> sessions) {
        if (sessions.isEmpty()) {
            return null;
        }
        String[] messages = new String[sessions.size()];
        for (int k = 0; k < messages.length; k++) {
            messages[k] = sessions.get(k).a;
        }
        return messages;
    }
}
