package scheduling;

// Stand-in for OkHttp's TaskRunner: the one shared scheduler.
public final class TaskScheduler {
    public static final TaskScheduler INSTANCE = new TaskScheduler();

    private TaskScheduler() {
    }
}
