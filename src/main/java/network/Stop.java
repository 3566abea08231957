package network;

/**
 * One stop of a service at a station, in the service's order.
 */
public class Stop {
    public final int serviceIndex;
    public final String code;

    Stop(int serviceIndex, String code) {
        this.serviceIndex = serviceIndex;
        this.code = code;
    }
}
