package transport;

// Stand-in for grpc-okhttp's client stream: the method it calls, whether it is sent as GET, and its transport state.
public class ClientStream {
    public final Method method;
    public final TransportState transportState;
    public boolean useGet;

    public ClientStream(String fullMethodName, TransportState transportState) {
        this.method = new Method(fullMethodName);
        this.transportState = transportState;
    }

    public static final class Method {
        public final String fullName;

        Method(String fullName) {
            this.fullName = fullName;
        }
    }
}
