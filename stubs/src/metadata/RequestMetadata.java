package metadata;

// Stand-in for gRPC's Metadata: the headers a stream is started with.
public class RequestMetadata {
}
