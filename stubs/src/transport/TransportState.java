package transport;

import metadata.RequestMetadata;

import java.util.ArrayList;
import java.util.List;

// Stand-in for grpc-okhttp's transport state: its lock, and the streams it was asked to start (headers and path).
public class TransportState {
    public final Object lock = new Object();
    public final List<RequestMetadata> startedHeaders = new ArrayList<>();
    public final List<String> startedPaths = new ArrayList<>();

    public static void startStream(TransportState state, RequestMetadata headers, String path) {
        state.startedHeaders.add(headers);
        state.startedPaths.add(path);
    }
}
