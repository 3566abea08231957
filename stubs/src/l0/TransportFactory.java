package l0;

/** Stand-in for datatransport's TransportFactory (see o0.TransportFactoryImpl). */
public interface TransportFactory {
}
