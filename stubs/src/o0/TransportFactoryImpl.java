/*
 * Keeps each event its transports are asked to schedule in the shared sent list, with its encoded
 * bytes, and sends nothing, unlike datatransport, which queues events for upload.
 */
package o0;

import java.util.ArrayList;
import java.util.List;

import l0.Encoding;
import l0.ScheduleCallback;
import l0.Transformer;
import l0.TransportFactory;
import l0.a_2;

/** Stand-in for datatransport's TransportFactoryImpl: records what its transports were asked to send. */
public final class TransportFactoryImpl implements TransportFactory {
    /** One scheduled event: transport name, encoding name, priority and encoded bytes. */
    public static final class Sent {
        public final String name;
        public final String encoding;
        public final l0.Priority priority;
        public final byte[] bytes;

        Sent(String name, String encoding, l0.Priority priority, byte[] bytes) {
            this.name = name;
            this.encoding = encoding;
            this.priority = priority;
            this.bytes = bytes;
        }
    }

    /** A named transport; a() encodes the event and schedules it. */
    public final class Transport {
        private final String name;
        private final Encoding encoding;
        private final Transformer transformer;

        Transport(String name, Encoding encoding, Transformer transformer) {
            this.name = name;
            this.encoding = encoding;
            this.transformer = transformer;
        }

        public void a(a_2 event, ScheduleCallback callback) {
            try {
                byte[] bytes = transformer.apply(event.payload);
                synchronized (sent) {
                    sent.add(new Sent(name, encoding.name, event.priority, bytes));
                }
                callback.onSchedule(null);
            } catch (RuntimeException e) {
                callback.onSchedule(e);
            }
        }
    }

    public final List<Sent> sent = new ArrayList<>();

    /** getTransport */
    public Transport a(String name, Encoding encoding, Transformer transformer) {
        return new Transport(name, encoding, transformer);
    }
}
