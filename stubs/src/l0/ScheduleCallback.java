package l0;

/** Stand-in for datatransport's TransportScheduleCallback: error is null when the event was scheduled. */
public interface ScheduleCallback {
    void onSchedule(Exception error);
}
