/*
 * Copies the top-level keys of a JSON object's "attributes" member into a new PersistableBundle as
 * strings; a missing or non-object member gives an empty bundle.
 */
package app.map.bridge;

import android.os.BaseBundle;
import android.os.PersistableBundle;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads a trace event's "attributes" object as string attributes.
 */
public final class TraceBundles {
    private TraceBundles() {
    }

    public static BaseBundle toBundle(JSONObject data) {
        PersistableBundle bundle = new PersistableBundle();
        JSONObject attributes = data.optJSONObject("attributes");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString stores each value as text, e.g. the number 3 becomes "3".
                bundle.putString(key, attributes.optString(key));
            }
        }
        return bundle;
    }
}
