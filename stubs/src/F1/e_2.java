package F1;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/** Stand-in for firebase-encoders-json's JSON encoder context: writes objects through a JsonWriter. */
public final class e_2 {
    public final JsonWriter b;
    private final Map<Class<?>, d.ObjectEncoder> objectEncoders;
    private final Map<Class<?>, d.ValueEncoder> valueEncoders;
    private final d.ObjectEncoder fallback;
    private final boolean ignoreNullValues;

    public e_2(Writer writer, Map<Class<?>, d.ObjectEncoder> objectEncoders, Map<Class<?>, d.ValueEncoder> valueEncoders,
               d.ObjectEncoder fallback, boolean ignoreNullValues) {
        this.b = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
        this.ignoreNullValues = ignoreNullValues;
    }

    /** Writes one value: plain JSON types as they are, other objects through their encoder. */
    public e_2 h(Object obj) throws IOException {
        if (obj == null) {
            b.nullValue();
        } else if (obj instanceof Number) {
            b.value((Number) obj);
        } else if (obj instanceof Boolean) {
            b.value((Boolean) obj);
        } else if (obj instanceof CharSequence) {
            b.value(obj.toString());
        } else if (obj instanceof Collection) {
            b.beginArray();
            for (Object item : (Collection<?>) obj) {
                h(item);
            }
            b.endArray();
        } else if (obj instanceof Map) {
            b.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            b.endObject();
        } else if (valueEncoders.containsKey(obj.getClass())) {
            b.value(valueEncoders.get(obj.getClass()).encode(obj));
        } else {
            d.ObjectEncoder encoder = objectEncoders.get(obj.getClass());
            b.beginObject();
            (encoder != null ? encoder : fallback).encode(obj, this);
            b.endObject();
        }
        return this;
    }

    /** Writes one named field; a null value is left out when the configuration says so. */
    public e_2 add(String name, Object value) throws IOException {
        if (value == null && ignoreNullValues) {
            return this;
        }
        b.name(name);
        return h(value);
    }

    /** Ends the encoding: everything written reaches the writer. */
    public void j() throws IOException {
        b.flush();
    }
}
