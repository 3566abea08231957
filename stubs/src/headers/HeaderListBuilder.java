package headers;

import java.util.ArrayList;
import java.util.List;

// Stand-in for OkHttp's Headers.Builder: header names and values, alternating.
public class HeaderListBuilder {
    public final List<String> namesAndValues = new ArrayList<>();
}
