package mapping;

import java.util.HashMap;
import java.util.Map;

// Stand-in for a library's map source: the entries a kind-7 MultiTaskHolder copies.
public class MapSource {
    public final Map<Object, Object> entries = new HashMap<>();
}
