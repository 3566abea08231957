package F1;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for firebase-encoders-json's encoder configuration: object encoders and value encoders
 * by class, the fallback object encoder, and whether null values are left out.
 */
public final class d {
    /** Writes an object's fields through ctx.add(name, value). */
    public interface ObjectEncoder {
        void encode(Object obj, e_2 ctx) throws IOException;
    }

    /** Writes an object as one string value. */
    public interface ValueEncoder {
        String encode(Object obj);
    }

    public final Map<Class<?>, ObjectEncoder> a;
    public final Map<Class<?>, ValueEncoder> b;
    public final ObjectEncoder c;
    public final boolean d;

    public d(Map<Class<?>, ObjectEncoder> a, Map<Class<?>, ValueEncoder> b, ObjectEncoder c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
