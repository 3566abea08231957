package B2;

/** Stand-in for Firebase Sessions' SessionEvent: the event type and the session it belongs to. */
public final class SessionEvent {
    public final String eventType;
    public final String sessionId;

    public SessionEvent(String eventType, String sessionId) {
        this.eventType = eventType;
        this.sessionId = sessionId;
    }
}
