package B2;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Stand-in for Firebase Sessions' event transformer (a merged lambda): a SessionEvent as JSON bytes. */
public final class k_2 implements l0.Transformer {
    public final Object owner;
    public final int kind;

    public k_2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public byte[] apply(Object payload) {
        // The kind field is never read here: every payload is taken as a SessionEvent.
        SessionEvent event = (SessionEvent) payload;
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("event_type", event.eventType);
        fields.put("session_id", event.sessionId);
        return new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8);
    }
}
